package com.telralio.driver.gcm;

import android.content.Context;

import org.json.JSONObject;

/**
 * Base class supporting various implementations to handle the GCM messages.
 */
public abstract class GcmCommand {

    /** Performs GCM message processing.
     * @param context context the message is processed in
     * @param type type of the GCM message
     * @param extraData extra data
     */
    public abstract void execute(Context context, String type, JSONObject extraData);


}
