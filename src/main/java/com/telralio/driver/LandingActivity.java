/*
 * Start screen that waits for a network connection and then routes the driver. After restoring
 * saved state it shows a progress dialog and checks connectivity on a main-thread Handler. Each
 * failed check shows a toast and retries five seconds later. Once the network is up it waits one
 * more second and calls chooseBetweenLoginAndAskOrder, which opens TrackingActivity unless
 * appState reads "logged out". Like the other screens, it consumes blocked keys and closes system
 * dialogs when it loses focus.
 */
package com.telralio.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

public class LandingActivity extends Activity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_landing);
        UtilFunctions.restoreState(this);
        final Handler handler = new Handler();
        final ProgressDialog progressDialog = new ProgressDialog(LandingActivity.this);
        progressDialog.setMessage(getString(R.string.connectingToMoovo));
        progressDialog.show();

        final Activity activity = this;


        // Poll every 5 seconds until the network is available
        handler.post(new Runnable() {

            // Runs on the main thread. It reposts itself rather than looping, so the UI stays
            // responsive between checks.
            public void run() {



                if (UtilFunctions.isNetworkAvailable(activity)) {
                    progressDialog.dismiss();
                    // The one-second pause starts after the progress dialog has closed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            chooseBetweenLoginAndAskOrder();

                        }
                    }, 1000);
                } else {
                    Log.d("", "in landingpage network notconnected");

                    Toast.makeText(getBaseContext(), R.string.noNetwork, Toast.LENGTH_SHORT).show();
                    // Schedules this same Runnable again in five seconds, with no limit on the
                    // number of tries.
                    handler.postDelayed(this, 5000);

                }




            }

        });


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_landing, menu);
        return true;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void chooseBetweenLoginAndAskOrder(){
        // Needs a non-null appState. Any value other than exactly "logged out", such as "end" or
        // "ask order", leads to TrackingActivity.
        boolean loggedOut = Constants.appState.equals("logged out");
        Intent intent;
        Log.e("", "Choose betwwen ask order and login and state is " + Constants.appState);
        if (!loggedOut) {
            intent = new Intent(this, TrackingActivity.class);
            // Clears the task so this start screen is not left behind TrackingActivity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle extras = new Bundle();
            extras.putInt("FROM", 1);
            intent.putExtras(extras);

            startActivity(intent);
            finish();


        } else {
            intent = new Intent(getBaseContext(), LoginSignUpActivity.class);
            finish();
            startActivity(intent);
        }

    }
}
