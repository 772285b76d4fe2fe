/*
 * Keeps the activity passed in, and each call to show builds and displays a new dialog titled
 * "Success" with a single OK button.
 */
package com.telralio.driver.utils;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Tells the driver that the profile was saved.
 */
public class SuccessDialogue {

    private final Activity activity;

    public SuccessDialogue(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        new MaterialDialog.Builder(activity)
                .title("Success")
                .content("Your profile has been saved.")
                .positiveText("OK")
                .show();
    }
}
