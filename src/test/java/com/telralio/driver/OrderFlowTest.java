/*
 * Robolectric tests that take an order through every state of the tracking screen: asking for
 * orders, the fare offer, accepting or declining, reaching, loading, running with uploaded
 * positions, waiting, unloading, the end screen, payment and rating. The helpers place the driver
 * in a state, move the scheduler clock with advance, feed positions with locate and answer
 * confirmation dialogs with confirm. Assertions read Constants.appState, the button labels, the
 * stored state preference and the order records the backend object kept. Durations sent to the
 * server come from clock advances, so the numbers asserted below follow from the advance calls
 * before them.
 */
package com.telralio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.RatingBar;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;

import backend.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest extends AppHost {

    /** Asking: polls the live API with the position and opens the fare dialog for the offer. */
    TrackingActivity offered() throws Exception {
        // The logged-in driver at 12.97, 77.59 is in asking mode. Advancing 32 s gives the asking
        // poll time to fire, and the started activity is the fare offer, which openStarted brings
        // up.
        loggedInDriver();
        locate(12.97, 77.59);
        final TrackingActivity asking = tracking(1);
        advance(32000);
        waitFor(() -> shadowOf(asking).peekNextStartedActivity() != null);
        return openStarted(asking);
    }

    @Test
    public void askingOrdersOpensTheFareDialogForTheNearestOrder() throws Exception {
        offered();
        // The first request must carry the driver's position set by locate.
        assertTrue(backend.requests.toString(), backend.requests.get(0).contains("\"lat\":12.97"));
        List<String> fare = texts(((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView());
        // The fare dialog shows the nearest order's pickup and drop addresses and its figures.
        assertTrue(fare.toString(), fare.containsAll(Arrays.asList("12 MG Road", "4 Koramangala 1st Block", "5.2", "450", "2")));
    }

    @Test
    public void withNoOpenOrderNoFareIsOfferedAndAskingGoesOn() throws Exception {
        loggedInDriver();
        for (StandInBackend.Order order : backend.orders.values()) {
            // With every order declined no offer exists, so polling must keep going without
            // starting anything.
            order.status = "declined";
        }
        locate(12.97, 77.59);
        TrackingActivity asking = tracking(1);
        advance(32000);
        waitFor(() -> backend.requests.size() == 1);
        // The real sleep lets the reply to the first request arrive, and the short advance then
        // runs any work it posted before checking that nothing was started.
        Thread.sleep(200);
        advance(100);
        assertNull(shadowOf(asking).peekNextStartedActivity());
        // Another 30 s of clock brings a second poll, so asking continues after an empty answer.
        advance(30000);
        waitFor(() -> backend.requests.size() == 2);
    }

    @Test
    public void aRoadsReplyWithoutSnappedPointsGivesNoPoints() {
        // An error reply and an empty string must both give an empty point list.
        assertTrue(RoadsApi.parseSnapToRoadsPoints("{\"error\":{\"code\":400}}").isEmpty());
        assertTrue(RoadsApi.parseSnapToRoadsPoints("").isEmpty());
    }

    @Test
    public void acceptingConfirmsTheOrderAndShowsReaching() throws Exception {
        final TrackingActivity activity = offered();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.bPositive)).performClick();
        // Accepting goes through the server, so this waits until the state has moved to
        // "reaching".
        waitFor(() -> Constants.appState.equals("reaching"));
        assertEquals("assigned", backend.orders.get("ORD1001").status);
        assertEquals("5550100111", backend.orders.get("ORD1001").driverPhone);
        assertEquals("Reached", ((Button) activity.findViewById(R.id.trackingButtonRight)).getText().toString());
        assertEquals("reaching", PreferenceManager.getDefaultSharedPreferences(activity).getString("state", null));
    }

    @Test
    public void aTakenOrderIsNotConfirmedAndAskingGoesOn() throws Exception {
        final TrackingActivity activity = offered();
        // The order is taken before the driver accepts, so the server refuses the confirmation.
        backend.orders.get("ORD1001").status = "assigned";
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.bPositive)).performClick();
        // Refusal restarts tracking; the new activity must be back in asking with the "Log out"
        // button.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        advance(100);
        assertEquals("Order not confirmed", ShadowToast.getTextOfLatestToast());
        TrackingActivity again = openStarted(activity);
        assertEquals("ask order", Constants.appState);
        assertEquals("Log out", ((Button) again.findViewById(R.id.trackingButtonLeft)).getText().toString());
    }

    /**
     * Clicks the positive button of the latest MaterialDialog, the confirmation that the tracking
     * buttons ask for.
     */
    static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    static Button right(TrackingActivity activity) {
        return (Button) activity.findViewById(R.id.trackingButtonRight);
    }

    static Button left(TrackingActivity activity) {
        return (Button) activity.findViewById(R.id.trackingButtonLeft);
    }

    @Test
    public void decliningCancelsTheOfferAndAsksAgain() throws Exception {
        final TrackingActivity activity = offered();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.bNegative)).performClick();
        confirm();
        waitFor(() -> backend.orders.get("ORD1001").status.equals("declined"));
        advance(100);
        assertEquals("ask order", Constants.appState);
        assertEquals("Log out", left(activity).getText().toString());
    }

    @Test
    public void afterADeclineTheNextOfferComesOnce() throws Exception {
        final TrackingActivity activity = offered();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.bNegative)).performClick();
        confirm();
        // Waiting for the progress dialog to close ensures the decline finished before the request
        // count is taken.
        final Dialog cancelling = ShadowDialog.getLatestDialog();
        waitFor(() -> !cancelling.isShowing());
        int sent = backend.requests.size();
        // 34 s is more than one poll interval. Exactly one more request and one offer start with
        // FROM 2 are expected; a second start would mean the offer came twice.
        advance(34000);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Thread.sleep(300);
        advance(100);
        assertEquals(backend.requests.toString(), sent + 1, backend.requests.size());
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("FROM", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void reachedSendsTheReachingTimeAndShowsLoading() throws Exception {
        final TrackingActivity activity = resumedAt("reaching");
        // In reaching, the right button reports arrival after a confirmation.
        right(activity).performClick();
        confirm();
        waitFor(() -> Constants.appState.equals("loading"));
        long reachedSeconds = Long.parseLong(String.valueOf(backend.orders.get("ORD1001").recorded.get("reachedTime")));
        // The reaching time is sent in seconds; the check accepts 600 up to but not including 620,
        // leaving slack for time passing during the test.
        assertTrue("reached after " + reachedSeconds, reachedSeconds >= 600 && reachedSeconds < 620);
        assertEquals("Start trip", right(activity).getText().toString());
    }

    @Test
    public void cancellingWhileReachingCancelsTheOrder() throws Exception {
        final TrackingActivity activity = resumedAt("reaching");
        // Cancelling while reaching needs no confirmation dialog.
        left(activity).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("cancelled", backend.orders.get("ORD1001").status);
        assertEquals("Order ORD1001 has been cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("ask order", PreferenceManager.getDefaultSharedPreferences(activity).getString("state", null));
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, again.getIntExtra("FROM", 0));
        // Tracking restarts with exactly NEW_TASK and CLEAR_TASK, so the earlier screens are gone.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, again.getFlags());
    }

    @Test
    public void startingTheTripSendsTheLoadingMinutesAndTracks() throws Exception {
        final TrackingActivity activity = resumedAt("loading");
        // 180000 ms of loading is 3 minutes, which the server receives as "3".
        advance(180000);
        right(activity).performClick();
        confirm();
        waitFor(() -> Constants.appState.equals("running"));
        assertEquals("3", backend.orders.get("ORD1001").recorded.get("loadingTime"));
        assertEquals("Wait", left(activity).getText().toString());
        assertEquals("Unloading", right(activity).getText().toString());
        // Starting the trip also starts RunningService, which records positions.
        assertTrue(startedService(RunningService.class) != null);
    }

    @Test
    public void startingTheTripWithTheServerDownStaysInLoading() throws Exception {
        final TrackingActivity activity = resumedAt("loading");
        // With the server down the state change must not happen locally either.
        backend.stop();
        right(activity).performClick();
        confirm();
        final Dialog sending = ShadowDialog.getLatestDialog();
        waitFor(() -> !sending.isShowing());
        assertEquals("loading", Constants.appState);
        assertEquals("Start trip", right(activity).getText().toString());
    }

    @Test
    public void aClockStartedAgainWhileLoadingCountsTheTimeOnce() throws Exception {
        resumedAt("loading");
        advance(60000);
        // The tracking screen is opened again after 60 s of loading. 60 s plus 120 s is 180 s, so
        // "3" shows the clock was neither restarted, which would give 2, nor counted twice.
        final TrackingActivity again = tracking(1);
        advance(120000);
        right(again).performClick();
        confirm();
        waitFor(() -> Constants.appState.equals("running"));
        assertEquals("3", backend.orders.get("ORD1001").recorded.get("loadingTime"));
    }

    @Test
    public void runningBuffersSnapsAndUploadsThePositions() throws Exception {
        resumedAt("running");
        locate(12.9700, 77.5900);
        // The first position is 12.97, 77.59 and each of the ten loops moves north by 0.001 degree
        // every 2 s. That gives 11 points ending at 12.98.
        Robolectric.buildService(RunningService.class).create();
        for (int i = 1; i <= 10; i++) {
            locate(12.9700 + i * 0.001, 77.5900);
            advance(2000);
        }
        waitFor(() -> backend.orders.get("ORD1001").track.size() > 0);
        List<double[]> track = backend.orders.get("ORD1001").track;
        assertEquals(11, track.size());
        assertEquals(12.9700, track.get(0)[0], 1e-9);
        assertEquals(12.9800, track.get(10)[0], 1e-9);
        // The positions go through snapToRoads first, and its path starts with the first point.
        assertTrue(backend.requests.toString(), backend.requests.toString().contains("roads.googleapis.com/v1/snapToRoads 12.97,77.59|"));
    }

    @Test
    public void positionsThatCouldNotBeUploadedGoUpWithTheNextOnes() throws Exception {
        resumedAt("running");
        // With the server stopped the first ten positions cannot be uploaded and must stay
        // buffered.
        backend.stop();
        locate(12.9700, 77.5900);
        Robolectric.buildService(RunningService.class).create();
        for (int i = 1; i <= 20; i++) {
            if (i == 11) {
                // The real sleep and short advance let the failed uploads finish before the
                // backend is replaced. Reassigning the backend field makes the checks below read
                // the new instance.
                Thread.sleep(1000);
                advance(100);
                backend = StandInBackend.start(Paths.get("stubs/backend/orders.json"), KIOSK_PASSWORD);
            }
            locate(12.9700 + i * 0.001, 77.5900);
            advance(2000);
        }
        waitFor(() -> backend.orders.get("ORD1001").track.size() >= 21);
        List<double[]> track = backend.orders.get("ORD1001").track;
        // The first point plus twenty updates gives 21 points, so none of the ten that failed were
        // lost.
        assertEquals(21, track.size());
        assertEquals(12.9700, track.get(0)[0], 1e-9);
    }

    @Test
    public void waitingCountsTheWaitAndResumeSendsItWithThePosition() throws Exception {
        locate(12.95, 77.60);
        final TrackingActivity activity = resumedAt("running");
        // Waiting starts at once, without a dialog or server call.
        left(activity).performClick();
        assertEquals("waiting", Constants.appState);
        assertEquals("Resume", right(activity).getText().toString());
        advance(60000);
        right(activity).performClick();
        waitFor(() -> Constants.appState.equals("running"));
        StandInBackend.Order order = backend.orders.get("ORD1001");
        // 60000 ms of waiting is sent as "60" seconds, together with the position at 12.95 where
        // the wait was taken.
        assertEquals("60", order.recorded.get("waitingTime"));
        assertEquals(12.95, ((Number) order.recorded.get("waitLatitude")).doubleValue(), 1e-9);
        assertEquals("Unloading", right(activity).getText().toString());
        // The map fragment must still be attached after returning to running.
        assertTrue(TrackingActivity.mapFragment.isAdded());
    }

    @Test
    public void endingTheTripSendsUnloadingAndShowsTheFinalFare() throws Exception {
        final TrackingActivity activity = resumedAt("running");
        // The two track points lie 0.09 degree of latitude apart, about 10.01 km on a 6371 km
        // sphere, matching the distance expected on the end screen.
        backend.orders.get("ORD1001").track.addAll(Arrays.asList(new double[]{12.97, 77.59}, new double[]{13.06, 77.59}));
        right(activity).performClick();
        confirm();
        // Entering unloading changes the state without waiting for the server.
        assertEquals("unloading", Constants.appState);
        assertEquals("End trip", right(activity).getText().toString());
        // 121 s of unloading is sent as "2" minutes, the whole minutes in 121 s.
        advance(121000);
        right(activity).performClick();
        confirm();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("2", backend.orders.get("ORD1001").recorded.get("unLoadingTime"));
        EndActivity end = openStarted(activity);
        List<String> shown = texts(end.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("ORD1001", "12 MG Road", "4 Koramangala 1st Block",
                "10.01", "866.04")));
    }

    @Test
    public void paymentAndRatingCompleteTheOrderAndAskAgain() throws Exception {
        final TrackingActivity activity = resumedAt("end");
        final EndActivity end = openStarted(activity);
        end.findViewById(R.id.bPaid).performClick();
        // The rating dialog appears only after the payment request, so this waits until the latest
        // dialog contains a ratingBar.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar) != null);
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4);
        rating.findViewById(R.id.bRateRatingDialog).performClick();
        waitFor(() -> shadowOf(end).peekNextStartedActivity() != null);
        StandInBackend.Order order = backend.orders.get("ORD1001");
        assertEquals("paid", order.recorded.get("paymentStatus"));
        // A 4-star rating is sent as "4.0", and the order is then completed by DRV7.
        assertEquals("4.0", order.recorded.get("rating"));
        assertEquals("DRV7", order.completedBy);
        assertEquals("ask order", Constants.appState);
        assertEquals(TrackingActivity.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backgroundServicesFindTheOrderAndOpenTheFareDialog() throws Exception {
        loggedInDriver();
        locate(13.03, 77.59);
        // The background asking service is started with a position near ORD1002, so that order is
        // the one offered.
        AskOrderService service = Robolectric.buildService(AskOrderService.class).create().startCommand(0, 1).get();
        advance(32000);
        waitFor(() -> shadowOf(service).peekNextStartedActivity() != null);
        assertEquals(2, shadowOf(service).getNextStartedActivity().getIntExtra("FROM", 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(service).getString("json", "").contains("ORD1002"));

        // Clearing orderAvailability and declining ORD1002 leave ORD1001 as the order that AskFare
        // must offer.
        Constants.orderAvailability = false;
        backend.orders.get("ORD1002").status = "declined";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AskFare.class);
        AskFare askFare = Robolectric.buildIntentService(AskFare.class, intent).create().get();
        // create() alone does not deliver the intent, so onHandleIntent is called directly on the
        // test thread.
        askFare.onHandleIntent(intent);
        assertEquals(2, shadowOf(askFare).getNextStartedActivity().getIntExtra("FROM", 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(askFare).getString("json", "").contains("ORD1001"));
    }

    @Test
    public void locationUpdatesRecentreTheMap() throws Exception {
        loggedInDriver();
        tracking(1);
        advance(100);
        locate(12.91, 77.61);
        advance(100);
        // The new position is kept as the last LatLng, and the map camera must be centred on it.
        assertEquals(new LatLng(12.91, 77.61), TrackingActivity.fusedLocation.lastLatLng);
        final CameraUpdate[] camera = new CameraUpdate[1];
        // The camera is read inside getMapAsync; the following advance lets the callback run
        // before camera[0] is used.
        TrackingActivity.mapFragment.getMapAsync(map -> camera[0] = map.getCamera());
        advance(100);
        assertEquals(new LatLng(12.91, 77.61), camera[0].target);
    }
}
