package com.telralio.driver.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telralio.driver.UtilFunctions;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts JSON bodies to the driver API off the main thread and hands the parsed reply, or null on
 * any failure, to the callback on the main thread.
 */
public class WebserviceHelper {

    private static WebserviceHelper instance;

    public static synchronized WebserviceHelper getInstance() {
        if (instance == null) {
            instance = new WebserviceHelper();
        }
        return instance;
    }

    public void PostCall(Context context, final String url, final JSONObject body, final ResponseCallback callback) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    os.close();
                    return UtilFunctions.readJSON(urlConnection);
                } catch (Exception e) {
                    Log.d("error", "error in PostCall " + url + " " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                callback.OnResponse(response);
            }
        }.execute();
    }
}
