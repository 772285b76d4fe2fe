/*
 * Reacts to an order-cancel message by relaunching TrackingActivity in a fresh task, tagged so it
 * can tell this launch apart from a new-order one.
 */
package com.telralio.driver.gcm.Command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.telralio.driver.TrackingActivity;
import com.telralio.driver.gcm.GcmCommand;

import org.json.JSONObject;

public class CancelOrderNotify extends GcmCommand {


    @Override
    public void execute(final Context context, String type, final JSONObject extraData) {
        Log.e("cancel","cancel ");
        // The intent is built from TrackingActivity's static context, not the context passed in,
        // so that field must already hold a context.
        Intent startIntent = new Intent(TrackingActivity.context, TrackingActivity.class);
        // NEW_TASK lets an activity start from outside one; CLEAR_TASK drops the task's existing
        // activities first.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle extra = new Bundle();
        // FROM 1 marks a cancellation; NewOrder sends 2.
        extra.putInt("FROM",1);
        startIntent.putExtras(extra);
        TrackingActivity.context.startActivity(startIntent);
    }

}
