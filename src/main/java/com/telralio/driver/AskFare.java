/*
 * Queries a driver endpoint once per started intent, sending the last known location and driver
 * details. If the server confirms an order, it copies the first order's fields into static
 * Constants fields and default SharedPreferences, then starts TrackingActivity in a fresh task.
 * onHandleIntent runs on IntentService's worker thread, so the blocking network call in
 * askingOrder is allowed there. askingOrder returns a two-element array, a confirmation flag
 * followed by the order list, which onHandleIntent unpacks.
 */
package com.telralio.driver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class AskFare extends IntentService {
        JSONArray jArray;
        FusedLocation fusedLocation;

        public AskFare(){
            super("AskFare");
        }



    @Override
    protected void onHandleIntent(Intent intent){
        Log.e("","inside on handle intent ");
        // A new FusedLocation is built for each intent and its lastLatLng is read right away, so
        // the coordinates are whatever that object holds just after construction.
        fusedLocation =new FusedLocation(this);
        boolean orderFound=false;
        try{
            jArray=askingOrder(fusedLocation.lastLatLng);
            // Index 0 is the confirmation flag and index 1 the order array, as askingOrder builds
            // them.
            if(jArray.getBoolean(0))
            {
                jArray=jArray.getJSONArray(1);
                orderFound=true;
            }
        }
        catch(Exception e){
            // Any failure here, including a missing location or an empty result array, leaves
            // orderFound false and is logged as "no order".

            e.printStackTrace();
        }
        if(orderFound) {
            if (jArray != null && jArray.length() > 0) {
                // Set before parsing, so it stays true even if a field lookup below throws.
                Constants.orderAvailability = true;
                try {

                    // Only the first order in the list is used; any further entries are ignored.
                    JSONObject jObject=jArray.getJSONObject(0);
                    Constants.orderId=jObject.get("orderId").toString();
                    Constants.orderName=jObject.get("name").toString();
                    Constants.orderEmail=jObject.get("email").toString();
                    Constants.orderDateTime=jObject.get("dateTime").toString();
                    Constants.orderLabour=jObject.get("extra").toString();
                    Constants.orderEstimatedFare=jObject.get("estimatedFare").toString();
                    Constants.orderEstimatedDistance=jObject.get("estimatedDistance").toString();
                    Constants.orderStartLatitude=jObject.get("startLatitude").toString();
                    Constants.orderStartLongitude=jObject.get("startLongitude").toString();
                    Constants.orderEndLatitude=jObject.get("endLatitude").toString();
                    Constants.orderEndLongitude=jObject.get("endLongitude").toString();
                    Constants.orderPhoneNumber=jObject.get("contact").toString();
                    Constants.orderFromAddress=jObject.get("pickUp").toString();
                    Constants.orderToAddress=jObject.get("dropOff").toString();

                    // Reached only when every lookup above succeeded. A missing key jumps to the
                    // catch and skips this whole write, while TrackingActivity is still started
                    // below with the Constants assigned so far.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("json", jObject.toString());
                    editor.putString("orderId", Constants.orderId);editor.putString("orderName", Constants.orderName);editor.putString("orderEmail", Constants.orderEmail);editor.putString("orderPhoneNumber",Constants.orderPhoneNumber );
                    editor.putString("orderDateTime", Constants.orderDateTime);editor.putString("orderEstimatedDistance", Constants.orderEstimatedDistance);editor.putString("orderEstimatedFare",Constants.orderEstimatedFare);
                    editor.putString("orderFromAddress", Constants.orderFromAddress);editor.putString("orderToAddress", Constants.orderToAddress);editor.putString("orderStartLatitude", Constants.orderStartLatitude);
                    editor.putString("orderStartLongitude", Constants.orderStartLongitude);editor.putString("orderEndLatitude", Constants.orderEndLatitude);editor.putString("orderEndLongitude", Constants.orderEndLongitude);
                    editor.putString("orderLabour", Constants.orderLabour);
                    // commit writes synchronously, which is acceptable here because this runs on
                    // the worker thread.
                    editor.commit();

                } catch (Exception e) {
                    Log.d("error","in AskOrderService");

                }
                Intent i =new Intent(getBaseContext(), TrackingActivity.class);
                // NEW_TASK is required to start an activity from a service context; with
                // CLEAR_TASK, any existing task for the activity is cleared before it starts.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TASK );
                //Prepare babundle
                Bundle b = new Bundle();
                b.putInt("FROM", 2);
                i.putExtras(b);
                startActivity(i);
            }
        }
        else{
            Log.d("Asking Order","no order");
        }
    }

    /**
     * Builds a payload of driver id, name, phone and the given coordinates, URL-encodes it into
     * the data query parameter and fetches the reply. It returns [true, orderData] when
     * response.confirmation is 1 and [false, null] otherwise. If the reply lacks response or
     * confirmation, the catch leaves the array empty, so getBoolean(0) in the caller throws.
     */
    private JSONArray askingOrder(LatLng latlng)
    {
        Log.e("","inside asking order method");
        double lat=latlng.latitude;
        double lng=latlng.longitude;
        JSONObject jObject=new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try{
            // Missing preferences fall back to fixed placeholder values, so a request is still
            // sent with no stored driver.
            String driverId=(PreferenceManager.getDefaultSharedPreferences(this).getString("driverId","DLY2314H"));
            String driverName=(PreferenceManager.getDefaultSharedPreferences(this).getString("driverName", "testdriver"));
            String driverPhoneNo=(PreferenceManager.getDefaultSharedPreferences(this).getString("driverPhoneNo","99999"));
            jObject.put("driverId",driverId);
            jObject.put("lat",lat );
            jObject.put("lng", lng);
            jObject.put("driverName", driverName);
            jObject.put("driverPhoneNo",driverPhoneNo);

        }
        catch(Exception e){Log.e("error","error in asking order method");}
        String str=jObject.toString();
        try {
            // Encoding keeps the JSON's braces, quotes and colons from breaking the query string;
            // for example {"lat":1.5} becomes %7B%22lat%22%3A1.5%7D.
            str=URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d("error","error in asking order");
        }
        String url="https://driver-api.example/api/driver/live/?data="+str;
        Log.e("url",url);
        jObject=UtilFunctions.getJSONFromUrl(url);
        Log.e("output",jObject.toString()+" json from orderservice");
        try {
            jObject=jObject.getJSONObject("response");
            int confirmation=jObject.getInt("confirmation");
            // Any other confirmation value, such as 0, is treated as no order.
            if(confirmation==1) {
                jsonArray.put(true);
                jsonArray.put(jObject.getJSONArray("orderData"));
            }
            else{
                jsonArray.put(false);
                jsonArray.put(null);
            }
        }
        catch(Exception e){Log.e("error","in asking order 2");}
        return jsonArray;
    }



}
