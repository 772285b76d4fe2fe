/*
 * Receives GCM push messages and turns notify messages into system notifications.
 * onMessageReceived reads a JSON string from the message entry of the data bundle and requires the
 * type, cancallable and text keys. It passes the text to sendNotification only when type is
 * notify. sendNotification builds a notification with the default sound, and tapping it opens
 * LandingActivity.
 */
package com.telralio.driver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Log.e("", "response from GCM");
        Log.e("", "From: " + from);
        Log.e("", message);
        JSONObject parsedMessage;
        try {
            parsedMessage = new JSONObject(message);

            String type = parsedMessage.getString("type");
            // A missing key throws JSONException, and a non-integer cancallable throws
            // NumberFormatException. Both are caught below and the message is dropped. The parsed
            // number is only logged.
            Integer cancellable = Integer.parseInt(parsedMessage.getString("cancallable"));
            String text = parsedMessage.getString("text");
            Log.e("", type);
            Log.e("", cancellable.toString());
            Log.e("", text);
            // Messages of any other type are logged and ignored.
            if (type.contentEquals("notify")) {


                sendNotification(text);

            }
        }
        catch(Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param messageBody GCM message received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, LandingActivity.class);
        // If LandingActivity is already in the task, CLEAR_TOP closes the activities above it
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new android.support.v7.app.NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.driverapp_logo)
                .setContentTitle("GCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
