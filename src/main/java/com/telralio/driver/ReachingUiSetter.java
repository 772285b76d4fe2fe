/*
 * Drives the reaching step of an order on the tracking screen. setReachingUi starts
 * RunningService, shows the navigate menu items, and turns the two buttons into Cancel Order and
 * reached. Confirming reached runs sendReachingDetail, which calls reachedDetail on a background
 * thread up to five times. Once the server confirms, it stops the service, saves the loading state
 * and hands the same buttons to ClockUiSetter.setLoadingUi. The buttons reach that last step only
 * through the static fields, and Cancel Order posts the stored order id through WebserviceHelper.
 */
package com.telralio.driver;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.telralio.driver.utils.ResponseCallback;
import com.telralio.driver.utils.WebserviceHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ReachingUiSetter {
    /**
     * Buttons from the last setReachingUi call. onPostExecute of sendReachingDetail passes them on
     * to the loading screen, so they stay null until setReachingUi has run at least once.
     */
    static Button bTRight;
    static Button bTLeft;

    /**
     * Starting the service here keeps location tracking on during this step, because the
     * RunningService loop buffers points while Constants.appState is reaching.
     */
    static void setReachingUi(Button bLeft, Button bRight, Context context) {
        Intent in = new Intent(context, RunningService.class);
        context.startService(in);

        bTLeft = bLeft;
        bTRight = bRight;

        // Any exception while showing the menu items is only printed, so a menu that is not ready
        // yet does not stop the buttons below from being set up.
        try {
            TrackingActivity.menu.findItem(R.id.navigate).setVisible(true);
            TrackingActivity.menu.getItem(0).setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        bLeft.setText("Cancel Order");
        bLeft.setVisibility(View.VISIBLE);
        // The left button copies the right button's layout params and adds an ABOVE rule, so
        // Cancel Order sits directly on top of reached with 5 pixel margins.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bRight.getLayoutParams());
        lp.setMargins(5, 5, 5, 5);
        lp.addRule(RelativeLayout.ABOVE, bRight.getId());
        bLeft.setLayoutParams(lp);

        bLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOrderDetails(context);

            }
        });

        bRight.setText(R.string.reached);
        bRight.setVisibility(View.VISIBLE);

        bRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = context.getString(R.string.reached);
                confirmMaterialDialog(content, context, bRight, bLeft);

            }
        });

    }

    /**
     * Shows a confirm dialog that cannot be dismissed by tapping outside. Only the positive button
     * starts sendReachingDetail; the negative button just closes the dialog.
     */
    private static void confirmMaterialDialog(String content, final Context context, Button bRight
            , Button bLeft) {
        new MaterialDialog.Builder(context).title(R.string.reached).content(content)
                .positiveText(R.string.confirm).positiveColor(TrackingActivity.context.getResources()
                .getColor(R.color.darkGreen)).negativeColor(TrackingActivity.context.getResources()
                .getColor(R.color.MoovoColor)).cancelable(false)
                .negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {

                new sendReachingDetail().execute();

            }
        }).show();

    }

    /**
     * Sends the reached details while a progress dialog is shown on TrackingActivity.context. The
     * reached field carries the server's answer from doInBackground to onPostExecute.
     */
    private static class sendReachingDetail extends AsyncTask<String, Void, Void> {
        ProgressDialog pdia;
        boolean reached;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(TrackingActivity.context);
            pdia.setMessage("Sending Details");
            pdia.show();


        }

        @Override
        protected Void doInBackground(String... param) {
            // Tries at most five times. A false reply counts as one attempt and the loop goes on,
            // while an exception ends the loop at once with reached still false.
            int i = 0;
            while (i < 5) {
                try {

                    reached = reachedDetail();
                    if (reached) {
                        break;
                    } else {
                        i = i + 1;
                    }
                } catch (Exception e) {
                    Log.d("error", "in send unloading detail TrackingFooterEnd");
                    break;
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            pdia.dismiss();

            // Only a confirmed reach moves on: the tracking service is stopped, loading is stored
            // as the state through UtilFunctions.saveState, and the buttons switch to the loading
            // screen. On any failure the reaching buttons stay as they were, so the driver can
            // confirm again.
            if (reached) {
                Intent in = new Intent(TrackingActivity.context, RunningService.class);
                TrackingActivity.context.stopService(in);
                Constants.appState = "loading";
                UtilFunctions.saveState(TrackingActivity.context);
                ClockUiSetter.setLoadingUi(bTRight, bTLeft, TrackingActivity.context);
            }

        }
    }

    private static boolean reachedDetail() {
        boolean reached;
        JSONObject jObject = new JSONObject();
        String url;
        try {
            // reachedTime is whole seconds since orderReachingTimeStart in the default
            // preferences. For example, a start of 120000 ms and a current time of 720000 ms give
            // 600. If the key is missing, the start is 0 and the value is the whole current epoch
            // time in seconds.
            Long reachingInterval = ((System.currentTimeMillis() - PreferenceManager
                    .getDefaultSharedPreferences(TrackingActivity.context)
                    .getLong("orderReachingTimeStart" , 0)) / 1000);
            Long reachingTimeStamp = System.currentTimeMillis() / 1000;
            Log.d("", "reach interval " + reachingInterval);
            Log.d("", "reach time " + reachingTimeStamp);
            jObject.put("orderId", Constants.orderId);

            jObject.put("reachedTime", reachingInterval);
            jObject.put("reachedTimeStamp", reachingTimeStamp);

        } catch (Exception e) {
            Log.d("error", "error in building reaching information");
        }
        // The JSON is URL-encoded so that it travels as the single data query parameter. If
        // encoding fails, the raw JSON is sent instead.
        String data = jObject.toString();
        try {
            data = URLEncoder.encode(data, "UTF-8");
        } catch (
                UnsupportedEncodingException e
                )

        {
            e.printStackTrace();
        }

        url = "https://driver-api.example/api/driver/reached/?data=" + data;
        Log.d("url", url);

        // If this returns null, reply.toString() throws outside any catch, and the exception is
        // caught by the retry loop in the task.
        JSONObject reply = UtilFunctions.getJSONFromUrl(url);
        Log.d("json", reply.toString());
        try {
            // True only when response.confirmation equals 1. A missing key, a wrong type or any
            // other number gives false.
            reached = reply.getJSONObject("response").getInt("confirmation") == 1;

        } catch (Exception e) {
            Log.d("error", "error in sending reaching data ");
            reached = false;
        }
        return reached;


    }

    /**
     * Posts the stored orderId to the cancel endpoint. If orderId is not in the default
     * preferences, the text null is sent in its place.
     */
    private static void cancelOrderDetails(final Context context){

        JSONObject jsonObject = new JSONObject();
        String orderId = PreferenceManager.getDefaultSharedPreferences(TrackingActivity.context)
                .getString("orderId", "null");
        String url = "https://driver-api.example/api/driver/cancel/order/";

        try {
            jsonObject.put("orderId", orderId);

        WebserviceHelper.getInstance().PostCall(context, url, jsonObject, new ResponseCallback() {
            @Override
            public void OnResponse(JSONObject response) {
                    // A null response leaves the screen unchanged. Otherwise the state is set to
                    // ask order in memory and in preferences, with commit writing it before the
                    // activity restarts. Order availability is then cleared, the server's response
                    // text is shown, and TrackingActivity is relaunched in a fresh task with FROM
                    // set to 1. If the reply has no response string, the state is already saved
                    // but no relaunch happens.
                    if (response != null){
                        try {
                            Constants.appState = "ask order";
                            SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = session.edit();
                            editor.putString("state", "ask order");
                            editor.commit();
                            Constants.orderAvailability = false;
                            Toast.makeText(context, response.getString("response"), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(context , TrackingActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            Bundle extras = new Bundle();
                            extras.putInt("FROM" , 1);
                            intent.putExtras(extras);
                            context.startActivity(intent);

                        }catch (JSONException je){
                            je.printStackTrace();
                        }
                    }

            }
        });
        } catch (JSONException je){
            je.printStackTrace();
        }
    }
}
