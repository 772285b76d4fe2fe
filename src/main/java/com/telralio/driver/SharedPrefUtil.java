/*
 * Key names for the app's SharedPreferences entries, plus PREFERENCES, the name of a preferences
 * file; the class holds only constants.
 */
package com.telralio.driver;

public class SharedPrefUtil {

    /**
     * Holds the stored app state text; cancelling an order in ReachingUiSetter writes ask order
     * under this key.
     */
    public static final String KEY_APPLICATION_STATE = "state";
    public static final String KEY_ORDER_AVAILABILITY = "orderAvailability";
    public static final String KEY_ORDER_ESTIMATED_FARE = "orderEstimatedFare";
    public static final String KEY_ORDER_DATETIME = "orderDateTime";
    public static final String KEY_ORDER_TO_ADDRESS = "orderToAddress";
    public static final String KEY_ORDER_FROM_ADDRESS = "orderFromAddress";
    public static final String KEY_ORDER_NAME = "orderName";
    public static final String KEY_ORDER_PHONE_NUMBER = "orderPhoneNumber";
    public static final String KEY_ORDER_ESTIMATED_DISTANCE = "orderEstimatedDistance";
    /**
     * ReachingUiSetter.cancelOrderDetails reads this key from the default preferences, with the
     * text null as its fallback.
     */
    public static final String KEY_ORDER_ID = "orderId";
    public static final String KEY_ORDER_EMAIL = "orderEmail";
    public static final String KEY_ORDER_START_LATITUDE = "orderStartLatitude";
    public static final String KEY_ORDER_START_LONGITUDE = "orderStartLongitude";
    public static final String KEY_ORDER_END_LATITUDE = "orderEndLatitude";
    public static final String KEY_ORDER_END_LONGITUDE = "orderEndLongitude";
    public static final String KEY_ORDER_LABOUR = "orderLabour";
    public static final String KEY_ORDER_FINAL_FARE = "orderFinalFare";
    public static final String KEY_ORDER_FINAL_DISTANCE = "orderFinalDistance";
    public static final String KEY_WAITING_TIME = "waitingTime";
    public static final String KEY_UNLOADING_TIME = "unloadingTime";
    public static final String KEY_LOADING_TIME = "loadingTime";
    /**
     * Read by ReachingUiSetter.reachedDetail as a start time in milliseconds, from which
     * reachedTime is counted in seconds.
     */
    public static final String KEY_ORDER_REACHING_TIME_START = "orderReachingTimeStart";
    /**
     * RunningService.httpPostMethod reads driverId, driverPhoneNo and driverName from the default
     * preferences and uses fixed defaults when they are missing.
     */
    public static final String KEY_DRIVER_ID = "driverId";
    public static final String KEY_DRIVER_PHONE_NUMBER = "driverPhoneNo";
    public static final String KEY_DRIVER_NAME = "driverName";
    public static final String KEY_DRIVER_USERNAME = "username";
    public static final String KEY_DRIVER_LICENSE_NUMBER = "driverLicenseNo";
    public static final String KEY_DRIVER_LOCALITY = "dirverLocality";
    public static final String PREF_KIOSK_MODE = "pref_kiosk_mode";
    public static final String KEY_DRIVER_VEHICLE = "driverVehicle";
    public static final String KEY_DRIVER_VEHICLE_TYPE = "vehivle_type";
    public static final String SENT_TOKEN_TO_SERVER = "tokensent";
    public static final String KEY_ORDER_JSON = "json";
    public static final String PREF_APK_LINK = "APK_LINK";
    public static final String KEY_REMBR_PASS = "remember_pass";
    public static final String KEY_REMBR_USER = "remember_user";
    public static final String KEY_SAVED_LOGIN = "saved_login";
    public static final String KEY_LOGGED_IN = "login";
    public static final String RUNNING_TRIP_STATUS = "running_trip";

    /**
     * ReachingUiSetter and RunningService read their keys through PreferenceManager's default
     * preferences rather than a file opened under this name.
     */
    public static final String PREFERENCES = "com.telralio.driver.sharedpreferences";
}
