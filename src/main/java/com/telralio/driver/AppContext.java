/*
 * Keeps a static reference to the running Application, registers a screen-off broadcast receiver
 * and starts KioskService when the process starts, and builds one shared wake lock on demand.
 */
package com.telralio.driver;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

public class AppContext extends Application {
	public static AppContext instance;

	private PowerManager.WakeLock wakeLock;

	private OnScreenOffReceiver onScreenOffReceiver;

	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned in onCreate, which the platform calls before any activity, service or receiver
		// of the app runs, so those components can read instance.
		instance = this;

		registerKioskModeScreenOffReceiver();

	}


	private void registerKioskModeScreenOffReceiver() {
		final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		onScreenOffReceiver = new OnScreenOffReceiver();
		registerReceiver(onScreenOffReceiver, filter);
		startService(new Intent(this, KioskService.class));
	}
	


	public PowerManager.WakeLock getWakeLock() {
		if(wakeLock == null) {
			//lazy loading: first call, create wakeLock via PowerManager.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Built once and reused on later calls. The flags make acquiring it turn the screen
			// on. It is only created here and never acquired.
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeup");
		}
		return wakeLock;
	}


}
