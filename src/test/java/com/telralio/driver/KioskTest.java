/*
 * Robolectric tests for KioskService, which watches the app in front and starts LandingActivity
 * again whenever another package is on top while kiosk mode is on. inFront fakes the running task
 * list the service reads, and advance moves the scheduler clock so its periodic checks run. The
 * tests also cover the screen-off broadcast, which takes and releases a wake lock, and volume keys
 * being consumed on the landing screen. Kiosk mode is read from the default SharedPreferences key
 * "pref_kiosk_mode", so the order of writing it and advancing the clock decides whether a check
 * acts.
 */
package com.telralio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class KioskTest extends AppHost {

    /**
     * Replaces the shadowed ActivityManager task list with one task whose top activity belongs to
     * the given package. For "com.example.game" the top component is "com.example.game.Main".
     */
    void inFront(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    @Test
    public void inKioskModeTheAppComesBackTheScreenWakesAndVolumeKeysAreSwallowed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starting the application already starts KioskService; this consumes that recorded start
        // so later getNextStartedActivity checks see only what the service did.
        assertEquals(KioskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_kiosk_mode", true).commit();
        inFront("com.example.game");
        Robolectric.buildService(KioskService.class).create();
        advance(100);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), back.getComponent().getClassName());
        // The service starts the activity from a non-activity context, which Android only allows
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        advance(100);
        PowerManager.WakeLock wakeLock = AppContext.instance.getWakeLock();
        // After screen-off the wake lock has been held exactly once and is released again, so the
        // screen is woken without being kept on.
        assertEquals(1, ((ShadowPowerManager.ShadowWakeLock) Shadow.extract(wakeLock)).getTimesHeld());
        assertFalse(wakeLock.isHeld());

        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // A true result means the landing screen consumed the volume-up key instead of passing it
        // on.
        assertTrue(landing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void allowedAppsAndKioskModeOffLeaveTheFrontAppAlone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service runs while kiosk mode is still off, so the game in front is left alone
        // during the first 2.1 s.
        Robolectric.buildService(KioskService.class).create();
        inFront("com.example.game");
        advance(2100);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_kiosk_mode", true).commit();
        Constants.allowedApps.add("launcher");
        // The front package contains the allowed entry "launcher", so even with kiosk mode on the
        // check does not bring the app back.
        inFront("com.android.launcher3");
        advance(2100);
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        advance(100);
        // After a screen-off broadcast the check still works: a package that is not allowed brings
        // LandingActivity back.
        inFront("com.example.game");
        advance(2100);
        assertEquals(LandingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
