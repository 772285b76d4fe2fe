/*
 * Restarts RegistrationIntentService whenever the instance ID token is refreshed, using this
 * service as the launching context.
 */
package com.telralio.driver.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.telralio.driver.RegistrationIntentService;

public class InstanceListenerService extends InstanceIDListenerService {

    private static final String TAG = "InstanceIDLService";

    @Override
    public void onTokenRefresh() {
        // Token changed: run the registration service again.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // If that service is already running, it receives this intent rather than a second
        // instance starting.
        startService(intent);
    }

}
