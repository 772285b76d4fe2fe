/*
 * A single runnable drives the loop: onCreate posts it once, and every run reposts itself after
 * INTERVAL whether kiosk mode is on or off. Because of this, switching the preference takes effect
 * at the next tick without restarting the service. Each run asks frontPackage for the top task's
 * package and starts LandingActivity in a new task when isAllowed rejects that package. onDestroy
 * removes the pending runnable, which ends the loop.
 */
package com.telralio.driver;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

/**
 * While kiosk mode is on, checks every 2 s which app is in front and brings this app back unless
 * that app is allowed (Constants.allowedApps).
 */
public class KioskService extends Service {

    /**
     * Poll period in milliseconds.
     */
    private static final long INTERVAL = 2000;

    private Handler handler;
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (PreferenceManager.getDefaultSharedPreferences(KioskService.this)
                    .getBoolean(SharedPrefUtil.PREF_KIOSK_MODE, false)) {
                String front = frontPackage();
                // Skips a null result (no task info) and this app's own package, so only foreign
                // apps trigger a relaunch.
                if (front != null && !front.equals(getPackageName()) && !isAllowed(front)) {
                    Log.d("kiosk", front + " in front, bringing the app back");
                    Intent intent = new Intent(KioskService.this, LandingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
            // Reposted outside the kiosk check, so polling continues while kiosk mode is off.
            handler.postDelayed(this, INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Handler() binds to the looper of the thread running onCreate, which for a service is the
        // main thread.
        handler = new Handler();
        handler.post(check);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String frontPackage() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return null;
        }
        return tasks.get(0).topActivity.getPackageName();
    }

    private static boolean isAllowed(String packageName) {
        for (String allowed : Constants.allowedApps) {
            // Substring match: an entry such as "maps" allows every package name containing it. An
            // empty list allows no other app.
            if (packageName.contains(allowed)) {
                return true;
            }
        }
        return false;
    }
}
