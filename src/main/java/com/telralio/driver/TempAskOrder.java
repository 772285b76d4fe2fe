/*
 * Polls the server for a new order while the app is in "ask order" state and holds no order.
 * askOrder starts a Handler loop that ticks every 2 seconds and starts callApi only after more
 * than 30 seconds have passed since the last call. callApi runs askingOrder in the background with
 * TrackingActivity's last fused location. When an order comes back, it copies the first order into
 * Constants and the default SharedPreferences, marks an order as available, which stops the loop,
 * and reopens TrackingActivity. State is shared through Constants fields and
 * TrackingActivity.context.
 */
package com.telralio.driver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class TempAskOrder {

    /**
     * There is one static loop; askOrder clears its pending callbacks before creating a new one,
     * so repeated calls never leave two loops polling.
     */
    private static Handler handler;

    public static  void askOrder() {

        if (handler != null) handler.removeCallbacksAndMessages(null);
        // new Handler() binds to the calling thread's Looper, so askOrder must be called on a
        // thread that has one, such as the main thread.
        handler = new Handler();


        Log.e("", "running ask order in askorder service");

        handler.post(new Runnable() {
            // prevTime starts when the loop starts, so the first request is not sent at once; with
            // ticks at 0, 2, 4 s and so on, it goes out on the first tick after 30 s, at 32 s.
            long prevTime = SystemClock.uptimeMillis();

            @Override
            public void run() {
                long timeGap = SystemClock.uptimeMillis() - prevTime;
                // Once the state changes or an order is available, run() does not post itself
                // again and the loop ends; only another askOrder call restarts it.
                if (Constants.appState.equals("ask order") && !Constants.orderAvailability) {
                    if (timeGap > 30000L) {
                        Log.e("", "Calling  Api ");
                        new callApi().execute();
                        prevTime = SystemClock.uptimeMillis();
                    }
                    handler.postDelayed(this, 2 * 1000);
                }
            }
        });
    }



    /**
     * orderFound is set only when askingOrder reports confirmation, and jArray then holds the
     * order list itself.
     */
    private static class callApi extends AsyncTask<String, Void, Void> {

        JSONObject jObject = new JSONObject();
        JSONArray jArray = null;
        boolean orderFound = false;

        @Override
        protected Void doInBackground(String... params) {
            try {
                Log.d("","inside CallApi ");
                // A missing location, a null reply or an empty result array throws here and is
                // caught, leaving orderFound false.
                jArray = askingOrder(TrackingActivity.fusedLocation.lastLatLng);
                // askingOrder returns [true, orders] or [false, null], or an empty array when the
                // reply could not be parsed.
                if(jArray.getBoolean(0)){
                    jArray = jArray.getJSONArray(1);
                    orderFound = true;
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(orderFound){

                if (jArray != null) {
                    if (jArray.length() > 0) {

                        // This is set before the fields are parsed, so the polling loop stops even
                        // if parsing the order fails.
                        Constants.orderAvailability = true;

                        try {
                            // Only the first order in the list is taken; any others are ignored.
                            JSONObject order = jArray.getJSONObject(0);
                            Constants.orderId = order.get("orderId").toString();
                            Constants.orderName = order.get("name").toString();
                            Constants.orderEmail = order.get("email").toString();
                            Constants.orderDateTime = order.get("dateTime").toString();
                            Constants.orderLabour = order.get("extra").toString();
                            Constants.orderEstimatedFare = order.get("estimatedFare").toString();
                            Constants.orderEstimatedDistance = order.get("estimatedDistance").toString();
                            Constants.orderStartLatitude = order.get("startLatitude").toString();
                            Constants.orderStartLongitude = order.get("startLongitude").toString();
                            Constants.orderEndLatitude = order.get("endLatitude").toString();
                            Constants.orderEndLongitude = order.get("endLongitude").toString();
                            Constants.orderPhoneNumber = order.get("contact").toString();
                            Constants.orderFromAddress= order.get("pickUp").toString();
                            Constants.orderToAddress= order.get("dropOff").toString();

                            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(TrackingActivity.context);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            // The raw order JSON is saved as well as each field, under "json".
                            editor.putString("json", order.toString());
                            editor.putString("orderId", Constants.orderId);
                            editor.putString("orderName", Constants.orderName);
                            editor.putString("orderEmail", Constants.orderEmail);
                            editor.putString("orderPhoneNumber", Constants.orderPhoneNumber);
                            editor.putString("orderDateTime", Constants.orderDateTime);
                            editor.putString("orderEstimatedDistance", Constants.orderEstimatedDistance);
                            editor.putString("orderEstimatedFare", Constants.orderEstimatedFare);
                            editor.putString("orderFromAddress", Constants.orderFromAddress);
                            editor.putString("orderToAddress", Constants.orderToAddress);
                            editor.putString("orderStartLatitude", Constants.orderStartLatitude);
                            editor.putString("orderStartLongitude", Constants.orderStartLongitude);
                            editor.putString("orderEndLatitude", Constants.orderEndLatitude);
                            editor.putString("orderEndLongitude", Constants.orderEndLongitude);
                            editor.putString("orderLabour", Constants.orderLabour);

                            editor.commit();
                        }
                        catch (Exception e){
                            Log.d("error","in TempAskOrderService");
                        }

                        Intent trackingActivity = new Intent(TrackingActivity.context, TrackingActivity.class);
                        // NEW_TASK is needed to start an activity from a Context that may not be
                        // an Activity, and CLEAR_TASK replaces the existing task with the new
                        // TrackingActivity.
                        trackingActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        Bundle b = new Bundle();
                        b.putInt("FROM", 2);
                        trackingActivity.putExtras(b);
                        TrackingActivity.context.startActivity(trackingActivity);
                    }
                }
            }
            else{
                Log.d("Asking Order", "no order");
            }
        }


    }


    /**
     * Sends the driver's identity and position as a URL-encoded JSON "data" query parameter in a
     * GET request; preference values fall back to the fixed defaults when the driver has not
     * signed up.
     */
    private static JSONArray askingOrder(LatLng latlng) {
        double latitude = latlng.latitude;
        double longitude = latlng.longitude;
        JSONArray jsonArray = new JSONArray();
        String driverId;
        String driverPhoneNumber;
        String driverName;

        JSONObject jObject = new JSONObject();
        try {

            driverId = PreferenceManager.getDefaultSharedPreferences(TrackingActivity.context).getString("driverId", "DLY2314H");
            driverName = PreferenceManager.getDefaultSharedPreferences(TrackingActivity.context).getString("driverName", "testdriver");
            driverPhoneNumber = PreferenceManager.getDefaultSharedPreferences(TrackingActivity.context).getString("driverPhoneNo", "99999");

            jObject.put("driverId", driverId);
            jObject.put("lat", latitude);
            jObject.put("lng", longitude);
            jObject.put("driverName", driverName);
            jObject.put("driverPhoneNo", driverPhoneNumber);
        } catch (Exception e) {
            Log.e("error","error in asking order method");
        }

        String data = jObject.toString();
        try {
            // Encoding makes the JSON fit in a query string; for example {"lat":1} becomes
            // %7B%22lat%22%3A1%7D.
            data = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d("error","error in asking order");

        }
        String url = "https://driver-api.example/api/driver/live/?data=" + data;
        Log.e("url",url);
        jObject = UtilFunctions.getJSONFromUrl(url);
        // If getJSONFromUrl returns null, this toString throws out of askingOrder, and callApi
        // catches it.
        Log.e("outputAskingOrder", jObject.toString() + " json from orderservice");
        try{
            jObject = jObject.getJSONObject("response");
            // A missing "response", "confirmation" or "orderData" key lands in the catch, and an
            // empty array is returned.
            if (jObject.getInt("confirmation") == 1) {
                jsonArray.put(true);
                jsonArray.put(jObject.getJSONArray("orderData"));
            } else {
                jsonArray.put(false);
                jsonArray.put(null);
            }
        }
        catch (Exception e){
            Log.e("error","in asking order 2");

        }
        return jsonArray;
    }

}
