/*
 * Runs a polling loop on the main thread while Constants.appState is "ask order". Every two
 * seconds it checks the elapsed time, and once more than 30 seconds have passed since the last
 * request, it fires a callApi task. That task queries the driver endpoint off the main thread with
 * the last known location and driver details. Back on the main thread, it copies the first
 * returned order into Constants and default SharedPreferences, starts TrackingActivity and stops
 * the service. The loop rereads appState and orderAvailability on each tick and ends by itself
 * when the state changes or an order has been recorded.
 */
package com.telralio.driver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class AskOrderService extends Service{
    FusedLocation fusedLocation;
    int startId;

    @Override
    public IBinder onBind(Intent intent){
        return  null;
    }




    @Override
    public void onDestroy(){
        Log.d("","Serive ask Order Destroyed");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent,int flags ,int startId){
        Log.e("","" +
                " on start in service availability is "+Constants.orderAvailability+"and state is "+ Constants.appState);
        this.startId = startId;
        // Each start command begins its own loop, so repeated starts while one is running leave
        // several loops polling in parallel.
        askOrder();
        // START_REDELIVER_INTENT asks the system to restart the service with the last intent if
        // its process is killed, which runs askOrder again.
        return START_REDELIVER_INTENT;
    }
    @Override
    public void onCreate(){
        // Created once per service instance. Each API call reads its lastLatLng at that moment, so
        // a null location makes askingOrder throw inside doInBackground.
        fusedLocation=new FusedLocation(this);
    }

    /**
     * The network work happens in doInBackground. onPostExecute runs on the main thread, so the
     * Constants writes, the SharedPreferences commit and the activity start all occur there.
     */
    private class callApi extends AsyncTask<String,Void,Void>{
        JSONObject jObject=new JSONObject();
        JSONArray jArray=null;
        boolean orderFound=false;


        protected Void doInBackground(String... urls){
            try {
                Log.d("","inside CallApi ");
                jArray=askingOrder(fusedLocation.lastLatLng);
                // Throws if askingOrder returned an empty array, leaving orderFound false and
                // logging the exception together with the location.
                if(jArray.getBoolean(0))
                {
                    jArray=jArray.getJSONArray(1);
                    orderFound=true;
                }
            }
            catch(Exception e){
               Log.e("error",e.toString()+fusedLocation.lastLatLng);}
            return null;
        }

        @Override
        protected  void onPostExecute(Void result){
            super.onPostExecute(result);
            if(orderFound) {
                if (jArray != null && jArray.length() > 0) {
                    // Setting this ends the askOrder loop at its next tick. It is set before
                    // parsing, so it stays true even if a field lookup below throws.
                    Constants.orderAvailability = true;
                    try {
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

                        // Reached only when every lookup above succeeded. A missing key jumps to
                        // the catch and skips the whole preferences write, while the activity
                        // below is still started with the Constants assigned so far.
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AskOrderService.this);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("json", jObject.toString());
                        editor.putString("orderId", Constants.orderId);editor.putString("orderName", Constants.orderName);editor.putString("orderEmail", Constants.orderEmail);editor.putString("orderPhoneNumber",Constants.orderPhoneNumber );
                        editor.putString("orderDateTime", Constants.orderDateTime);editor.putString("orderEstimatedDistance", Constants.orderEstimatedDistance);editor.putString("orderEstimatedFare",Constants.orderEstimatedFare);
                        editor.putString("orderFromAddress", Constants.orderFromAddress);editor.putString("orderToAddress", Constants.orderToAddress);editor.putString("orderStartLatitude", Constants.orderStartLatitude);
                        editor.putString("orderStartLongitude", Constants.orderStartLongitude);editor.putString("orderEndLatitude", Constants.orderEndLatitude);editor.putString("orderEndLongitude", Constants.orderEndLongitude);
                        editor.putString("orderLabour", Constants.orderLabour);
                        editor.commit();

                    } catch (Exception e) {
                        Log.d("error","in AskOrderService");

                    }
                    Intent i =new Intent(getBaseContext(), TrackingActivity.class);
                    // NEW_TASK is required to start an activity from a service; with CLEAR_TASK,
                    // any existing task for the activity is cleared first.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_CLEAR_TASK );
                    //Prepare babundle
                    Bundle b = new Bundle();
                    b.putInt("FROM", 2);
                    i.putExtras(b);
                    startActivity(i);
                    // The service stops only after an order has been handled; without one it keeps
                    // running.
                    stopSelf();
                }
            }
            else{
                Log.d("Asking Order","no order");
            }
        }
    }
    private void askOrder(){
        // The Handler binds to the thread that calls askOrder, here the main thread via
        // onStartCommand, so every tick and every callApi launch happen there.
        final Handler handler =new Handler();
        Log.e("","running ask order in askorder service");
        handler.post(new Runnable(){
            // Captured when the Runnable is created, so even the first request waits out the
            // interval: with ticks every 2000 ms, the gap first exceeds 30000 at about 32000 ms.
            long prevTime = SystemClock.uptimeMillis();
            public void run(){
                long currentTime = SystemClock.uptimeMillis();
                long timeGap = currentTime - prevTime;
                // Returning without re-posting ends this loop for good; polling resumes only
                // through a new start command.
                if(Constants.appState.equals("ask order")==false||Constants.orderAvailability==true){
                    return;
                }
                else{
                    // Most ticks are cheap checks; only a gap over 30 s triggers a network call.
                    // prevTime resets to when the task was launched, not when it finished.
                    if(timeGap > 30000) {
                        Log.e("","Calling  Api ");
                        new callApi().execute();
                        prevTime = SystemClock.uptimeMillis();
                    }
                    // Re-posted on every tick while the state is "ask order", whether or not a
                    // request was sent.
                    handler.postDelayed(this,2000);
                }
            }
        });
    }

    /**
     * Same request and reply handling as the askingOrder in AskFare, plus a driverVehicle field
     * read from the "vehivle_type" preference. org.json omits that key from the payload when the
     * preference is unset, because put with a null value removes the mapping. It returns [true,
     * orderData] on confirmation 1, [false, null] otherwise, and an empty array on a malformed
     * reply.
     */
    private JSONArray askingOrder(LatLng latlng)
    {
        double lat=latlng.latitude;
        double lng=latlng.longitude;
        JSONObject jObject=new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try{
            String driverId=(PreferenceManager.getDefaultSharedPreferences(this).getString("driverId","DLY2314H"));
            String driverName=(PreferenceManager.getDefaultSharedPreferences(this).getString("driverName", "testdriver"));
            String driverPhoneNo=(PreferenceManager.getDefaultSharedPreferences(this).getString("driverPhoneNo","99999"));
            jObject.put("driverId", driverId);
            jObject.put("lat",lat );
            jObject.put("lng", lng);
            jObject.put("driverVehicle",PreferenceManager.getDefaultSharedPreferences(this).getString("vehivle_type",null));
            jObject.put("driverName", driverName);
            jObject.put("driverPhoneNo",driverPhoneNo);
        }
        catch(Exception e){Log.e("error","error in asking order method");}
        String str=jObject.toString();
        try {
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
            // Any other confirmation value counts as no order.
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
