/*
 * Shows the driver's profile with a rating bar, filling only the name from the default shared
 * preferences key "driverName". The other text views and the rating bar are looked up but keep
 * whatever the layout defines. The action-bar up arrow goes through onBackPressed, which also
 * calls finish.
 */
package com.telralio.driver;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;

public class DriverRatingActivity extends AppCompatActivity {

    TextView nameText,address_tv,contacts_tv,license_tv;
    private SharedPreferences sharedPreferences;
    RatingBar ratingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_DISMISS_KEYGUARD lets the screen show over a non-secure lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.activity_driverrating);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nameText = (TextView) findViewById(R.id.profile_name_tv);
        address_tv = (TextView) findViewById(R.id.emp_code);
        contacts_tv = (TextView) findViewById(R.id.grade_tv);
        license_tv = (TextView) findViewById(R.id.designation_tv);

        ratingBar = (RatingBar) findViewById(R.id.rating_rt);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A missing key gives null, which a TextView displays as empty text.
        nameText.setText(sharedPreferences.getString("driverName",null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                onBackPressed();
                return true;

            default:
                // Returning false lets any other handler process items not handled here.
                return false;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
