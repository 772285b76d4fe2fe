/*
 * saveState and restoreState mirror each other key by key through the default SharedPreferences,
 * so a field added to one needs a matching line in the other. Both HTTP helpers funnel into
 * readJSON. getJSONFromUrl and postJSON turn every exception into null, so their callers must
 * check for null. The other helpers are thin wrappers over platform calls.
 */
package com.telralio.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Helpers shared by the screens and services: saving and restoring Constants, the network check,
 * GET requests that answer JSON, toasts and phone calls.
 */
public class UtilFunctions {

    /**
     * Writes the app's state, the order in hand, the clock times and the trip's result into the
     * default preferences.
     */
    public static void saveState(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(SharedPrefUtil.KEY_APPLICATION_STATE, Constants.appState);
        editor.putBoolean(SharedPrefUtil.KEY_ORDER_AVAILABILITY, Constants.orderAvailability);
        editor.putString(SharedPrefUtil.KEY_ORDER_ID, Constants.orderId);
        editor.putString(SharedPrefUtil.KEY_ORDER_NAME, Constants.orderName);
        editor.putString(SharedPrefUtil.KEY_ORDER_EMAIL, Constants.orderEmail);
        editor.putString(SharedPrefUtil.KEY_ORDER_DATETIME, Constants.orderDateTime);
        editor.putString(SharedPrefUtil.KEY_ORDER_LABOUR, Constants.orderLabour);
        editor.putString(SharedPrefUtil.KEY_ORDER_ESTIMATED_FARE, Constants.orderEstimatedFare);
        editor.putString(SharedPrefUtil.KEY_ORDER_ESTIMATED_DISTANCE, Constants.orderEstimatedDistance);
        editor.putString(SharedPrefUtil.KEY_ORDER_START_LATITUDE, Constants.orderStartLatitude);
        editor.putString(SharedPrefUtil.KEY_ORDER_START_LONGITUDE, Constants.orderStartLongitude);
        editor.putString(SharedPrefUtil.KEY_ORDER_END_LATITUDE, Constants.orderEndLatitude);
        editor.putString(SharedPrefUtil.KEY_ORDER_END_LONGITUDE, Constants.orderEndLongitude);
        editor.putString(SharedPrefUtil.KEY_ORDER_PHONE_NUMBER, Constants.orderPhoneNumber);
        editor.putString(SharedPrefUtil.KEY_ORDER_FROM_ADDRESS, Constants.orderFromAddress);
        editor.putString(SharedPrefUtil.KEY_ORDER_TO_ADDRESS, Constants.orderToAddress);
        editor.putString(SharedPrefUtil.KEY_ORDER_FINAL_FARE, Constants.finalFare);
        editor.putString(SharedPrefUtil.KEY_ORDER_FINAL_DISTANCE, Constants.finalDistance);
        editor.putLong(SharedPrefUtil.KEY_LOADING_TIME, Constants.loadingTime);
        editor.putLong(SharedPrefUtil.KEY_WAITING_TIME, Constants.waitingTime);
        editor.putLong(SharedPrefUtil.KEY_UNLOADING_TIME, Constants.unloadingTime);
        // putLong cannot hold null, so a null reachingTimeStart is kept as an absent key, which
        // restoreState detects with contains.
        if (Constants.reachingTimeStart == null) {
            editor.remove(SharedPrefUtil.KEY_ORDER_REACHING_TIME_START);
        } else {
            editor.putLong(SharedPrefUtil.KEY_ORDER_REACHING_TIME_START, Constants.reachingTimeStart);
        }
        // commit blocks until the values are written, so the state is stored before the method
        // returns.
        editor.commit();
    }

    /**
     * Reads back what saveState wrote; with nothing saved the state is "logged out".
     */
    public static void restoreState(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The default matches Constants' initial "logged out" for a first start with nothing
        // saved.
        Constants.appState = pref.getString(SharedPrefUtil.KEY_APPLICATION_STATE, "logged out");
        Constants.orderAvailability = pref.getBoolean(SharedPrefUtil.KEY_ORDER_AVAILABILITY, false);
        Constants.orderId = pref.getString(SharedPrefUtil.KEY_ORDER_ID, null);
        Constants.orderName = pref.getString(SharedPrefUtil.KEY_ORDER_NAME, null);
        Constants.orderEmail = pref.getString(SharedPrefUtil.KEY_ORDER_EMAIL, null);
        Constants.orderDateTime = pref.getString(SharedPrefUtil.KEY_ORDER_DATETIME, null);
        Constants.orderLabour = pref.getString(SharedPrefUtil.KEY_ORDER_LABOUR, null);
        Constants.orderEstimatedFare = pref.getString(SharedPrefUtil.KEY_ORDER_ESTIMATED_FARE, null);
        Constants.orderEstimatedDistance = pref.getString(SharedPrefUtil.KEY_ORDER_ESTIMATED_DISTANCE, null);
        Constants.orderStartLatitude = pref.getString(SharedPrefUtil.KEY_ORDER_START_LATITUDE, null);
        Constants.orderStartLongitude = pref.getString(SharedPrefUtil.KEY_ORDER_START_LONGITUDE, null);
        Constants.orderEndLatitude = pref.getString(SharedPrefUtil.KEY_ORDER_END_LATITUDE, null);
        Constants.orderEndLongitude = pref.getString(SharedPrefUtil.KEY_ORDER_END_LONGITUDE, null);
        Constants.orderPhoneNumber = pref.getString(SharedPrefUtil.KEY_ORDER_PHONE_NUMBER, null);
        Constants.orderFromAddress = pref.getString(SharedPrefUtil.KEY_ORDER_FROM_ADDRESS, null);
        Constants.orderToAddress = pref.getString(SharedPrefUtil.KEY_ORDER_TO_ADDRESS, null);
        Constants.finalFare = pref.getString(SharedPrefUtil.KEY_ORDER_FINAL_FARE, null);
        Constants.finalDistance = pref.getString(SharedPrefUtil.KEY_ORDER_FINAL_DISTANCE, null);
        // Missing clock times read as 0 ms, the same as a fresh start.
        Constants.loadingTime = pref.getLong(SharedPrefUtil.KEY_LOADING_TIME, 0);
        Constants.waitingTime = pref.getLong(SharedPrefUtil.KEY_WAITING_TIME, 0);
        Constants.unloadingTime = pref.getLong(SharedPrefUtil.KEY_UNLOADING_TIME, 0);
        // An absent key gives null, while a stored 0 gives 0L; getLong alone could not tell these
        // apart.
        Constants.reachingTimeStart = pref.contains(SharedPrefUtil.KEY_ORDER_REACHING_TIME_START)
                ? pref.getLong(SharedPrefUtil.KEY_ORDER_REACHING_TIME_START, 0) : null;
        // saveState never writes this key; it holds what login stored under KEY_DRIVER_ID.
        Constants.driverId = pref.getString(SharedPrefUtil.KEY_DRIVER_ID, null);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no active network. A true result means only
        // that a network is connected, not that the server answers.
        return info != null && info.isConnected();
    }

    /**
     * Sends a GET request and parses the body as a JSON object; returns null when the request or
     * the parsing fails.
     */
    public static JSONObject getJSONFromUrl(String url) {
        try {
            // Uses the connection's default GET. Reading the body throws for HTTP error statuses,
            // so those also end in the catch and return null.
            return readJSON((HttpURLConnection) new URL(url).openConnection());
        } catch (Exception e) {
            Log.d("error", "error in getJSONFromUrl " + e);
            return null;
        }
    }

    /**
     * Posts the JSON body, so that what it carries stays out of the URL, and parses the reply as
     * getJSONFromUrl does; returns null when the request or the parsing fails.
     */
    public static JSONObject postJSON(String url, JSONObject body) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            // setDoOutput must precede getOutputStream for a body to be sent.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = urlConnection.getOutputStream();
            // Encoded as UTF-8, matching the charset declared in Content-Type.
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            // The reply status and body are read only when readJSON opens the input stream.
            return readJSON(urlConnection);
        } catch (Exception e) {
            Log.d("error", "error in postJSON " + url + " " + e);
            return null;
        }
    }

    /** Reads a reply's body as a JSON object and closes the connection. */
    public static JSONObject readJSON(HttpURLConnection urlConnection) throws Exception {
        // Decodes the body as UTF-8 whatever charset the reply declares.
        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            // readLine drops line breaks; JSON needs none between tokens, so the joined text
            // parses the same.
            sb.append(line);
        }
        br.close();
        urlConnection.disconnect();
        // Throws JSONException unless the body is a single JSON object, for example when it is an
        // array or empty.
        return new JSONObject(sb.toString());
    }

    public static void makeToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void call(String number, Activity activity) {
        // ACTION_CALL places the call at once and needs the CALL_PHONE permission; without it
        // startActivity throws a SecurityException.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        activity.startActivity(callIntent);
    }
}
