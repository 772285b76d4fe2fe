/*
 * Tests what LandingActivity does at start-up. With no network it toasts and retries every five
 * seconds, and once the network is back it opens LoginSignUpActivity. A logged-in driver is
 * forwarded to TrackingActivity with FROM = 1, and a boot broadcast starts LandingActivity. Each
 * tracking step stored by `UtilFunctions.saveState` must come back after a fresh start with its
 * order id and clock time, and the end step must come back with its final fare.
 */
package com.telralio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHost {

    @Test
    public void offlineTheLandingRetriesEveryFiveSecondsThenOpensLogin() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back later to let a retry succeed.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is how this test makes the landing screen see the device as
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        // After 5 s the toast count must be 2, one at setup and one from the first retry, and no
        // screen may have been started yet.
        advance(5000);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(landing).peekNextStartedActivity());
        shadowOf(cm).setActiveNetworkInfo(online);
        // 6 s passes the next 5 s retry, which now finds the network and opens the login screen.
        advance(6000);
        assertEquals(LoginSignUpActivity.class, openStarted(landing).getClass());
    }

    @Test
    public void aLoggedInDriverIsSentToTrackingAndBootStartsTheLanding() throws Exception {
        loggedInDriver();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        advance(1000);
        Intent intent = shadowOf(landing).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("FROM", 0));

        // `setPackage` limits the broadcast to this app's receivers. The started activity is then
        // read from the application's shadow, not from an activity.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        advance(100);
        assertEquals(LandingActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Each saved step comes back to its own screen, with the saved order and clock times. */
    @Test
    public void aRestartResumesEachStepWithItsOrderAndTimes() throws Exception {
        // Each pair is a saved step and the label the right-hand tracking button must show after
        // the restart, e.g. "waiting" must come back showing "Resume".
        String[][] steps = {{"reaching", "Reached"}, {"loading", "Start trip"}, {"running", "Unloading"},
                {"waiting", "Resume"}, {"unloading", "End trip"}};
        for (String[] step : steps) {
            resumedAt(step[0]);
            // A load time of 65000 ms is saved, then orderId and loadingTime are cleared. The
            // asserts can only pass if the values come back from the saved state rather than from
            // statics still set.
            Constants.loadingTime = 65000;
            UtilFunctions.saveState(RuntimeEnvironment.getApplication());
            Constants.orderId = null;
            Constants.loadingTime = 0;
            LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
            advance(1000);
            Activity screen = openStarted(landing);
            advance(100);
            assertEquals(step[0], step[1], ((Button) screen.findViewById(R.id.trackingButtonRight)).getText().toString());
            assertEquals("ORD1001", Constants.orderId);
            Clock.stopClocksAndTimers();
        }
        // 65000 ms is 0 h, 1 min and 5 s, shown as "0:1:5" without zero padding. This reads the
        // load clock left by the last step.
        assertEquals("0:1:5", Clock.loadTime.getText().toString());

        resumedAt("end");
        // The saved final fare is cleared after saving, so EndActivity, reached through
        // TrackingActivity, can only show 512.5 if the value was restored from saved state.
        Constants.finalFare = "512.5";
        UtilFunctions.saveState(RuntimeEnvironment.getApplication());
        Constants.finalFare = null;
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        advance(1000);
        TrackingActivity tracking = openStarted(landing);
        EndActivity end = openStarted(tracking);
        assertEquals("512.5", texts(end.findViewById(R.id.tvAmountReceived)).get(0));
        assertEquals("ORD1001", texts(end.findViewById(R.id.traveldetailid_tv)).get(0));
    }
}
