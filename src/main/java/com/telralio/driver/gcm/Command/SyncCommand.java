package com.telralio.driver.gcm.Command;

import android.content.Context;
import android.util.Log;

import com.telralio.driver.gcm.GcmCommand;

import org.json.JSONObject;

/**
 * The app holds no schedule or user data to sync: logs the action and payload at info level.
 */
public class SyncCommand extends GcmCommand {

    private static final String TAG = "SyncCommand";

    @Override
    public void execute(final Context context, String type, final JSONObject extraData) {
        // Nothing but this log line happens. context is unused, and type and extraData are only
        // printed.
        Log.i(TAG, "Received GCM message: type=" + type + ", extraData=" + extraData);
    }

}
