package com.telralio.driver.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.telralio.driver.UtilFunctions;

import org.json.JSONObject;

/**
 * Posts JSON bodies to the driver API off the main thread and hands the parsed reply, or null on
 * any failure, to the callback on the main thread.
 */
public class WebserviceHelper {

    private static WebserviceHelper instance;

    /**
     * Synchronized so two threads can't each create an instance.
     */
    public static synchronized WebserviceHelper getInstance() {
        if (instance == null) {
            instance = new WebserviceHelper();
        }
        return instance;
    }

    /**
     * context is unused. The callback always runs, with null on any failure, so it must check for
     * null.
     */
    public void PostCall(Context context, final String url, final JSONObject body, final ResponseCallback callback) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return UtilFunctions.postJSON(url, body);
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                // onPostExecute runs on the main thread, so the callback may touch views.
                callback.OnResponse(response);
            }
        }.execute();
    }
}
