/*
 * Handles a new-order push by parsing the order from the payload, publishing its fields as static
 * values in Constants and saving them to the default shared preferences, then launching
 * TrackingActivity. Parsing and saving sit in one try block, so any JSON error skips the rest of
 * that work, while the activity launch after the catch runs in every case.
 */
package com.telralio.driver.gcm.Command;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telralio.driver.Constants;
import com.telralio.driver.TrackingActivity;
import com.telralio.driver.gcm.GcmCommand;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewOrder extends GcmCommand {
    private static final String TAG = "NewOrder";
    @Override
    public void execute(final Context context, String type, final JSONObject extraData) {
       try{
            // The text field is itself a string of JSON, parsed below as an array; only element 0
            // is used, and an empty array throws before any field is set.
            String txt = extraData.getString("text");
            Log.e("new order",txt);
            JSONArray txtArr = new JSONArray(txt);
            JSONObject jObject = txtArr.getJSONObject(0);
            Log.e("new ordr jobjec",jObject.toString());

            // get throws when a key is absent, so fields are assigned in order up to the first
            // missing key; those before it keep the new values and nothing is saved. toString
            // turns numbers into text, e.g. an orderId of 17 becomes "17".
            Constants.orderId = jObject.get("orderId").toString();
            Constants.orderName = jObject.get("name").toString();
            Constants.orderEmail = jObject.get("email").toString();
            Constants.orderDateTime = jObject.get("dateTime").toString();
            // The payload's extra key is stored as orderLabour.
            Constants.orderLabour = jObject.get("extra").toString();
            Constants.orderEstimatedFare = jObject.get("estimatedFare").toString();
            Constants.orderEstimatedDistance = jObject.get("estimatedDistance").toString();
            Constants.orderStartLatitude = jObject.get("startLatitude").toString();
            Constants.orderStartLongitude = jObject.get("startLongitude").toString();
            Constants.orderEndLatitude = jObject.get("endLatitude").toString();
            Constants.orderEndLongitude = jObject.get("endLongitude").toString();
            Constants.orderPhoneNumber = jObject.get("contact").toString();
            Constants.orderFromAddress = jObject.get("pickUp").toString();
            Constants.orderToAddress = jObject.get("dropOff").toString();

           SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
           SharedPreferences.Editor editor = sharedPreferences.edit();
           // The whole order object is kept under json alongside the separate fields.
           editor.putString("json", jObject.toString());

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
           // commit writes synchronously and returns only after the values are stored.
           editor.commit();

        }
        catch(Exception e){
            e.printStackTrace();
        }


        Intent startIntent = new Intent(TrackingActivity.context, TrackingActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle extra = new Bundle();
        // FROM 2 marks a new order, as opposed to CancelOrderNotify's 1.
        extra.putInt("FROM",2);
        startIntent.putExtras(extra);
        TrackingActivity.context.startActivity(startIntent);

    }
}
