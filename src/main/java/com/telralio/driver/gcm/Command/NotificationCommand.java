/*
 * Each message builds a PendingIntent to LandingActivity with CLEAR_TOP, so an open
 * LandingActivity comes forward and the screens above it close. The notification is posted under a
 * fixed id. A missing "text" field shows empty content.
 */
package com.telralio.driver.gcm.Command;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telralio.driver.LandingActivity;
import com.telralio.driver.R;
import com.telralio.driver.gcm.GcmCommand;

import org.json.JSONObject;

/**
 * Shows the message's "text" as a notification that opens the app.
 */
public class NotificationCommand extends GcmCommand {

    @Override
    public void execute(final Context context, String type, final JSONObject extraData) {
        Intent intent = new Intent(context, LandingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.driverapp_logo)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(extraData.optString("text"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 1, so each new message replaces the one shown before instead of stacking.
        notificationManager.notify(1, builder.build());
    }

}
