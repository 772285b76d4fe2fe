/*
 * onHandleIntent runs on the IntentService's worker thread, where the blocking token fetch and the
 * GET request are allowed. It builds an object holding the driverId and token, URL-encodes it and
 * sends it as the data query parameter. SENT_TOKEN_TO_SERVER then records whether the server
 * confirmed with 1.
 */
package com.telralio.driver;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Gets this device's push token and registers it for the driver on the server.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean sent = false;
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), "GCM");
            JSONObject jObject = new JSONObject();
            jObject.put("driverId", sharedPref.getString(SharedPrefUtil.KEY_DRIVER_ID, null));
            jObject.put("token", token);
            // URL-encoding keeps the JSON's quotes and braces valid inside the query string.
            String data = URLEncoder.encode(jObject.toString(), "UTF-8");
            JSONObject reply = UtilFunctions.getJSONFromUrl("https://driver-api.example/api/driver/gcm/register/?data=" + data);
            // A null reply or any confirmation other than 1 gives false. A missing "response"
            // throws and is caught, which also leaves false.
            sent = reply != null && reply.getJSONObject("response").getInt("confirmation") == 1;
        } catch (Exception e) {
            Log.d("error", "error in registering the token " + e);
        }
        // Written on every run, so a failed attempt overwrites an earlier true with false.
        sharedPref.edit().putBoolean(SharedPrefUtil.SENT_TOKEN_TO_SERVER, sent).commit();
    }
}
