/*
 * Hosts the login screen and a way to switch kiosk mode. onCreate places a LoginFragment in the
 * frame container, and Back pops the fragment back stack instead of closing the activity. Key
 * blocking and system-dialog closing match the other screens. The kiosk menu item opens a password
 * prompt whose input starts KioskLoginApi. Its background step sends the password through
 * kioskLogin, and onPostExecute flips the pref_kiosk_mode preference when the server confirms.
 */
package com.telralio.driver;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;

public class LoginSignUpActivity extends AppCompatActivity{
    FrameLayout frame;
    MaterialDialog kioskDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_login_sign_up);

        frame = (FrameLayout)findViewById(R.id.frame);
        // Adds the fragment only on first creation. After recreation the framework restores the
        // existing fragment, and adding another would stack a duplicate in the frame.
        if(savedInstanceState == null){
            LoginFragment loginfrag = new LoginFragment();
            getFragmentManager().beginTransaction().add(R.id.frame, loginfrag).commit();

        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(!hasFocus) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }


    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {


        if (Constants.blockedKeys.contains(event.getKeyCode())) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onBackPressed() {
        // Never finishes the activity; with an empty back stack, Back does nothing.
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login_sign_up, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_kiosk) {
            // The input is masked as a password and prefilled from resources. The callback runs
            // when the dialog's positive action is taken.
            new MaterialDialog.Builder(this)
                    .title("Title")
                    .content("Content")
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .input(R.string.input_hint, R.string.kiosk_prefill, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            new KioskLoginApi().execute(input.toString());
                        }
                    }).show();
        }

        // Returns true for every item, so none reach the superclass handler.
        return true;
    }
    /**
     * Called from KioskLoginApi's background thread. POSTs the password as JSON and returns true
     * only when the reply's response object holds confirmation 1. The key here is response, not
     * datasets as in the payment calls.
     */
    boolean kioskLogin(String password){
        JSONObject jObject = new JSONObject();
        String url;
        boolean result = false;
        try{
            jObject.put("password", password);
        }
        catch(Exception e){
            Log.d("error","error in asking order");
        }
        url = "https://driver-backend.example/api/driver/kiosk/login/";
        Log.d("url","kiosk login request");
        jObject = UtilFunctions.postJSON(url, jObject);
        // A null reply makes toString throw out of this method. KioskLoginApi catches it and
        // leaves passwordAccepted false.
        Log.d("output",jObject.toString());
        try
        {
            if(jObject.getJSONObject("response").getInt("confirmation") == 1)
                result = true;
            else
                result = false;
        }
        catch (Exception e){
            Log.d("error","in asking order");
        }
        return result;
    }

    class KioskLoginApi extends AsyncTask<String, Void, Void>{
        /**
         * Each prompt creates a new task, so this starts false for every attempt.
         */
        boolean passwordAccepted = false;


        @Override
        protected void onPreExecute() {


            Log.d("","kiosk login preExecute");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                if(!passwordAccepted)
                    passwordAccepted = kioskLogin(params[0]);
            }
            catch(Exception e){
                Log.d("error","error in kiosk logging order");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // A successful kiosk login toggles kiosk mode
            if(passwordAccepted) {
                // Flips the stored value: false or unset becomes true with the enabled toast, and
                // true becomes false. commit writes synchronously before the toast.
                Boolean currentCondition = PreferenceManager.getDefaultSharedPreferences(LoginSignUpActivity.this).getBoolean("pref_kiosk_mode",false);
                if (currentCondition){
                    PreferenceManager.getDefaultSharedPreferences(LoginSignUpActivity.this).edit().putBoolean("pref_kiosk_mode", false).commit();
                    Toast.makeText(LoginSignUpActivity.this,"Kiosk Mode disabled",Toast.LENGTH_SHORT).show();
                }
                else {
                    PreferenceManager.getDefaultSharedPreferences(LoginSignUpActivity.this).edit().putBoolean("pref_kiosk_mode", true).commit();
                    Toast.makeText(LoginSignUpActivity.this,"Kiosk Mode enabled",Toast.LENGTH_SHORT).show();
                }
            }
            else {
                // Shown for a rejected password, a failed request or an unreadable reply.
                Toast.makeText(LoginSignUpActivity.this.getBaseContext(), "cancel again", Toast.LENGTH_SHORT).show();
            }
            }

    }

}
