/*
 * Robolectric tests for what the tracking screen's drawer and toolbar menu start: logging out, the
 * trips, rating, share and edit-profile screens, phone calls, map navigation, and the floating
 * overlay that returns to tracking. Each test starts from a logged-in driver, opens
 * TrackingActivity through the inherited helpers and triggers a drawer or menu item. It then
 * checks the started intents, the default SharedPreferences and what the backend object recorded.
 * The two static helpers reach the drawer handler and the overlay windows without real touch
 * input.
 */
package com.telralio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class DrawerAndToolbarTest extends AppHost {

    /**
     * Passes the drawer's menu item straight to the activity's onNavigationItemSelected, so no
     * drawer has to be opened or animated. The item id must exist in the menu of R.id.nav_view, or
     * findItem returns null and the handler receives null.
     */
    static void drawer(TrackingActivity activity, int item) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(item));
    }

    /**
     * Collects the ImageView windows added through the shadowed window manager of the given
     * context. The overlay service adds its floating view there, so an empty list means the
     * overlay was removed. Views of any other type are ignored.
     */
    static List<View> overlays(Context context) {
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof ImageView) {
                views.add(view);
            }
        }
        return views;
    }

    @Test
    public void logOutClearsTheLoginAndOpensTheLoginScreen() throws Exception {
        loggedInDriver();
        TrackingActivity activity = tracking(1);
        // In the asking state opened by tracking(1), the left tracking button is the log-out
        // button.
        activity.findViewById(R.id.trackingButtonLeft).performClick();
        // Logout finishes with a started activity, so waiting for one also waits for the server
        // reply and the preference writes.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(pref.getBoolean("login", true));
        assertEquals("logged out", pref.getString("state", null));
        assertEquals(LoginSignUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The last request sent must be the logout call carrying this driver's id in its JSON
        // body.
        assertTrue(backend.requests.get(backend.requests.size() - 1).contains("logout/ {\"driverId\":\"DRV7\"}"));
    }

    @Test
    public void drawerShowsTripsRatingNameAndShares() throws Exception {
        loggedInDriver();
        // Marks ORD1002 as completed by DRV7, so the trips screen should count exactly one trip,
        // the "1" awaited below.
        backend.orders.get("ORD1002").status = "completed";
        backend.orders.get("ORD1002").completedBy = "DRV7";
        TrackingActivity activity = tracking(1);
        drawer(activity, R.id.nav_trip);
        TripDetailsActivity trips = openStarted(activity);
        waitFor(() -> texts(trips.findViewById(R.id.tripvalue_tv)).contains("1"));

        drawer(activity, R.id.nav_rating);
        DriverRatingActivity rating = openStarted(activity);
        assertEquals("[Meena]", texts(rating.findViewById(R.id.profile_name_tv)).toString());

        // Share opens a chooser rather than a single app; the actual share intent is wrapped in
        // the chooser's EXTRA_INTENT.
        drawer(activity, R.id.nav_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.driverapp.example/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void editProfileIsPrefilledAndSavesThroughTheServer() throws Exception {
        // The put on the returned driver record sets the vehicle type on the server side. The
        // matching preferences give the edit screen its stored password and vehicle type.
        loggedInDriver().put("vehicleType", "CHAMPION");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("remember_pass", "secret1").putString("vehivle_type", "CHAMPION").commit();
        TrackingActivity activity = tracking(1);
        drawer(activity, R.id.nav_editprofile);
        EditProfileActivity edit = openStarted(activity);
        assertEquals("Meena", ((EditText) edit.findViewById(R.id.name_et)).getText().toString());
        assertEquals("secret1", ((EditText) edit.findViewById(R.id.password_et)).getText().toString());
        ((EditText) edit.findViewById(R.id.locality_et)).setText("Jayanagar");
        shadowOf(edit).clickMenuItem(R.id.save_profile);
        // The save has finished once a MaterialDialog is the latest dialog; the server record and
        // the preference are checked only after that.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals("Jayanagar", backend.drivers.get("5550100111").get("locality"));
        assertEquals("CHAMPION", backend.drivers.get("5550100111").get("vehicleType"));
        assertEquals("driver@signup.example", backend.drivers.get("5550100111").get("email"));
        // The new locality is also written locally under the preference key "dirverLocality",
        // spelled as the app uses it.
        assertEquals("Jayanagar", PreferenceManager.getDefaultSharedPreferences(edit).getString("dirverLocality", null));
    }

    @Test
    public void toolbarCallsAndNavigatesWithAnOverlayThatBringsTheAppBack() throws Exception {
        loggedInDriver();
        TrackingActivity asking = tracking(1);
        // In the asking state there is no order yet, so calling the customer starts nothing, while
        // calling the company still dials.
        shadowOf(asking).clickMenuItem(R.id.call_customer);
        assertNull(shadowOf(asking).getNextStartedActivity());
        shadowOf(asking).clickMenuItem(R.id.call_company);
        assertEquals("tel:5555550100", shadowOf(asking).getNextStartedActivity().getData().toString());

        // From here the driver is on the way to an order, so the customer's number and the
        // destination are known.
        TrackingActivity activity = resumedAt("reaching");
        shadowOf(activity).clickMenuItem(R.id.call_customer);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100201", call.getData().toString());
        shadowOf(activity).clickMenuItem(R.id.navigate);
        // Navigation opens a google.navigation URI with the coordinates and mode=d, and the
        // tracking activity finishes behind it.
        assertEquals("google.navigation:q=12.9716,77.5946&mode=d", shadowOf(activity).getNextStartedActivity().getData().toString());
        assertTrue(activity.isFinishing());
        assertTrue(Constants.allowedApps.isEmpty());

        // The service start intent recorded for FloatingViewService is replayed into a fresh
        // service instance, so its overlay is created as the app would create it.
        Intent overlay = startedService(FloatingViewService.class);
        FloatingViewService service = Robolectric.buildService(FloatingViewService.class, overlay).create().get();
        // Clicking the overlay must start TrackingActivity with a FROM extra and remove the
        // overlay window, leaving the list empty.
        overlays(service).get(0).performClick();
        Intent back = shadowOf(service).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.hasExtra("FROM"));
        assertTrue(overlays(service).isEmpty());
    }
}
