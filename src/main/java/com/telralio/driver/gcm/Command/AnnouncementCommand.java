/*
 * Handles announcement messages by only logging the action type and full payload at info level;
 * nothing else is done with them.
 */
package com.telralio.driver.gcm.Command;

import android.content.Context;
import android.util.Log;

import com.telralio.driver.gcm.GcmCommand;

import org.json.JSONObject;

public class AnnouncementCommand extends GcmCommand {

    private static final String TAG = "AnnouncementCommand";

    @Override
    public void execute(final Context context, String type, final JSONObject extraData) {
        Log.i(TAG, "Received GCM message: type=" + type + ", extraData=" + extraData);
    }

}
