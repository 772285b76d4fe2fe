/*
 * Drives the clock screen of a trip through its loading, unloading and waiting phases. Each set*Ui
 * method makes sure the clock fragment fills the tracking frame, hides the left button, relabels
 * and rewires the right button, and stops then restarts the Clock timers. Pressing the right
 * button (after a confirm dialog for loading and unloading) stops the timers and starts an
 * AsyncTask. That task reports the elapsed time through loadingDetail, waitingDetail or
 * unLoadingDetail, retrying up to five times behind a non-cancelable progress dialog. The set*Ui
 * methods store their buttons and context in static fields that the tasks read in onPostExecute,
 * so a set*Ui call must come before its task finishes.
 */
package com.telralio.driver;

import android.app.FragmentTransaction;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ClockUiSetter {

    /**
     * Buttons captured by the most recent set*Ui call. sendLoadingTime and sendWaitingDetail pass
     * them to RunningUiSetter on success, so they only hold the right views after one of those
     * calls.
     */
    private static Button bTLeft,bTRight;
    /**
     * Context captured with the buttons. sendWaitingDetail hands it to the running UI, while
     * sendLoadingTime uses TrackingActivity.context instead.
     */
    private static Context hContext;

    /**
     * The parameter order here is right then left, the reverse of setUnloadingUi and setWaitUi.
     * Nothing happens, not even storing the buttons, unless Constants.appState equals "loading".
     */
    public static void setLoadingUi(Button bRight, Button bLeft, Context context) {
        if(Constants.appState.equals("loading") ) {

            bTLeft = bLeft;
            bTRight = bRight;
            hContext = context;
            bTLeft.setVisibility(View.GONE);

            // The transaction is begun here but only committed after the button is wired. Unlike
            // the other two setters, the replace runs whether or not the clock fragment is already
            // added.
            FragmentTransaction loadClock = TrackingActivity.fragmentManager.beginTransaction();

            TrackingActivity.trackingFrame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            bRight.setText(R.string.start_trip);
            bRight.setTextColor(context.getResources().getColor(R.color.white));
            bRight.setBackgroundColor(context.getResources().getColor(R.color.darkGrey));

            bRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only the positive button has an action, and cancelable(false) keeps a back
                    // press or outside tap from closing the dialog.
                    new MaterialDialog.Builder(context)
                            .title(R.string.reached)
                            .content("Sure ?")
                            .positiveText(R.string.confirm)
                            .positiveColor(TrackingActivity.context.getResources().getColor(R.color.darkGreen))
                            .negativeColor(TrackingActivity.context.getResources().getColor(R.color.MoovoColor))
                            .cancelable(false)
                            .negativeText(R.string.cancel)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {

                                    // Integer division by 60000 drops the remainder, so a
                                    // loadingTime of 185000 is sent as "3" and anything under
                                    // 60000 as "0". The task runs in the background, so the stop
                                    // call below runs before the report completes.
                                    new sendLoadingTime().execute(""+ Constants.loadingTime /60000 );
                                    Clock.stopClocksAndTimers();
                                }
                            })
                            .show();
                }
            });

            loadClock.replace(R.id.trackingFrame, TrackingActivity.clockFragment);
            loadClock.commit();

            // Stop comes before start on each of the three setups, so the timers are restarted
            // every time a phase screen is shown.
            Clock.stopClocksAndTimers();
            Clock.clocksAndTimers();

        }
    }

    /**
     * Switches the right button to ending the trip. Unlike setLoadingUi, it does not check
     * appState and always stores the buttons and context.
     */
    public static void setUnloadingUi(Button bLeft, Button bRight, Context context){

        hContext = context;
        bTRight = bRight;
        bTLeft = bLeft;



        FragmentTransaction transaction = TrackingActivity.fragmentManager.beginTransaction();

        // The clock fragment is swapped in only when not already attached. An exception from
        // replace or commit (for example FragmentTransaction's IllegalStateException after state
        // is saved) is printed, and the button setup still goes ahead.
        if (!TrackingActivity.clockFragment.isAdded()){
            Log.e("", "map fragment added already  in running ui setter");
            try {
                transaction.replace(R.id.trackingFrame, TrackingActivity.clockFragment);
                transaction.commit();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        bLeft.setVisibility(View.GONE);

        // Full width, wrapped height, pinned to the bottom of the parent RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,1);

        bRight.setText(R.string.end_trip);
        bRight.setLayoutParams(layoutParams);


        bRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new MaterialDialog.Builder(context)
                        .title(R.string.please_confirm)
                        .content(R.string.sure_end_trip)
                        .positiveText(R.string.confirm)
                        .cancelable(false)
                        .positiveColor(TrackingActivity.context.getResources().getColor(R.color.darkGreen))
                        .negativeColor(TrackingActivity.context.getResources().getColor(R.color.MoovoColor))
                        .negativeText(R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {

                                // Same truncation as the loading report: 125000 becomes "2". Here
                                // the timers are stopped before the task starts, the opposite
                                // order to the loading handler.
                                String unLoad = ""+Constants.unloadingTime/60000;

                                Log.d("", "Unloading Time Being Sent is "+unLoad);

                                Clock.stopClocksAndTimers();

                                // On success the task calls EndDetailService.getEndDetails(). On
                                // failure the screen stays as it is, so End Trip can be pressed
                                // again.
                                new sendUnLoadingDetail().execute(unLoad);



                            }
                        })
                        .show();
            }
        });


        Clock.stopClocksAndTimers();
        Clock.clocksAndTimers();

    }


    /**
     * No appState check and no confirm dialog: tapping the right button reports the waiting time
     * straight away.
     */
    public static void setWaitUi(Button bLeft , Button bRight, Context context) {

        hContext = context;
        bTLeft = bLeft;
        bTRight = bRight;

        FragmentTransaction transaction = TrackingActivity.fragmentManager.beginTransaction();

        if (!TrackingActivity.clockFragment.isAdded()){
            Log.e("", "map fragment added already  in running ui setter");
            try {
                transaction.replace(R.id.trackingFrame, TrackingActivity.clockFragment);
                transaction.commit();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        Clock.stopClocksAndTimers();
        Clock.clocksAndTimers();


        bLeft.setVisibility(View.GONE);
        bRight.setText(R.string.resume);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,1);
        // setMargins takes pixels, so this is a 5px gap on every side.
        layoutParams.setMargins(5,5,5,5);

        bRight.setLayoutParams(layoutParams);

        bRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Waiting time is divided by 1000 rather than 60000 before sending, so 90500 is
                // reported as "90".
                Clock.stopClocksAndTimers();

                //sending waiting detail to the server

                new sendWaitingDetail().execute(""+Constants.waitingTime/1000);


            }
        });
    }
    private static void confirmMaterialDialog(String str ,Context context , Button bRight , Button bLeft){

        new MaterialDialog.Builder(context)
                .title(R.string.start_trip)
                .content(str)
                .positiveText(R.string.confirm)
                .cancelable(false)
                .positiveColor(TrackingActivity.context.getResources().getColor(R.color.darkGreen))
                .negativeColor(TrackingActivity.context.getResources().getColor(R.color.MoovoColor))
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        new sendLoadingTime().execute(""+Constants.loadingTime/60000);
                        Clock.stopClocksAndTimers();
                    }
                })
                .show();
    }

    /**
     * Reports the loading time while a progress dialog blocks the screen. On success it sets
     * appState to "running", saves state and shows the running UI with the buttons stored by
     * setLoadingUi.
     */
    private static class sendLoadingTime extends AsyncTask<String , Void ,Void >{

        ProgressDialog pdia;
        /**
         * Starts false and serves both as the loop exit and as the success flag read in
         * onPostExecute.
         */
        boolean sent = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(TrackingActivity.context);
            pdia.setCancelable(false);
            pdia.setMessage("Sending Details");
            pdia.show();
        }

        @Override
        protected Void doInBackground(String... params) {

            //if loadingDetail fails to send loading details to server then it will retry to send
            //it, up to five times; on failure the loading screen stays for another try
            try {
                String time = params[0];
                // Stops at the first true result or after five tries. loadingDetail catches its
                // own request errors and returns false, so the outer catch ends the tries early
                // only for an exception thrown outside it.
                for (int i = 0; i < 5 && !sent; i++) {
                    Log.d("", "sending loading detail try ");
                    sent = loadingDetail(Constants.orderId, time);
                }
            }catch (Exception e){
                Log.d("error","do in background send Loading time") ;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            pdia.dismiss();
            // On failure the dialog is only dismissed, which leaves appState and the right button
            // unchanged for another attempt.
            if (sent) {
                Constants.appState = "running";
                UtilFunctions.saveState(TrackingActivity.context);
                RunningUiSetter.SetRunningUi(bTRight, bTLeft,TrackingActivity.context);

            }

        }
    }


    /**
     * Returns true only when the reply's response.confirmation equals 1. A failed request, a null
     * result, a missing key or a non-integer value all end in the catch and give false.
     */
    public static boolean loadingDetail(String id, String time){
        JSONObject jObject = new JSONObject();

        try {
            jObject.put("orderId", id);
            jObject.put("loadingTime", time);
        }catch (Exception e){
            Log.d("error","in loadingDetail method");
        }
        // The JSON travels as one URL-encoded query parameter: for example
        // {"orderId":"42","loadingTime":"3"} becomes
        // data=%7B%22orderId%22%3A%2242%22%2C%22loadingTime%22%3A%223%22%7D.
        String url = jObject.toString();

        try {
            // Every Java platform must support UTF-8, so this catch is not expected to run. If it
            // did, the raw JSON would be appended without encoding.
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d("error","in loadingDetail TrackingFooterReached");
        }

        url = "https://api.driver.example/api/driver/loading/?data=" + url;


        boolean confirmation = false;
        Log.d("url",url);
        JSONObject result;
        try {
            result = UtilFunctions.getJSONFromUrl(url);
            JSONObject response = result.getJSONObject("response");
            confirmation = response.getInt("confirmation") == 1;
        } catch (Exception e) {
            Log.d("error","in lodingdetail TrackingFooterReached");
        }
        return confirmation;
    }

    /**
     * Reports the waiting time with the driver's last known position. On success it sets appState
     * to "running" and shows the running UI using the stored buttons and hContext.
     */
    private static class sendWaitingDetail extends AsyncTask<String , Void , Void>{

        //sending WaitingDetails to the Server, retries up to five times
        //if it fails
        ProgressDialog pdia;
        boolean sent;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(TrackingActivity.context);
            pdia.setCancelable(false);
            pdia.setMessage("Confirming");
            pdia.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            String time = params[0];

            // Ends at the first success, after five false results, or at the first exception,
            // because the catch breaks out of the loop.
            for (int i=0; i<5; i++) {
                try {
                    // TrackingActivity.fusedLocation.lastLatLng is read again on each attempt, so
                    // a retry sends the newest known position.
                    sent = waitingDetail(Constants.orderId, time, TrackingActivity.fusedLocation.lastLatLng);
                    if (sent) break;
                } catch (Exception e) {
                    Log.d("error", "in sending waiting detail TrackingFooterResume");
                    break;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            pdia.dismiss();
            if(sent){
                Constants.appState = "running";
                RunningUiSetter.SetRunningUi(bTRight, bTLeft, hContext);
            }
        }
    }

    /**
     * Same request and confirmation rule as loadingDetail, with the waiting time and the position
     * coordinates added.
     */
    public static boolean waitingDetail(String id , String time , final LatLng loc){
        JSONObject jObject = new JSONObject();

        try {
            jObject.put("orderId",id);
            jObject.put("waitingTime",time);
            // If loc is null, the NullPointerException is caught below and the request goes out
            // with orderId and waitingTime only.
            jObject.put("waitLatitude", loc.latitude);
            jObject.put("waitLongitude", loc.longitude);
        }catch (Exception e){
            e.printStackTrace();
        }

        String url = jObject.toString();

        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d("error","in waitingDetail TrackingFooterResume");
        }

        url = "https://api.driver.example/api/driver/waiting/?data="+url;


        boolean confirmation = false;
        Log.d("url",url);
        JSONObject result;
        try {
            result = UtilFunctions.getJSONFromUrl(url);
            JSONObject response = result.getJSONObject("response");
            confirmation = response.getInt("confirmation") == 1;
        } catch (Exception e) {
            Log.d("error","in waitingDetail TrackingFooterResume");
        }
        return confirmation;
    }



    /**
     * Reports the unloading time. On success it leaves appState alone and hands off to
     * EndDetailService.getEndDetails().
     */
    private static class sendUnLoadingDetail extends AsyncTask<String , Void , Void >{

        //sending UnLoadingDetail to the Server, retries up to five times
        ProgressDialog pdia;
        boolean sent;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(TrackingActivity.context);
            pdia.setCancelable(false);
            pdia.setMessage("Confirming");
            pdia.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            String time = params[0];
            try {
                // Stops at the first true result or after five tries. An exception thrown from
                // unLoadingDetail reaches the outer catch and ends the remaining tries.
                for (int i = 0; i < 5 && !sent; i++) {
                    sent = unLoadingDetail(Constants.orderId, time);
                }
            }catch (Exception e){
                Log.d("error","in send unloading detail TrackingFooterEnd");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            pdia.dismiss();
            if (sent) {
                EndDetailService.getEndDetails();
            }
        }
    }

    /**
     * Returns true only when response.confirmation equals 1. Parsing errors in the reply are
     * caught and give false.
     */
    private static boolean unLoadingDetail(String id, String time){
        JSONObject jObject = new JSONObject();

        try {
            jObject.put("orderId",id);
            jObject.put("unLoadingTime",time);
        }catch (Exception e){
            Log.d("error","error in TrackingFooterEnd") ;
        }

        String url = jObject.toString();

        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        url = "https://api.driver.example/api/driver/unloading/?data=" + url;

        boolean confirmation = false;
        Log.d("url",url);

        // Unlike loadingDetail, the fetch and the log line sit outside any try. An exception here,
        // including the NullPointerException from a null result in the log call, leaves this
        // method and ends the retry loop in sendUnLoadingDetail.
        JSONObject result = UtilFunctions.getJSONFromUrl(url);

        Log.d("json",result.toString());
        try {
            JSONObject response = result.getJSONObject("response");
            confirmation = response.getInt("confirmation") == 1;
        } catch (Exception e) {
            Log.d("error","error in TrackingFooterEnd") ;
        }
        return confirmation;
    }






}
