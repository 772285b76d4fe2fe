/*
 * Registers a new driver: the signup button checks the form fields in a fixed order and, once all
 * pass, starts newSignup, which calls signup() off the main thread to post the details as JSON. On
 * a confirmed reply, signup() saves the driver's details to the default SharedPreferences and
 * Constants.driverId. newSignup's onPostExecute then sets the "ask order" state and opens
 * TrackingActivity. The vehicle choice is kept in buttonChecked by onRadioButtonClick, and
 * touching the login text pops this fragment off the back stack.
 */
package com.telralio.driver;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class SignUpFragment extends Fragment implements View.OnTouchListener{

    EditText name, mobilenumber, password, license, locality;
    Button signup;
    SharedPreferences session;
    /**
     * buttonChecked is the one vehicle button currently selected; it stays null until a vehicle is
     * first clicked, and the signup check relies on that.
     */
    RadioButton tata407, tataace, champion, feet14, feet17, ecco, buttonChecked;
    TextView signupLogin;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.signup_fragment, container, false);
        session = PreferenceManager.getDefaultSharedPreferences(getActivity());
        signup = (Button) rootView.findViewById(R.id.signup);
        mobilenumber = (EditText) rootView.findViewById(R.id.phoneNumber);
        password = (EditText) rootView.findViewById(R.id.password);
        tata407 = (RadioButton) rootView.findViewById(R.id.tata407);
        tataace = (RadioButton) rootView.findViewById(R.id.tataace);
        champion = (RadioButton) rootView.findViewById(R.id.champion);
        feet14 = (RadioButton) rootView.findViewById(R.id.feet14);
        feet17 = (RadioButton) rootView.findViewById(R.id.feet17);
        ecco = (RadioButton) rootView.findViewById(R.id.ecco);
        license = (EditText) rootView.findViewById(R.id.driverLicense);
        locality = (EditText) rootView.findViewById(R.id.locality);
        name = (EditText) rootView.findViewById(R.id.driverName);
        signupLogin = (TextView) rootView.findViewById(R.id.signupLogin);
        // onTouch acts on the touch event itself rather than on a completed click.
        signupLogin.setOnTouchListener(this);


        // The six vehicle buttons all go through onRadioButtonClick, which unchecks the previous
        // choice in code, so only one stays checked.
        tata407.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClick(v);
            }
        });

        champion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClick(v);
            }
        });

        tataace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClick(v);
            }
        });

        feet14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClick(v);
            }
        });

        feet17.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClick(v);
            }
        });

        ecco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClick(v);
            }
        });

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The checks run in order and the first failure shows its toast and stops; only
                // lengths are tested, so a 9-digit number is rejected while any 10- or
                // 11-character entry passes, digits or not.
                if (!UtilFunctions.isNetworkAvailable(getActivity().getBaseContext())) {
                    UtilFunctions.makeToast(getActivity().getBaseContext(),getString(R.string.noNetwork), Toast.LENGTH_SHORT);

                } else if (mobilenumber.getText().toString().length() != 10 && mobilenumber.getText().toString().length() != 11) {
                    UtilFunctions.makeToast(getActivity().getBaseContext(),"Enter correct phone number", Toast.LENGTH_SHORT);

                } else if (password.getText().toString().length() < Constants.passwordMinLength || password.getText().toString().length() > Constants.passwordMaxLength) {
                    UtilFunctions.makeToast(getActivity().getBaseContext(),"Password Length should be between 5 to 10", Toast.LENGTH_SHORT);

                } else if (license.getText().toString().length() == 0) {
                    UtilFunctions.makeToast(getActivity().getBaseContext(),"Enter License Number", Toast.LENGTH_SHORT);

                } else if (locality.getText().toString().length() == 0) {
                    UtilFunctions.makeToast(getActivity().getBaseContext(),"Enter a Locality", Toast.LENGTH_SHORT);

                } else if (buttonChecked == null){
                    UtilFunctions.makeToast(getActivity().getBaseContext(),"Select a Vehicle", Toast.LENGTH_SHORT);

                }else {
                    // Amber text marks a request in flight; onPostExecute sets it back to white
                    // whatever the outcome.
                    signup.setTextColor(Color.parseColor("#FFAB00"));
                    // The argument order must match signup(name, contact, password, license,
                    // locality, vehicle), because doInBackground passes params[0] to params[5] by
                    // position; the vehicle sent is the label text of the checked button.
                    new newSignup().execute(name.getText().toString(), mobilenumber.getText().toString(), password.getText().toString(), license.getText().toString(), locality.getText().toString(), buttonChecked.getText().toString());
                }

            }
        });

        return rootView;
    }

    /**
     * Runs signup() on a background thread and reports one of three outcomes: signedUp true on
     * confirmation, failed true when signup() throws, and neither when the server declines or its
     * reply lacks the expected fields.
     */
    private class newSignup extends AsyncTask<String, Void, Void> {

        /**
         * This initializer runs when the task is constructed on the UI thread, so it reads the
         * fragment's session set in onCreateView.
         */
        SharedPreferences.Editor sessionEditor = session.edit();
        ProgressDialog progressDialog;
        boolean signedUp, failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sessionEditor.clear();
            progressDialog = new ProgressDialog(getActivity(),R.style.MyTheme);
            progressDialog.setMessage("SignUp Request...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try{
            // An exception that escapes signup() leaves signedUp false and sets failed, which
            // picks the toast shown in onPostExecute.
            signedUp = signup(params[0],params[1],params[2],params[3],params[4],params[5]);}
            catch (Exception e){
                Log.d("error","error in sending signup detail");
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            signup.setTextColor(Color.WHITE);
            if(signedUp){
                // "ask order" with orderAvailability false is the condition TempAskOrder's polling
                // loop checks on each tick; the state is also saved under "state".
                Constants.appState = "ask order";
                SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor sessionEditor = session.edit();
                sessionEditor.putString("state","ask order").commit();
                Constants.orderAvailability = false;

                Intent login = new Intent(getActivity(),TrackingActivity.class);
                login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle bundle = new Bundle();
                // FROM is 1 here and 2 when TempAskOrder relaunches TrackingActivity, so the
                // activity receives where it was opened from.
                bundle.putInt("FROM", 1);
                login.putExtras(bundle);
                startActivity(login);
                // Finishing the host activity means Back from tracking does not return to the
                // signup form.
                getActivity().finish();

            }
            else{
                // failed set means the request itself broke, so the toast asks for a retry;
                // otherwise the server gave no confirmation and the driver is told they are
                // already registered.
                UtilFunctions.makeToast(getActivity().getBaseContext(),failed ? "SignUp Request failed, try again" : "Already A Moovo Driver", Toast.LENGTH_SHORT);
            }
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        getFragmentManager().popBackStack();
        return false;
    }

    /**
     * Builds the request, posts it synchronously and returns true only when the reply holds
     * response.confirmation equal to 1 and a driverId, saving the driver's details first; it does
     * network work, so it is called from newSignup's background thread.
     */
    public boolean signup(String name, String contact, String password, String license, String locality, String vehicle) {

        JSONObject jObject = new JSONObject();
        try {
            jObject.put("name", name);
            jObject.put("password", password);
            jObject.put("locality", locality);
            jObject.put("vehicleType", vehicle);
            jObject.put("phone", contact);
            jObject.put("driverLicense", license);
            // The same fixed email is saved as driverEmail when signup succeeds.
            jObject.put("email", "driver@signup.example");

        } catch (Exception e) {
            Log.d("error","error in creating jsonobject signup method");
        }

        String url = "https://driver-api.example/api/driver/signup/";
        try {
            // If postJSON throws, jObject still holds the request object, which has no "response"
            // key, so the parse below throws and the method returns false.
            jObject = UtilFunctions.postJSON(url, jObject);
        } catch (Exception e) {
            Log.d("error ","in signup");
        }
        // With no reply this throws, and newSignup tells a failed request from a refusal.
        Log.d("jobject",jObject.toString());

        try{
            // The expected reply looks like {"response":{"confirmation":1,"driverId":...}}; any
            // missing key throws into the catch and the method returns false.
            jObject = jObject.getJSONObject("response");
            if (jObject.getInt("confirmation") == 1) {
                SharedPreferences session = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor sessionEditor = session.edit();


                // driverId is kept both in preferences and in Constants, so code reading either
                // finds it without another request.
                sessionEditor.putString("driverId", jObject.get("driverId").toString());
                Constants.driverId = jObject.get("driverId").toString();
                sessionEditor.putString("driverName", name);
                sessionEditor.putString("driverPhoneNo", contact);
                sessionEditor.putString("driverLicenseNo", license);
                sessionEditor.putString("dirverLocality", locality);
                // The phone number is saved as username and the password as remember_pass,
                // alongside the separate driver fields.
                sessionEditor.putString("username", contact);
                sessionEditor.putString("vehivle_type", vehicle);
                sessionEditor.putString("remember_pass", password);
                sessionEditor.putString("driverEmail", "driver@signup.example");
                sessionEditor.putBoolean("login", true);
                sessionEditor.apply();
                sessionEditor.commit();

                return true;
            }
        }
        catch (Exception e){
            Log.d("error","in signup");
        }

        return false;

    }

    /**
     * Unchecks the previous choice, then records and checks the clicked one; clicking the same
     * button again leaves it checked and selected.
     */
    public void onRadioButtonClick(View v) {
        if (buttonChecked != null) {
            buttonChecked.setChecked(false);
        }
        buttonChecked = (RadioButton) v;
        buttonChecked.setChecked(true);
    }
}
