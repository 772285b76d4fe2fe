/*
 * Runs on each broadcast it is registered for and does nothing while kiosk mode is off. When kiosk
 * mode is on, it acquires and at once releases AppContext's wake lock. It skips this while the
 * lock is already held, so someone else's hold is never released here.
 */
package com.telralio.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;

/**
 * In kiosk mode, wakes the screen again as soon as it goes off.
 */
public class OnScreenOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SharedPrefUtil.PREF_KIOSK_MODE, false)) {
            PowerManager.WakeLock wakeLock = AppContext.instance.getWakeLock();
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                wakeLock.release();
            }
        }
    }
}
