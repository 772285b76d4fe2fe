package com.telralio.driver;

import android.view.KeyEvent;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's shared state: the current step, the order in hand, the clocks and the kiosk settings.
 * UtilFunctions.saveState and restoreState keep it across restarts.
 */
public class Constants {

    /** One of "logged out", "ask order", "reaching", "loading", "running", "waiting", "unloading", "end". */
    public static String appState = "logged out";
    /**
     * Set back to false on every login; saved and restored with the rest of this state.
     */
    public static boolean orderAvailability = false;

    /**
     * Order fields keep the server's values as strings, unparsed; restoreState gives null for any
     * that were never saved.
     */
    public static String orderId;
    public static String orderName;
    public static String orderEmail;
    public static String orderDateTime;
    public static String orderLabour;
    public static String orderEstimatedFare;
    public static String orderEstimatedDistance;
    public static String orderStartLatitude;
    public static String orderStartLongitude;
    public static String orderEndLatitude;
    public static String orderEndLongitude;
    public static String orderPhoneNumber;
    public static String orderFromAddress;
    public static String orderToAddress;
    /**
     * Not written by saveState, so it is null after a restart until something sets it again.
     */
    public static LatLng orderFromLatLng;

    public static String finalFare;
    public static String finalDistance;
    public static String driverId;

    /** Clock times in milliseconds. */
    public static long loadingTime = 0;
    /**
     * Restored as 0 when nothing was saved.
     */
    public static long waitingTime = 0;
    public static long unloadingTime = 0;
    /**
     * Boxed so null can mean not started. saveState removes its key then, and restoreState turns a
     * missing key back into null.
     */
    public static Long reachingTimeStart;
    public static boolean clocksAndTimer = false;

    /**
     * Inclusive bounds for the login screen's password length check, 5 to 10 characters.
     */
    public static final int passwordMinLength = 5;
    public static final int passwordMaxLength = 10;

    /** Keys the screens swallow, so the driver can't change the volume in kiosk mode. */
    public static final List<Integer> blockedKeys = Arrays.asList(
            KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_MUTE);

    /** Parts of package names that KioskService lets stay in front of the app. */
    public static final List<String> allowedApps = new ArrayList<>();
}
