/*
 * Fetches the final fare and distance of the current order, then moves the app to its end state
 * and opens EndActivity. getEndDetails starts a task that shows a progress dialog on
 * TrackingActivity.context, so that context must be set and the call made from the main thread.
 * doInBackground tries the finalDetails helper up to five times and keeps the first element of the
 * reply's response array. onPostExecute copies its values into Constants, saves state and starts
 * EndActivity in a new task.
 */
package com.telralio.driver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;


public class EndDetailService {


    public static void getEndDetails() {

        new finalDetails().execute();

    }
    private static class finalDetails extends AsyncTask<String, Void, Void> {
        boolean received;
        ProgressDialog pdia;
        JSONObject jObject = null;

        @Override
        protected void onPreExecute() {

            pdia = new ProgressDialog(TrackingActivity.context);
            pdia.setCancelable(false);
            pdia.setMessage("Confirming");
            pdia.show();

        }



        @Override
        protected Void doInBackground(String... order) {

            // Up to five tries for a reply with a non-empty "response" array; an error or a null
            // reply leads to the next try.
            for (int i = 0; i < 5; i++) {
                try {
                    // The helper returns null for a reply without a response array, so the next
                    // line throws and the loop moves on to the next try. An empty array fails the
                    // same way at index 0.
                    jObject =  finalDetails(Constants.orderId);

                    jObject = jObject.getJSONArray("response").getJSONObject(0);
                    received = true;
                    return null;

                } catch (Exception e) {


                    Log.d("error","error in final Details End trip do in background");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            pdia.dismiss();
            if (received) {
                try {
                // A missing finalFare or finalDistance key throws inside this block, so nothing is
                // saved and EndActivity is not opened.
                if (jObject.length() > 0) {

                        Constants.finalFare = jObject.get("finalFare").toString();
                        Constants.finalDistance = jObject.get("finalDistance").toString();
                        Constants.appState = "end";
                        UtilFunctions.saveState(TrackingActivity.context);
                        Intent endDetails = new Intent(TrackingActivity.context, EndActivity.class);
                        endDetails.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        TrackingActivity.context.startActivity(endDetails);


                }
                }
                catch (Exception e){

                    Log.d("error","error in finaldetails endtrip  on post execute");

                }
            }
        }

    }

    /**
     * Returns the parsed reply only when it has a response array, otherwise null.
     */
    private static JSONObject finalDetails(String order) {

        JSONObject jObject = new JSONObject();

        try {

            jObject.put("orderId",order);
        }
        catch (Exception e){

            e.printStackTrace();
        }

        String data = jObject.toString();
        try {
            data = URLEncoder.encode(data, "UTF-8");
        }
        catch (UnsupportedEncodingException e){

            e.printStackTrace();
        }

        String url =  "https://driver-backend.example/api/driver/complete/?data=" + data;
        Log.d("url",url);
        jObject = UtilFunctions.getJSONFromUrl(url);
        // If getJSONFromUrl returns null, toString throws out of this method, and doInBackground
        // counts it as a failed try.
        Log.d("jsondata",jObject.toString());

        try{
            // Checks only that the array exists; the value itself is discarded.
            jObject.getJSONArray("response");



        }
        catch (Exception e){
            Log.d("error"," in endtrip");
            jObject = null;
        }


        return jObject;

    }
}
