package com.telralio.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.StandInBackend;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the tests and the launcher: a fresh stand-in backend for each test, the
 * main looper driven until the app's background work has answered, and started activities
 * opened as Android would open them.
 */
public abstract class AppHost {
    static final String KIOSK_PASSWORD = "kiosk-pass";

    protected StandInBackend backend;

    @Before
    public void startBackend() throws Exception {
        // A new backend for each test, so drivers and orders added by one test don't reach the
        // next.
        backend = StandInBackend.start(Paths.get("stubs/backend/orders.json"), KIOSK_PASSWORD);
        // Constants is static and outlives each test, so these fields are reset here.
        Constants.appState = "logged out";
        Constants.orderAvailability = false;
        Constants.loadingTime = Constants.waitingTime = Constants.unloadingTime = 0;
        // Cleared so no test inherits allowed apps from an earlier one.
        Constants.allowedApps.clear();
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so location requests and UtilFunctions.call don't meet a
        // SecurityException.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        // Lets FloatingViewService add its overlay.
        ShadowSettings.setCanDrawOverlays(true);
        // Registers the raw sound with the shadow media player, 100 ms long with no preparation
        // delay, so playing it works.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
                + "/" + R.raw.paani), new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** The device is at the given place, as its location provider says. */
    static void locate(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Both timestamps are set so the fix is complete and current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Delivered to every registered listener, FusedLocation included.
        shadowOf(lm).simulateLocation(location);
    }

    /** A driver who signed up and is logged in, as the sign-up screen leaves one. */
    Map<String, Object> loggedInDriver() {
        Map<String, Object> driver = new HashMap<>();
        driver.put("driverId", "DRV7");
        driver.put("name", "Meena");
        driver.put("phone", "5550100111");
        driver.put("password", "secret1");
        driver.put("email", "driver@signup.example");
        // Keyed by phone number.
        backend.drivers.put("5550100111", driver);
        // The session is written straight into preferences, with state "ask order" as after a
        // login.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("driverId", "DRV7").putString("driverName", "Meena").putString("driverEmail", "driver@signup.example")
                .putString("driverPhoneNo", "5550100111").putBoolean("login", true)
                .putString("state", "ask order").commit();
        Constants.appState = "ask order";
        return driver;
    }

    /** The driver holds the stand-in's order in the given step, saved as the app saves it. */
    TrackingActivity resumedAt(String state) {
        loggedInDriver();
        StandInBackend.Order order = backend.orders.get("ORD1001");
        // Assigns the backend's order to this driver, matching the Constants set below.
        order.status = "assigned";
        order.driverPhone = "5550100111";
        Map<String, Object> d = order.data;
        Constants.orderId = "ORD1001";
        Constants.orderPhoneNumber = (String) d.get("contact");
        Constants.orderFromAddress = (String) d.get("pickUp");
        Constants.orderToAddress = (String) d.get("dropOff");
        // String.valueOf turns the backend's numbers into the strings Constants holds.
        Constants.orderStartLatitude = String.valueOf(d.get("startLatitude"));
        Constants.orderStartLongitude = String.valueOf(d.get("startLongitude"));
        Constants.orderEndLatitude = String.valueOf(d.get("endLatitude"));
        Constants.orderEndLongitude = String.valueOf(d.get("endLongitude"));
        Constants.orderEstimatedFare = String.valueOf(d.get("estimatedFare"));
        Constants.orderEstimatedDistance = String.valueOf(d.get("estimatedDistance"));
        Constants.appState = state;
        // Reaching started 600000 ms (10 minutes) ago.
        Constants.reachingTimeStart = System.currentTimeMillis() - 600000;
        // Saved so TrackingActivity resumes from preferences, as after a restart.
        UtilFunctions.saveState(RuntimeEnvironment.getApplication());
        // FROM 1, as after login.
        return tracking(1);
    }

    /** TrackingActivity as the app opens it, with the FROM extra. */
    static TrackingActivity tracking(int from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackingActivity.class).putExtra("FROM", from);
        // setup() runs create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(TrackingActivity.class, intent).setup().get();
    }

    @After
    public void stopBackend() {
        // Static flag reset so a timer started in one test doesn't run on into the next.
        Constants.clocksAndTimer = false;
        backend.stop();
    }

    /** Runs the main looper until the condition holds (background tasks answer on it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 15 s of real time, since background tasks run on real threads.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // Runs posted main-looper work, where AsyncTask results are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to finish.
            Thread.sleep(10);
        }
    }

    static void advance(long millis) {
        // Moves the paused main looper's clock forward and runs what falls due, e.g.
        // KioskService's 2 s check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the activity the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openStarted(Activity from) throws Exception {
        // Consumes the intent, so each call returns the next started activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("no activity started by " + from.getClass().getSimpleName());
        }
        // Builds the activity named in the intent, with that intent.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next start of the given service among those the app asked for. */
    static Intent startedService(Class<?> service) {
        Intent intent;
        do {
            // Consumes starts of other services along the way. Returns null when none match.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** The texts a person sees on the activity's screen, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Views that are GONE or INVISIBLE are left out, with all their children.
        if (view.getVisibility() == View.VISIBLE) {
            // Empty texts are skipped. Buttons count too, as they are TextViews.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out;
    }
}
