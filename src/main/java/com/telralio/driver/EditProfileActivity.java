/*
 * Lets the driver edit name, password, license number and locality, each filled in from the
 * default shared preferences. Tapping the icon next to a field moves focus into that field. The
 * save item in the action-bar menu posts all four values, plus phone, email and vehicle type, as
 * JSON through WebserviceHelper. Only when the reply's response.confirmation equals 1 are the new
 * values written back to preferences and a success dialog shown; otherwise a toast asks the driver
 * to try again.
 */
package com.telralio.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telralio.driver.utils.ResponseCallback;
import com.telralio.driver.utils.SuccessDialogue;
import com.telralio.driver.utils.WebserviceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity {

    public static Context context;
    public Menu menu;
    private EditText password_et,name_et, license_et,locality_et;
    private ImageView password_iv,locality_iv,license_iv,name_iv;
    private SharedPreferences sharedPreferences;
    String nameString,passString,licenceString,localityString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.activity_edit_profile);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // These keys, including the spelling "dirverLocality", must match the ones written back in
        // editProfileDetails, or saved edits will not reappear. A missing key gives null, which
        // shows as an empty field.
        nameString = sharedPreferences.getString("driverName",null);
        passString = sharedPreferences.getString("remember_pass",null);
        licenceString = sharedPreferences.getString("driverLicenseNo",null);
        localityString = sharedPreferences.getString("dirverLocality",null);

        name_iv = (ImageView) findViewById(R.id.name_iv);
        name_et = (EditText) findViewById(R.id.name_et);

        // EDITABLE stores the text in an editable buffer so the driver can change it in place.
        name_et.setText(nameString,TextView.BufferType.EDITABLE);

        name_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                name_et.requestFocus();
            }
        });

        password_iv = (ImageView) findViewById(R.id.password_iv);
        password_et = (EditText) findViewById(R.id.password_et);

        password_et.setText(passString,TextView.BufferType.EDITABLE);

        password_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                password_et.requestFocus();
            }
        });

        license_iv = (ImageView) findViewById(R.id.license_iv);
        license_et = (EditText) findViewById(R.id.license_et);

        license_et.setText(licenceString,TextView.BufferType.EDITABLE);

        license_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                license_et.requestFocus();
            }
        });

        locality_iv = (ImageView) findViewById(R.id.locality_iv);
        locality_et = (EditText) findViewById(R.id.locality_et);

        locality_et.setText(localityString,TextView.BufferType.EDITABLE);

        locality_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locality_et.requestFocus();
            }
        });
    }

    /**
     * Returning true makes the menu, with its save item, appear in the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_editproflie, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        this.menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                onBackPressed();
                return true;

            case R.id.save_profile:
                // Saving is asynchronous; the screen stays open and the reply decides between the
                // success dialog and the toast.
                editProfileDetails();
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void editProfileDetails(){
        // Values are read at the moment Save is tapped, so any edits not yet saved are included.
        String passStr = password_et.getText().toString();
        String nameStr = name_et.getText().toString();
        String localityStr = locality_et.getText().toString();
        String licenseStr = license_et.getText().toString();

        JSONObject jObject = new JSONObject();

        // Phone and vehicle type come from the same app-wide default preferences, reached through
        // TrackingActivity.context, and fall back to fixed defaults when their keys are absent.
        String driverContact =  PreferenceManager.getDefaultSharedPreferences(TrackingActivity.context).getString("driverPhoneNo" , "5550100123");
        String  vehicleType = PreferenceManager.getDefaultSharedPreferences(TrackingActivity.context).getString("vehivle_type" , "EECO");
        String url = "https://api.driver.example/api/driver/profile/update/";

       try {
            jObject.put("name",nameStr);
            jObject.put("phone",driverContact);
            jObject.put("password",passStr);
            jObject.put("driverLicense",licenseStr);
            jObject.put("driverLocality",localityStr);
            // With no stored email, put receives null, and org.json then removes the key, so the
            // request carries no email field.
            jObject.put("email",sharedPreferences.getString("driverEmail",null));
            jObject.put("vehicleType",vehicleType);
           // PostCall runs inside this try, so a JSONException from any earlier put skips the
           // request with no toast.
           WebserviceHelper.getInstance().PostCall(EditProfileActivity.this, url, jObject, new ResponseCallback() {
               @Override
               public void OnResponse(JSONObject response) {
                   try {
                       // A null reply or a confirmation other than 1 goes to the toast. A reply
                       // without a "response" object or "confirmation" integer throws
                       // JSONException and reaches the same toast through the catch.
                       if (response != null && response.getJSONObject("response").getInt("confirmation") == 1){
                           // commit writes synchronously, so the new values are stored before the
                           // success dialog appears and the next onCreate reads them back.
                           sharedPreferences.edit().putString("driverName",nameStr).putString("remember_pass",passStr)
                                   .putString("driverLicenseNo",licenseStr).putString("dirverLocality",localityStr).commit();
                           SuccessDialogue successDialogue = new SuccessDialogue(EditProfileActivity.this);
                           successDialogue.show();
                       }
                       else
                           UtilFunctions.makeToast(EditProfileActivity.this,"Profile not saved, try again", Toast.LENGTH_SHORT);

                   } catch (JSONException e) {
                       e.printStackTrace();
                       UtilFunctions.makeToast(EditProfileActivity.this,"Profile not saved, try again", Toast.LENGTH_SHORT);
                   }

               }
           });
       } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
