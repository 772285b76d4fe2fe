/*
 * The login button checks everything locally before any network call, in this order: network
 * present, phone length 10 or 11, password length within Constants' bounds. Valid input starts
 * newLogin, which shows a progress dialog and calls login on a background thread. On success
 * newLogin sets and saves the "ask order" state, opens TrackingActivity and finishes this
 * activity. login posts the credentials and, when the server confirms with 1, writes the driver's
 * profile and login flag into the default preferences. Every failure path ends in the same
 * wrong-credentials toast.
 */
package com.telralio.driver;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * First screen of LoginSignUpActivity: logs a driver in with phone and password, or opens the
 * sign-up screen.
 */
public class LoginFragment extends Fragment {

    EditText mobilenumber, password;
    Button login;
    TextView loginSignUp;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        mobilenumber = (EditText) rootView.findViewById(R.id.loginPhoneNumber);
        password = (EditText) rootView.findViewById(R.id.loginPassword);
        login = (Button) rootView.findViewById(R.id.login);
        loginSignUp = (TextView) rootView.findViewById(R.id.loginSignUp);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked first, so with no network the length rules are not reported.
                if (!UtilFunctions.isNetworkAvailable(getActivity().getBaseContext())) {
                    UtilFunctions.makeToast(getActivity().getBaseContext(), getString(R.string.noNetwork), Toast.LENGTH_SHORT);

                } else if (mobilenumber.getText().toString().length() != 10 && mobilenumber.getText().toString().length() != 11) {
                    // Only the length is tested here; any 10- or 11-character entry passes.
                    UtilFunctions.makeToast(getActivity().getBaseContext(), "Enter correct phone number", Toast.LENGTH_SHORT);

                } else if (password.getText().toString().length() < Constants.passwordMinLength || password.getText().toString().length() > Constants.passwordMaxLength) {
                    // Bounds are inclusive: lengths 5 and 10 pass, 4 and 11 are rejected.
                    UtilFunctions.makeToast(getActivity().getBaseContext(), "Password Length should be between 5 to 10", Toast.LENGTH_SHORT);

                } else {
                    // The two texts arrive in doInBackground as params[0] and params[1].
                    new newLogin().execute(mobilenumber.getText().toString(), password.getText().toString());
                }
            }
        });

        loginSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding to the back stack lets Back return from sign-up to this form.
                getFragmentManager().beginTransaction().replace(R.id.frame, new SignUpFragment())
                        .addToBackStack(null).commit();
            }
        });

        return rootView;
    }

    /**
     * loggedIn is written in doInBackground on a worker thread and read in onPostExecute on the
     * main thread; AsyncTask runs the two in that order. It stays false if login throws.
     */
    private class newLogin extends AsyncTask<String, Void, Void> {

        ProgressDialog progressDialog;
        boolean loggedIn;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the background work starts; onPostExecute dismisses
            // it on every outcome.
            progressDialog = new ProgressDialog(getActivity(), R.style.MyTheme);
            progressDialog.setMessage("Login Request...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // login blocks on network I/O, so it must run here and not on the main thread.
                loggedIn = login(params[0], params[1]);
            } catch (Exception e) {
                Log.d("error", "error in sending login detail");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            if (loggedIn) {
                // Set in memory and committed to preferences before TrackingActivity starts, so
                // the next screen finds "ask order" either way.
                Constants.appState = "ask order";
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString(SharedPrefUtil.KEY_APPLICATION_STATE, "ask order").commit();
                // No order is held right after logging in.
                Constants.orderAvailability = false;

                Intent tracking = new Intent(getActivity(), TrackingActivity.class);
                tracking.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle bundle = new Bundle();
                // FROM is 1 on this path; FloatingViewService opens the same screen with 3.
                bundle.putInt("FROM", 1);
                tracking.putExtras(bundle);
                startActivity(tracking);
                // Finishing drops the login screen, so Back from tracking does not return here.
                getActivity().finish();
            } else {
                UtilFunctions.makeToast(getActivity().getBaseContext(), "Wrong phone number or password", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Blocks the calling thread on the network. Returns true only when the reply's "response" has
     * confirmation 1 and carries driverId, name, driverLicense, locality and vehicleType. If any
     * of those is missing, getString throws before commit, so nothing is saved and the result is
     * false. The email is optional and falls back to null.
     */
    public boolean login(String contact, String pass) {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("phone", contact);
            jObject.put("password", pass);
        } catch (Exception e) {
            Log.d("error", "error in creating jsonobject login method");
        }

        // postJSON gives null on any failure; the getJSONObject below then throws, which the catch
        // turns into false.
        jObject = UtilFunctions.postJSON("https://driver-api.example/api/driver/login/", jObject);

        try {
            jObject = jObject.getJSONObject("response");
            if (jObject.getInt("confirmation") == 1) {
                SharedPreferences.Editor sessionEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                // get().toString() accepts a number or a string, so an id of 7 is stored as "7".
                Constants.driverId = jObject.get("driverId").toString();
                sessionEditor.putString(SharedPrefUtil.KEY_DRIVER_ID, Constants.driverId);
                sessionEditor.putString(SharedPrefUtil.KEY_DRIVER_NAME, jObject.getString("name"));
                sessionEditor.putString(SharedPrefUtil.KEY_DRIVER_PHONE_NUMBER, contact);
                sessionEditor.putString(SharedPrefUtil.KEY_DRIVER_LICENSE_NUMBER, jObject.getString("driverLicense"));
                sessionEditor.putString(SharedPrefUtil.KEY_DRIVER_LOCALITY, jObject.getString("locality"));
                // The phone number doubles as the username.
                sessionEditor.putString(SharedPrefUtil.KEY_DRIVER_USERNAME, contact);
                sessionEditor.putString(SharedPrefUtil.KEY_DRIVER_VEHICLE_TYPE, jObject.getString("vehicleType"));
                sessionEditor.putString(SharedPrefUtil.KEY_REMBR_PASS, pass);
                sessionEditor.putString("driverEmail", jObject.optString("email", null));
                sessionEditor.putBoolean(SharedPrefUtil.KEY_LOGGED_IN, true);
                // commit writes every key above together and blocks until done, so the flags are
                // stored before true returns.
                sessionEditor.commit();
                return true;
            }
        } catch (Exception e) {
            Log.d("error", "in login");
        }
        return false;
    }
}
