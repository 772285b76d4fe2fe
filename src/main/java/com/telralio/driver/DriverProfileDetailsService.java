package com.telralio.driver;

import android.app.IntentService;
import android.content.Intent;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DriverProfileDetailsService extends IntentService {

    public DriverProfileDetailsService() {
        super("DriverProfileDetailsService");
    }

    /**
     * Intents delivered to this service are consumed with no effect.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    }


}
