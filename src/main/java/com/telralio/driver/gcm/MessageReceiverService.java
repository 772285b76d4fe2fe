/*
 * Receives push messages, reads the JSON string under the "message" key, and dispatches it to a
 * handler chosen by its action field. Handlers live in a fixed map built once when the class loads
 * and shared by every message; each handler gets this service as context, the action as sent, and
 * the whole parsed object. Any failure while parsing or dispatching is printed and the message is
 * dropped.
 */
package com.telralio.driver.gcm;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.telralio.driver.gcm.Command.AnnouncementCommand;
import com.telralio.driver.gcm.Command.CancelOrderNotify;
import com.telralio.driver.gcm.Command.NewOrder;
import com.telralio.driver.gcm.Command.NotificationCommand;
import com.telralio.driver.gcm.Command.SyncCommand;
import com.telralio.driver.gcm.Command.SyncUserCommand;
import com.telralio.driver.gcm.Command.TestCommand;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MessageReceiverService extends GcmListenerService {
    private static final String TAG = "GCMMsgRecService";

    private static final Map<String, GcmCommand> MESSAGE_RECEIVERS;

    // Maps the lower-cased message action to its handler.
    static {
        final Map<String, GcmCommand> receivers = new HashMap<>();
        receivers.put("test", new TestCommand());
        receivers.put("announcement", new AnnouncementCommand());
        receivers.put("sync_schedule", new SyncCommand());
        receivers.put("sync_user", new SyncUserCommand());
        receivers.put("notification", new NotificationCommand());
        receivers.put("neworder", new NewOrder());
        receivers.put("cancelordernotify", new CancelOrderNotify());
        // Wrapping makes the map read-only, so no code can add or swap handlers after loading.
        MESSAGE_RECEIVERS = Collections.unmodifiableMap(receivers);
    }

    public MessageReceiverService() {
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */

    @Override
    public void onMessageReceived(String from, Bundle data) {

        Log.e(TAG,"response from GCM \n From: " + from);
        try{
            JSONObject receivedData = new JSONObject(data.getString("message"));
            String action = receivedData.getString("action");
            Log.e("action","recd mesg action is "+action);
            // Keys are all lower-case, so an action of "NewOrder" still reaches the NewOrder
            // handler; an action with no key gives null, and the call below then throws into the
            // catch.
            GcmCommand command = MESSAGE_RECEIVERS.get(action.toLowerCase());
            command.execute(MessageReceiverService.this, action, receivedData);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
