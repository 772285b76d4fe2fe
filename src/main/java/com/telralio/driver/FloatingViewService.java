/*
 * Creating the service puts the logo on screen as an overlay window at once, and it stays there
 * until tapped. A tap opens TrackingActivity with FROM set to 3, removes the overlay and stops the
 * service. onDestroy calls removeFloatingView again, and its null check turns that second call
 * into a no-op.
 */
package com.telralio.driver;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Shows the app's logo over other apps (the maps app while navigating); a tap brings the tracking
 * screen back and removes the logo.
 */
public class FloatingViewService extends Service {

    private WindowManager windowManager;
    private ImageView floatingView;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatingView = new ImageView(this);
        floatingView.setImageResource(R.drawable.driverapp_logo);
        // Android O and later take TYPE_APPLICATION_OVERLAY for windows drawn over other apps;
        // earlier releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // The window wraps the logo's size. FLAG_NOT_FOCUSABLE leaves key input with the app
        // underneath, and TRANSLUCENT keeps the image's transparent pixels see-through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Pins the logo to the top-start corner of the screen.
        params.gravity = Gravity.TOP | Gravity.START;
        floatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FloatingViewService.this, TrackingActivity.class);
                // A Service has no activity task of its own, so starting an activity from it needs
                // NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("FROM", 3);
                startActivity(intent);
                // After this, floatingView is null, so the onDestroy that stopSelf triggers
                // removes nothing twice.
                removeFloatingView();
                stopSelf();
            }
        });
        windowManager.addView(floatingView, params);
    }

    private void removeFloatingView() {
        if (floatingView != null) {
            windowManager.removeView(floatingView);
            floatingView = null;
        }
    }

    @Override
    public void onDestroy() {
        removeFloatingView();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
