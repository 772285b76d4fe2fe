/*
 * Opens LandingActivity whenever this receiver gets a broadcast; NEW_TASK is required because the
 * receiving context is not an activity.
 */
package com.telralio.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("", "Boot Complete Revieved");
		Intent myIntent = new Intent(context, LandingActivity.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(myIntent);
	}
}
