/*
 * Sets up the running step of an order. It starts RunningService, puts the map fragment into the
 * tracking frame if it is not added yet, and turns the two buttons into wait and unloading. Wait
 * saves the waiting state and hands the buttons to ClockUiSetter.setWaitUi. Unloading asks for
 * confirmation first, then stops the service, saves the unloading state and calls
 * ClockUiSetter.setUnloadingUi.
 */
package com.telralio.driver;

import android.app.FragmentTransaction;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;

public class RunningUiSetter {
    public static void SetRunningUi(final Button bRight, final Button bLeft, final Context context) {
        Intent in = new Intent(context, RunningService.class);
        // Starting an already running service only calls onStartCommand again, so the location
        // loop created in onCreate is not duplicated.
        context.startService(in);

        FragmentTransaction transaction = TrackingActivity.fragmentManager.beginTransaction();
        // replace swaps out whatever is in trackingFrame. A failed commit, for example one made
        // after the activity saved its state, is only printed.
        if (!TrackingActivity.mapFragment.isAdded()) {
            Log.e("", "map fragment added already  in running ui setter");
            try{
                transaction.replace(R.id.trackingFrame, TrackingActivity.mapFragment, "map");
                transaction.commit();
            } catch (Exception e ){
                e.printStackTrace();
            }
        }
        bRight.setVisibility(View.VISIBLE);
        bLeft.setVisibility(View.VISIBLE);
        bLeft.setText(R.string.wait);
        bRight.setText(R.string.unloading);
        bLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is left running here because its loop keeps sampling in the waiting
                // state.
                Constants.appState = "waiting";
                UtilFunctions.saveState(TrackingActivity.context);
                ClockUiSetter.setWaitUi(bLeft, bRight, context);

            }
        });

        bRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(context).title(R.string.please_confirm).content(R.string.start_unloading)
                        .positiveText(R.string.confirm).cancelable(false).positiveColor(TrackingActivity.context
                        .getResources().getColor(R.color.darkGreen)).negativeColor(TrackingActivity.context
                        .getResources().getColor(R.color.MoovoColor)).negativeText(R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // The service is stopped because unloading is not one of the
                                // states its loop tracks, and its onDestroy also stops the
                                // location updates.
                                Intent in = new Intent(context, RunningService.class);
                                context.stopService(in);
                                Constants.appState = "unloading";
                                UtilFunctions.saveState(context);
                                ClockUiSetter.setUnloadingUi(bLeft, bRight, context);
                            }
                        }).show();

            }
        });


        bRight.setBackgroundColor(context.getResources().getColor(R.color.darkGreen));
        // The left (wait) button sits at the bottom and the right (unloading) button sits above it.
        RelativeLayout.LayoutParams params_left_button = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // New params are built instead of copied, so no rule left on bLeft by an earlier screen,
        // such as the ABOVE rule from ReachingUiSetter, carries over.
        params_left_button.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        params_left_button.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        params_left_button.setMargins(5, 5, 5, 5);
        bLeft.setLayoutParams(params_left_button);
        RelativeLayout.LayoutParams params_right_button = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The ABOVE rule points at bLeft's id, so the stacking only works when bLeft has an id of
        // its own.
        params_right_button.addRule(RelativeLayout.ABOVE, bLeft.getId());
        params_right_button.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        params_right_button.setMargins(5, 5, 5, 5);
        bRight.setLayoutParams(params_right_button);



    }
}
