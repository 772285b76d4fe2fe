/*
 * Shows the signed-up driver's total trip count. onCreate shows a progress dialog and calls
 * totaltripsdetails, which posts the stored driverId through WebserviceHelper. Its callback
 * dismisses the dialog and writes datasets[0].totalTrip into the text view.
 */
package com.telralio.driver;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.telralio.driver.utils.ResponseCallback;
import com.telralio.driver.utils.WebserviceHelper;

import org.json.JSONException;

import org.json.JSONObject;

public class TripDetailsActivity extends AppCompatActivity {


    ProgressDialog progressDialog;
    public static Context context;
    TextView totaltrip_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_DISMISS_KEYGUARD lets this screen appear over a non-secure lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_tripdetails);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = new ProgressDialog(TripDetailsActivity.this);
        progressDialog.setMessage("Fetching data");
        progressDialog.show();
        totaltrip_tv = (TextView)findViewById(R.id.tripvalue_tv);
        // This runs after totaltrip_tv is found, because the response callback writes into it.
        totaltripsdetails();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow takes the same path as the Back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void totaltripsdetails() {

        JSONObject jObject = new JSONObject();
        // driverId is read through TrackingActivity.context; if none was stored it is null, and
        // org.json's put with a null value leaves the key out of the request.
        String driverId = PreferenceManager.getDefaultSharedPreferences(TrackingActivity.context).getString("driverId", null);
        String url = "https://driver-api.example/api/driver/total/trip/";

        try {
            jObject.put("driverId", driverId);

            WebserviceHelper.getInstance().PostCall(TripDetailsActivity.this, url, jObject, new ResponseCallback() {
                @Override
                public void OnResponse(JSONObject response) {
                    // The dialog is dismissed whatever comes back; a null response leaves the
                    // count text unchanged and shows no message.
                    progressDialog.dismiss();
                    if (response != null) {
                        try {

                            // The expected reply is {"datasets":[{"totalTrip":...}]}; a missing
                            // part throws JSONException and shows the "not available" toast.
                            totaltrip_tv.setText(response.getJSONArray("datasets").getJSONObject(0).getString("totalTrip"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            UtilFunctions.makeToast(TripDetailsActivity.this, "Trip details not available", Toast.LENGTH_SHORT);
                        }

                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
