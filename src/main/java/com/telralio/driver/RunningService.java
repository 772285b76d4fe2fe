/*
 * Background service that samples the last fused location every two seconds into a static buffer
 * while Constants.appState is running, waiting or reaching, and uploads it about every 20 seconds.
 * onCreate builds the FusedLocation and starts the loop on a Handler. Each upload runs
 * sendLocations, which snaps a copy of the buffer to roads and posts it to the tracking endpoint
 * with up to five tries. On success it removes the sent points from the buffer. The loop stops
 * rescheduling once the state leaves those three values or storeLatLng is false, and onDestroy
 * stops the location updates.
 */
package com.telralio.driver;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RunningService extends Service {
    Boolean storeLatLng;
    /**
     * Shared by the Handler loop, sendLocations and deleteStoredLatLngs. It is replaced with a new
     * empty list on every onCreate.
     */
    static ArrayList<LatLng> latLngBuffer;
    FusedLocation fusedLocation;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        Log.d("", "Running Service Destroyed");
        fusedLocation.stopLocationUpdates();
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("", " on start in runnin service");
        // START_REDELIVER_INTENT has the system recreate the service after it is killed and hand
        // back the last intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        fusedLocation = new FusedLocation(RunningService.this);

        startStoringAndSendingLatLng();
    }

    private void startStoringAndSendingLatLng() {

        latLngBuffer = new ArrayList<>();
        final Handler handler = new Handler();
        storeLatLng = true;
        handler.post(new Runnable() {
            // Both times start when the loop is created, so the first upload comes only after
            // about 20 seconds of sampling.
            long prevTime = SystemClock.uptimeMillis();
            long currTime = SystemClock.uptimeMillis();

            @Override
            public void run() {
                if (Constants.appState.equals("running") ||
                        Constants.appState.equals("waiting")
                        || Constants.appState.equals("reaching")) {
                    if (storeLatLng) {
                        currTime = SystemClock.uptimeMillis();
                        // timeGap is in whole seconds, so 21999 ms gives 21. With 2 second ticks,
                        // the upload fires on the first tick at least 20 seconds after the last
                        // upload.
                        long timeGap = (currTime - prevTime) / 1000;
                        latLngBuffer.add(fusedLocation.lastLatLng);
                        if (timeGap >= 20) {
                            prevTime = SystemClock.uptimeMillis();
                            new sendLocations().execute();
                        }
                        // Rescheduling happens only inside both checks. Once the state changes,
                        // the loop ends for good, and only a new onCreate starts it again.
                        handler.postDelayed(this, 2000);
                    }

                }
            }
        });

    }

    private void stopStoringLatLng() {
        storeLatLng = false;
    }

    /**
     * Any points not yet uploaded are dropped. An upload already in flight still sends its own
     * copy in sent.
     */
    static void deleteStoredLatLngs() {
        latLngBuffer = new ArrayList<>();
    }

    /**
     * Snaps and uploads the points buffered so far, then removes them from the buffer once the
     * upload worked; points that came in meanwhile stay for the next upload.
     */
    private class sendLocations extends AsyncTask<String, Void, Void> {
        /**
         * Set in doInBackground and read in onPostExecute; it stays false when every try failed.
         */
        boolean uploaded;
        // Copied on the main thread, where the points are added.
        final ArrayList<LatLng> sent = new ArrayList<>(latLngBuffer);

        @Override
        protected Void doInBackground(String... params) {
            Log.e("", "sending tracking data");
            ArrayList<LatLng> snappedLatLng = new ArrayList<>();
            try {

                snappedLatLng = RoadsApi.snapToRoads(sent);
            } catch (Exception e) {
                Log.d("error", "error in getting roadpoints doinbackground class running");
            }
            // Without snapped points the recorded ones are sent as they are.
            if (snappedLatLng.isEmpty()) snappedLatLng = sent;

            // At most five tries. A non-200 answer or a failed request returns false and counts as
            // one try, while an exception thrown out of httpPostMethod ends the loop.
            int i = 0;
            while (i < 5) {

                try {
                    uploaded = httpPostMethod(Constants.orderId, snappedLatLng);
                    if (uploaded) {
                        break;
                    } else {
                        i = i + 1;
                    }
                } catch (Exception e) {
                    Log.d("error error", "error in sendlocations in running");
                    break;
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (uploaded) {
                // removeAll drops every element equal to one in sent. A point that was sampled
                // again at the same spot after the copy was taken is therefore removed as well.
                latLngBuffer.removeAll(sent);
                Log.d("", latLngBuffer.toString() + "is latlngbuffer");
            }

        }
    }

    /**
     * Posts the driver details and the points as JSON to the tracking endpoint; returns true once
     * the server answered 200.
     */
    private boolean httpPostMethod(String orderId, ArrayList<LatLng> latLngArrayList) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        String response = "";
        // Each driver field falls back to a fixed default when it is missing from the default
        // preferences.
        String driverId = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("driverId", "DLY2314H");
        String driverName = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("driverName", "testdriver");
        String driverPhoneNo = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("driverPhoneNo", "99999");
        try {
            jsonObject.put("orderId", orderId);
            jsonObject.put("driverId", driverId);
            jsonObject.put("driverName", driverName);
            jsonObject.put("driverPhoneNo", driverPhoneNo);
            // Each point becomes an object with lat and lng inside trackingData, kept in list
            // order.
            for (int i = 0; i < latLngArrayList.size(); i++) {
                JSONObject data = new JSONObject();
                data.put("lat", latLngArrayList.get(i).latitude);
                data.put("lng", latLngArrayList.get(i).longitude);
                jsonArray.put(data);
            }

            jsonObject.put("trackingData", jsonArray);
            Log.d("jobject", jsonObject.toString());
        } catch (Exception e) {
            Log.d("error", "error creating json url in latlnglist method in requesttoserver class");
        }
        try {
            URL urlToRequest = new URL("https://driver-api.example/api/driver/tracking/");
            HttpURLConnection urlConnection = (HttpURLConnection) urlToRequest.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // The body is written through getOutputStream, which already opens the connection, so
            // the later connect call has no further effect.
            writer.write(jsonObject.toString());

            writer.flush();
            writer.close();
            os.close();

            urlConnection.connect();


            int responseCode = urlConnection.getResponseCode();


            // Any other status, or an exception anywhere above, gives false so that the caller
            // retries. The body read on success is only logged.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String sCurrentLine;
                while ((sCurrentLine = br.readLine()) != null) {

                    response += sCurrentLine;
                }
                Log.d("response", response);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
