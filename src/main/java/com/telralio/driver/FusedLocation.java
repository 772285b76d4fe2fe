/*
 * Builds with only a context to just track the position, or with an activity to also push each
 * update to TrackingActivity.updateMap. The constructor first sets lastLatLng from the first
 * enabled provider that has a cached fix. It then registers for updates from every enabled
 * provider, and those updates arrive on the main looper. lastLatLng stays null until some fix
 * exists. stopLocationUpdates unregisters every provider at once.
 */
package com.telralio.driver;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

/**
 * Keeps the driver's latest position in lastLatLng: the last known fix at once, then each update
 * from the framework's location providers. Made with an activity, it also recentres the tracking
 * map on every update.
 */
public class FusedLocation implements LocationListener {

    /**
     * Minimum time between updates in milliseconds; the distance threshold passed with it is 0
     * metres, so any movement counts.
     */
    private static final long UPDATE_INTERVAL = 2000;

    public LatLng lastLatLng;
    private final LocationManager locationManager;
    private final Activity activity;

    public FusedLocation(Context context) {
        this(context, null);
    }

    public FusedLocation(Context context, Activity activity) {
        this.activity = activity;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // getProviders(true) lists only enabled providers; if none is enabled, nothing is
            // registered and lastLatLng stays null.
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (lastLatLng == null && last != null) {
                    lastLatLng = new LatLng(last.getLatitude(), last.getLongitude());
                }
                // Delivering on the main looper means onLocationChanged, and its map update, run
                // on the UI thread.
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // A missing permission throws at the first provider, so the loop stops there and later
            // providers are never registered.
            Log.d("error", "no location permission");
        }
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (activity != null) {
            TrackingActivity.updateMap(lastLatLng);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
