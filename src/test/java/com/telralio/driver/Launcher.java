package com.telralio.driver;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README), not a test: launches LandingActivity as the launcher icon does,
 * against the stand-in backend, lets its network wait and 1 s pause pass, and prints the screen
 * the app opened with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher extends AppHost {

    @Test
    public void launch() throws Exception {
        // setup() runs create, start and resume, as a launch from the icon does.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        advance(1000);
        Activity screen = openStarted(landing);
        System.out.println("Opened " + screen.getClass().getSimpleName() + ": "
                + texts(screen.getWindow().getDecorView()));
    }
}
