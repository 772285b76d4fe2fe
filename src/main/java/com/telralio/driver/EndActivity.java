/*
 * Shows the summary of a finished trip and takes the driver through payment and then customer
 * rating. Fare, distance and addresses come from static fields in Constants, and the order id
 * comes from default shared preferences. Tapping paid or unpaid starts PaymentDetails. It calls
 * paymentRequest up to five times on a background thread and, once the server confirms, builds the
 * rating dialog into the shared dialog field. That dialog's rate button starts
 * RatingCustomerApiCall, which retries ratingRequest the same way, closes the dialog and, on
 * success, resets the app state and restarts TrackingActivity in a fresh task.
 */
package com.telralio.driver;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class EndActivity extends AppCompatActivity {

    String orderIdStr;
    TextView orderId,tvFromAddress, tvToAddress,tvDistanceTravelled,tvAmountReceivable,tvLaborCost;
    Button bPaid,bUnPaid;
    /**
     * Clickable layouts with the ids bPaid and bUnPaid. Each one sends its own payment status when
     * tapped.
     */
    RelativeLayout paid_iv,unpaid_iv;
    /**
     * Rating dialog created by PaymentDetails after a confirmed payment and dismissed by
     * RatingCustomerApiCall, so it is set before any rating request can finish.
     */
    Dialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window show over a non-secure lock screen by dismissing the keyguard when it
        // appears.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.end_details);

        tvFromAddress = (TextView)findViewById(R.id.tvFromAddress);
        tvToAddress = (TextView)findViewById(R.id.tvToAddress);
        tvDistanceTravelled  = (TextView)findViewById(R.id.tvDistanceTravelled);
        tvAmountReceivable = (TextView)findViewById(R.id.tvAmountReceived);

        // Values are copied once. EndDetailService fills finalFare and finalDistance before it
        // launches this activity, and a later change to Constants does not update these views.
        tvFromAddress.setText(Constants.orderFromAddress);
        tvToAddress.setText(Constants.orderToAddress);
        tvAmountReceivable.setText(Constants.finalFare);
        tvDistanceTravelled.setText(Constants.finalDistance);

        paid_iv = (RelativeLayout)findViewById(R.id.bPaid);
        unpaid_iv = (RelativeLayout) findViewById(R.id.bUnPaid);
        orderId = (TextView)findViewById(R.id.traveldetailid_tv);

        // Falls back to "123" when no order id is stored. paymentRequest and ratingRequest read
        // the same key again with the same fallback.
        orderIdStr = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("orderId","123");
        orderId.setText(orderIdStr);

        paid_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new task, which shows a non-cancelable progress dialog until
                // its tries end.
                new PaymentDetails().execute("paid");
            }
        });
        unpaid_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PaymentDetails().execute("unpaid");
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {


        // Key codes listed in Constants.blockedKeys are consumed here, so the window never sees
        // them. All other keys follow normal dispatch.
        if (Constants.blockedKeys.contains(event.getKeyCode())) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(!hasFocus) {
            // When another window takes focus, such as the notification shade, this asks the
            // system to close its dialogs and panels so the app stays in front.
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_end, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Runs on the background thread of PaymentDetails because it does network work. It sends
     * orderId and paymentStatus as URL-encoded JSON in the data query parameter. It returns true
     * only when the reply holds datasets.confirmation equal to 1; a null reply, missing keys or
     * any other exception gives false.
     */
    private boolean paymentRequest(String payment){
        JSONObject jObject = new JSONObject();
        String data;
        String url;

        try {

            String orderId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("orderId", "123");
            jObject.put("orderId", orderId);
            jObject.put("paymentStatus", payment);


        }
        catch(Exception e){
            Log.d("error","error in creating payment request method ");
        }

        data = jObject.toString();
        try {
            // Encoding keeps the JSON intact in the query string, e.g. {"orderId":"42"} becomes
            // %7B%22orderId%22%3A%2242%22%7D.
            data = URLEncoder.encode(data, "UTF-8");
        }
        catch(UnsupportedEncodingException e){
            Log.d("error","error in payment request while encoding url ");
        }

        url = "https://driver-backend.example/api/driver/complete/paid/?data=" + data;
        Log.d("url",url);
        jObject = UtilFunctions.getJSONFromUrl(url);
        try {
            // Calling toString on a null reply throws, and the catch only logs it. The
            // confirmation check below then fails too and leaves result false.
            Log.d("paid response", jObject.toString());
        }
        catch(Exception e){Log.d("","no payment response");
            e.printStackTrace();
        }
        boolean result = false;

        try
        {
            if(jObject.getJSONObject("datasets").getInt("confirmation") ==1)
                result = true;
        }
        catch(Exception e){

            Log.d("error","error in payment request");
        }

        return result;

    }
    /**
     * Must run on the main thread. requestWindowFeature has to come before setContentView, because
     * Android throws when a feature is requested after content is added.
     */
    public void ratingDialogShow(Dialog dialog){
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_customer_dialog);
        final RatingBar ratingBar = (RatingBar)dialog.findViewById(R.id.ratingBar);
        // A step of 1 allows only whole stars, so the rating sent is a value such as 4.0.
        ratingBar.setStepSize(1);
        Button bRate = (Button) dialog.findViewById(R.id.bRateRatingDialog);
        bRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating is read when the button is tapped, not when the dialog opens.
                new RatingCustomerApiCall().execute(ratingBar.getRating());
            }
        });
        dialog.show();
    }
    /**
     * Sends the chosen rating with up to five tries and, once it is confirmed, moves the app back
     * to waiting for orders.
     */
    private class RatingCustomerApiCall extends AsyncTask<Float, Dialog, Void> {
        boolean rated;
        ProgressDialog pdia;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pdia = new ProgressDialog(EndActivity.this);
            pdia.setCancelable(false);
            pdia.setMessage("Rating");
            pdia.show();

        }

        @Override
        protected Void doInBackground(Float... value) {
            // Stops at the first confirmed try, so at most five requests are sent, one right after
            // another with no pause.
            for (int i = 0; i < 5 && !rated; i++) {
                Log.d("rating ", "rating value is " +value[0]);
                // Up to five tries for the server to confirm the rating.
                rated = ratingRequest(value[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            pdia.dismiss();
            // Closes the rating dialog in both outcomes. The dialog is only built again by another
            // confirmed PaymentDetails run.
            dialog.dismiss();
            super.onPostExecute(result);
            if(rated){
                // Resets the shared state to waiting for a new order and saves it before leaving
                // this screen.
                Constants.appState = "ask order";
                Constants.orderAvailability = false;
                UtilFunctions.saveState(getBaseContext());
                Intent newOrder = new Intent(EndActivity.this,TrackingActivity.class);
                // NEW_TASK with CLEAR_TASK drops this activity from the stack, so Back cannot
                // return to the finished trip.
                newOrder.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                newOrder.putExtra("FROM", 1);
                UtilFunctions.restoreState(EndActivity.this);
                startActivity(newOrder);
            }
        }
    }
    /**
     * Follows the same request pattern as paymentRequest, adding driverId and the rating as a
     * string (4.0f becomes "4.0"), and sends it to the customer rating endpoint. Returns true only
     * when datasets.confirmation is 1.
     */
    private boolean ratingRequest(Float value) {
        JSONObject jObject = new JSONObject();
        String data;
        String url;

        try {

            String driverId
 = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("driverId", "123");
            String orderId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("orderId","123");

            jObject.put("orderId", orderId);
            jObject.put("driverId", driverId);
            jObject.put("rating",value.toString());

        }
        catch(Exception e){
            Log.d("error","error in creating rating request method ");
        }

        data = jObject.toString();
        try {
            data = URLEncoder.encode(data, "UTF-8");
        }
        catch(UnsupportedEncodingException e){
            Log.d("error","error in rating request while encoding url ");
        }

        url = "https://driver-backend.example/api/driver/customer/rating/bydriver/?data=" + data;
        Log.d("url",url);
        jObject = UtilFunctions.getJSONFromUrl(url);
        try {
            Log.d("rating response", jObject.toString());
        }
        catch(Exception e){Log.d("","no rating response");
            e.printStackTrace();
        }
        boolean result = false;

        try
        {
            if(jObject.getJSONObject("datasets").getInt("confirmation") ==1)
                result = true;
        }
        catch(Exception e){

            Log.d("error","exception in rating request");
        }

        return result;

    }
    /**
     * Reports the payment status, with up to five tries, and once it is confirmed opens the
     * rating dialog.
     */
    private class PaymentDetails extends AsyncTask<String, Void, Void> {
        /**
         * Stays false until a try is confirmed. onPostExecute reads it on the main thread after
         * doInBackground ends.
         */
        boolean paid;
        ProgressDialog pdia;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pdia = new ProgressDialog(EndActivity.this);
            pdia.setCancelable(false);
            pdia.setMessage("Confirming");
            pdia.show();

        }

        @Override
        protected Void doInBackground(String... payment) {
            // payment[0] is "paid" or "unpaid", from the click handlers in onCreate.
            for (int i = 0; i < 5 && !paid; i++) {
                paid = paymentRequest(payment[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            pdia.dismiss();
            super.onPostExecute(result);
            // On failure no dialog opens, and the driver can tap a payment option again.
            if (!paid) return;
            // Stored in the activity field so RatingCustomerApiCall can dismiss it later.
            dialog=new Dialog(EndActivity.this);

            dialog.setTitle("Rate Customer");


            ratingDialogShow(dialog);
        }
    }
}
