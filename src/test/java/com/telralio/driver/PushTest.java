/*
 * Tests push-message handling under Robolectric. `push` builds a service with an intent whose
 * "message" extra is a JSON string and runs its start command; `notifications` and `text` read
 * back what was posted through the shadow NotificationManager. The tests send
 * MessageReceiverService actions (new order, cancel, notification, log-only) and bad payloads,
 * then check what the app saved, showed, started or logged. Further tests cover
 * MyGcmListenerService notifications by type, and a token refresh that must end with the token
 * stored for the driver.
 */
package com.telralio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.telralio.driver.gcm.InstanceListenerService;
import com.telralio.driver.gcm.MessageReceiverService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppHost {

    /**
     * Each call builds a new service through `Robolectric.buildService`, so no state carries over
     * between pushes inside the service object. `startCommand(0, 1)` passes flags 0 and start id
     * 1, and "from" is a fixed sender value.
     */
    static <T extends Service> T push(Class<T> service, String message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), service)
                .putExtra("from", "12345").putExtra("message", message);
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns every notification posted through the application's NotificationManager during
        // this test.
        return shadowOf(nm).getAllNotifications();
    }

    static String text(Notification n) {
        // A notification with no EXTRA_TEXT makes this throw a NullPointerException from
        // `toString` instead of returning null.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void pushCommandsOpenOrdersCancelNotifyAndLog() throws Exception {
        loggedInDriver();
        TrackingActivity activity = tracking(1);
        // The order is a one-element JSON array. `JSONObject.quote` turns it into a string value
        // of "text", so the receiver gets text holding JSON rather than an embedded array.
        String order = "[{\"orderId\":\"ORD2001\",\"name\":\"Lata\",\"email\":\"l@customer.example\",\"dateTime\":\"now\","
                + "\"extra\":\"1\",\"estimatedFare\":300,\"estimatedDistance\":4,\"startLatitude\":12.9,\"startLongitude\":77.6,"
                + "\"endLatitude\":12.8,\"endLongitude\":77.7,\"contact\":\"5550100301\",\"pickUp\":\"1 Park St\",\"dropOff\":\"9 Lake Rd\"}]";
        push(MessageReceiverService.class, "{\"action\":\"NewOrder\",\"text\":" + org.json.JSONObject.quote(order) + "}");
        // The "json" entry in default preferences must hold the order id, showing that the
        // NewOrder payload was stored.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("json", "").contains("ORD2001"));
        TrackingActivity offered = openStarted(activity);
        // The latest dialog's custom view must show the pickup address "1 Park St", so the offered
        // order reached the screen.
        assertTrue(texts(((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView()).contains("1 Park St"));

        push(MessageReceiverService.class, "{\"action\":\"cancelordernotify\"}");
        // cancelordernotify must make the offer screen start an activity with FROM = 1. A missing
        // extra reads as the default 0 and fails.
        assertEquals(1, shadowOf(offered).getNextStartedActivity().getIntExtra("FROM", 0));

        push(MessageReceiverService.class, "{\"action\":\"notification\",\"text\":\"Office closed on Sunday\"}");
        assertEquals("Office closed on Sunday", text(notifications().get(0)));

        // These four actions are checked only through the log. The last log line must start with
        // "Received GCM message: type=" plus the action, and the action name serves as the
        // assertion message.
        for (String action : new String[]{"test", "announcement", "sync_schedule", "sync_user"}) {
            push(MessageReceiverService.class, "{\"action\":\"" + action + "\"}");
            List<ShadowLog.LogItem> log = ShadowLog.getLogs();
            assertTrue(action, log.get(log.size() - 1).msg.startsWith("Received GCM message: type=" + action));
        }
    }

    @Test
    public void unknownActionsAndBadJsonAreDropped() throws Exception {
        loggedInDriver();
        TrackingActivity activity = tracking(1);
        // Three bad inputs in turn: an unrecognised action, a body that is not JSON, and JSON with
        // no action. None of them may start a screen or post a notification.
        push(MessageReceiverService.class, "{\"action\":\"reboot\"}");
        push(MessageReceiverService.class, "{not json");
        push(MessageReceiverService.class, "{\"text\":\"no action\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void onlyNotifyPushesShowANotification() throws Exception {
        // Both payloads carry the same cancallable and text fields and differ only in type. So
        // promo posting nothing and notify posting "Report at 9" pins the notification on the type
        // value.
        push(MyGcmListenerService.class, "{\"type\":\"promo\",\"cancallable\":\"1\",\"text\":\"Half price\"}");
        assertTrue(notifications().isEmpty());
        push(MyGcmListenerService.class, "{\"type\":\"notify\",\"cancallable\":\"1\",\"text\":\"Report at 9\"}");
        assertEquals("Report at 9", text(notifications().get(0)));
    }

    @Test
    public void aTokenRefreshRegistersTheTokenForTheDriver() throws Exception {
        loggedInDriver();
        Robolectric.buildService(InstanceListenerService.class).create().startCommand(0, 1).get();
        // The refresh is expected to have queued a start of RegistrationIntentService, and that
        // intent is then run directly.
        Intent registration = startedService(RegistrationIntentService.class);
        RegistrationIntentService service = Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().get();
        // Robolectric's intent-service controller only calls `onCreate` on `create()`, so
        // `onHandleIntent` is called by hand. It runs on the test thread, so its results can be
        // checked right after.
        service.onHandleIntent(registration);
        // Only the length of the token saved for DRV7 is checked (36 characters), not its value.
        // The "tokensent" preference must also be true.
        assertEquals(36, backend.tokens.get("DRV7").length());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(service).getBoolean("tokensent", false));
    }
}
