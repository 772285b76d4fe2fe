package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' GoogleMap. Nothing is drawn (the renderer is not rebuilt):
 * it keeps what it was given, the my-location switch and the camera's position.
 */
public final class GoogleMap {
    private boolean myLocationEnabled;
    private CameraUpdate camera;

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    /**
     * Not in the library, which offers getCameraPosition instead.
     */
    public CameraUpdate getCamera() {
        return camera;
    }
}
