/*
 * Runs the driver's main screen: a map in a drawer layout, one pair of action buttons whose UI
 * follows the order state, and the dialogs for an incoming order. onCreate picks that UI from the
 * saved "state" preference, the FROM extra and Constants.appState; the other UI setter classes
 * then take over the two buttons. Confirming, cancelling and logging out each run in an AsyncTask:
 * a blocking request in doInBackground sends JSON as a URL-encoded "data" query parameter, and
 * onPostExecute applies the result on the main thread. Order data and app state live in static
 * fields of Constants, which are shared with the other classes.
 */
package com.telralio.driver;

import android.Manifest;
import android.app.AlarmManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TrackingActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Public static, so code outside this activity can reach the frame; onCreate reassigns it each
     * time an instance is created.
     */
    public static FrameLayout trackingFrame;
    /**
     * Static along with mapFragment and fusedLocation so that the static updateMap can work
     * without an instance; all three hold the values from the most recent onCreate.
     */
    static FragmentManager fragmentManager;
    public static MapFragment mapFragment;
    static FusedLocation fusedLocation;
    /**
     * Set to the newest activity instance in onCreate; the dialogs, toasts and startActivity calls
     * below use it.
     */
    public static Context context;
    static Clock clockFragment;
    Button bTrackingLeft;
    Button bTrackingRight;
    GoogleMap map;
    public static Menu menu;
    /**
     * Copied from the "FROM" extra: 1 clears the order and shows the asking screen, 2 also shows
     * the incoming fare dialog, 3 shows only the asking screen.
     */
    private int fromAction;
    /**
     * Written on the background thread by orderConfirm or by confirmApiCall's catch, then read and
     * reset in confirmApiCall.onPostExecute.
     */
    private boolean orderRefused;
    AlarmManager am;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this window show above the lock screen, so an incoming order can be seen without
        // unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setItemIconTintList(null);

        /*  navigation bar*/
        View headerLayout = navigationView.getHeaderView(0); // 0-indexed
        TextView textProfileEmail = (TextView) headerLayout.findViewById(R.id.nav_user);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The default is null, so the header stays empty until a driver name has been saved.
        textProfileEmail.setText(sharedPref.getString("driverName", null));

        navigationView.setNavigationItemSelectedListener(this);

        //** check if permissions are given to make call and get location or not*
        int permission_call = PermissionChecker.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE);
        // Both results are checked only on API 23 and up, in the permission branch further down.
        int permission_location = PermissionChecker.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        //initializing the context
        context = this;
        // The activity is passed as both arguments; the map callbacks below read
        // fusedLocation.lastLatLng.
        fusedLocation = new FusedLocation(this, this);
        //linking UI elements to logic
        trackingFrame = (FrameLayout) findViewById(R.id.trackingFrame);
        bTrackingLeft = (Button) findViewById(R.id.trackingButtonLeft);
        bTrackingRight = (Button) findViewById(R.id.trackingButtonRight);
        // Must be assigned before loadMap, because loadMap begins its fragment transaction on this
        // manager.
        fragmentManager = getFragmentManager();
        // Each loadMap call adds a new MapFragment under the tag "map" and points mapFragment at
        // the newest one, so this call and the later ones add separate fragments.
        loadMap();

        //initializing the fragmet
        clockFragment = new Clock();

        //setting am to null
        am = null;
        invalidateOptionsMenu();

        // On API 23 and up, if the app may not draw over other apps, the overlay settings screen
        // for this package opens with request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 0);
            }
        }

        supportInvalidateOptionsMenu();
        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle b = getIntent().getExtras();
        // Bundle.getInt returns 0 when "FROM" is absent, and 0 matches no case in the switch
        // below.
        fromAction = b.getInt("FROM");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before API 23, permissions are granted at install, so the map loads directly. On
            // newer versions it loads only when call and coarse location are both granted, or when
            // checkPermissions finds nothing missing.
            if (permission_call == PackageManager.PERMISSION_GRANTED && permission_location == PackageManager.PERMISSION_GRANTED) {
                loadMap();
            } else {
                if (checkPermissions())
                    loadMap();
            }
        } else
            loadMap();

        //******************action on first launch
        Log.d("", "State on starting is " + Constants.appState);
        // A saved state of "ask order" (also the default when nothing is saved) lets FROM choose
        // the screen. For example, FROM 2 builds the asking screen first and then opens the fare
        // dialog on top of it.
        if (sharedPref.getString("state", "ask order").equals("ask order")) {
            switch (fromAction) {
                // confirmApiCall restarts this activity with FROM 1 after a refused order, so
                // stale order fields are cleared here first.
                case 1:
                    clearOrderDetails();
                    Constants.orderAvailability = false;
                    loadAskingOrderUi();
                    break;
                case 2:
                    loadAskingOrderUi();
                    loadIncomingFareUi();
                    break;
                // Case 3 has no break and falls into default, which does nothing more.
                case 3:
                    loadAskingOrderUi();
                default:
                    break;
            }
        } else {

            // The branch is chosen by the saved preference, but each screen is picked from
            // Constants.appState. ClockUiSetter.setLoadingUi and RunningUiSetter.SetRunningUi take
            // the right button first; the other setters take the left button first.
            if (Constants.appState.equals("reaching"))
                ReachingUiSetter.setReachingUi(bTrackingLeft, bTrackingRight, this);
            else if (Constants.appState.equals("loading"))
                ClockUiSetter.setLoadingUi(bTrackingRight, bTrackingLeft, context);
            else if (Constants.appState.equals("running"))
                RunningUiSetter.SetRunningUi(bTrackingRight, bTrackingLeft, context);
            else if (Constants.appState.equals("waiting"))
                ClockUiSetter.setWaitUi(bTrackingLeft, bTrackingRight, context);
            else if (Constants.appState.equals("unloading"))
                ClockUiSetter.setUnloadingUi(bTrackingLeft, bTrackingRight, context);
            else if (Constants.appState.equals("end")) {
                // For the "end" state, EndActivity starts in a new task and the existing task is
                // cleared, which removes this activity too.
                Intent endDetails = new Intent(context, EndActivity.class);
                endDetails.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(endDetails);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored in the static menu field; onPrepareOptionsMenu replaces it again before each
        // display.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_tracking, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        return true;
    }

    //**Closes system dialogs whenever the window loses focus
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On losing focus, the broadcast asks the system to close its dialogs, such as the
        // notification shade, so the driver stays on this screen.
        if (!hasFocus) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    //**For blocking the keys listed in Constants.blockedKeys
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the event, so a key code in Constants.blockedKeys never reaches
        // the default handling; every other key goes on to super.
        return Constants.blockedKeys.contains(event.getKeyCode()) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        // Only calls super; no state is refreshed on resume.
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.call_customer:
                // "launcher" stays in Constants.allowedApps only until the call helper returns. It
                // is removed even in the "ask order" state, where no call is made.
                Constants.allowedApps.add("launcher");
                if (!Constants.appState.equals("ask order")) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    // When no phone number is stored, an empty string is passed to the call
                    // helper.
                    String phoneNumber = sharedPref.getString("orderPhoneNumber", "");
                    UtilFunctions.call(phoneNumber, TrackingActivity.this);
                }
                Constants.allowedApps.remove("launcher");
                break;
            case R.id.call_company:
                Constants.allowedApps.add("launcher");
                String phoneNumberCompany = "5555550100";
                UtilFunctions.call(phoneNumberCompany, TrackingActivity.this);
                Constants.allowedApps.remove("launcher");
                break;
            case R.id.navigate:
                Constants.allowedApps.add("launcher");
                String uri;
                if (Constants.appState.equals("reaching")) {
                    // The target is the pickup point while reaching and the drop point while
                    // running, for example "google.navigation:q=12.9,77.6&mode=d" for driving
                    // directions. In any other state no intent starts.
                    uri = "google.navigation:q=" + Constants.orderStartLatitude + "," + Constants.orderStartLongitude + "&mode=d";
                    Log.d("", "uri is " + uri);
                    Uri gmmIntentUri = Uri.parse(uri);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                    // Starts the floating view service and finishes this activity, so the map app
                    // is left in front.
                    initializeView();
                } else if (Constants.appState.equals("running")){
                    uri = "google.navigation:q=" + Constants.orderEndLatitude + "," + Constants.orderEndLongitude + "&mode=d";
                    Log.d("", "uri is " + uri);
                    Uri gmmIntentUri = Uri.parse(uri);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                    initializeView();

                }
                Constants.allowedApps.remove("launcher");
                break;
            default:
                break;
        }
        // Every item is passed on to super, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    //UI loader for asking order screen
    private void loadAskingOrderUi() {
        TempAskOrder.askOrder();
        // On the asking screen only the left button is shown, and it logs out.
        bTrackingLeft.setText(R.string.log_out);
        bTrackingRight.setVisibility(View.INVISIBLE);
        bTrackingLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new callLogoutApi().execute();
            }
        });
    }

    //loads the map fragment into the tracking frame
    private void loadMap() {
        //create a new transaction to load mapFragment
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // mapFragment is replaced before the transaction commits, so updateMap always works with
        // the newest fragment.
        mapFragment = MapFragment.newInstance();
        transaction.addToBackStack("map");
        transaction.add(R.id.trackingFrame, mapFragment, "map");
        transaction.commit();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                Log.d("", "Map ready call back " + fusedLocation.lastLatLng);
                // The my-location layer needs either location permission; without both, the map
                // still shows but has no location dot.
                if (ActivityCompat.checkSelfPermission(TrackingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(TrackingActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }
            }
        });
    }

    /**
     * Moves the camera to fusedLocation.lastLatLng at zoom 18, not to the latLng argument, and
     * only while the "map" fragment is visible.
     */
    public static void updateMap(LatLng latLng) {
        try {
            // If no fragment has the tag "map" yet, the null result throws inside the try, and the
            // exception is only printed.
            if (fragmentManager.findFragmentByTag("map").isVisible()) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fusedLocation.lastLatLng, 18));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking, so it is called from callLogoutApi.doInBackground. It returns true only when the
     * reply's "response" object has confirmation 1; any exception while reading the reply gives
     * false.
     */
    public boolean logoutRequest() {
        boolean logout = false;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String driverId = sharedPref.getString("driverId", "Example");

        // For example, driverId d42 becomes {"driverId":"d42"} and, after encoding,
        // %7B%22driverId%22%3A%22d42%22%7D in the data parameter.
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("driverId", driverId);
        } catch (Exception e) {
            Log.d("error", "in TrackingBodyMap");
        }

        String url = jObject.toString();
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        url = "https://driver-backend.example/api/driver/logout/?data=" + url;
        Log.d("url", url);
        jObject = UtilFunctions.getJSONFromUrl(url);

        try {
            JSONObject output = jObject.getJSONObject("response");
            if (output.getInt("confirmation") == 1) {
                Log.d("", "Logged out");
                SharedPreferences.Editor editor = sharedPref.edit();
                // A successful logout clears the username, sets login to false and saves the state
                // "logged out". commit writes synchronously before the method returns true.
                editor.putString("username", "");
                editor.putBoolean("login", false);
                editor.putString("state", "logged out");
                editor.commit();
                logout = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return logout;
    }

    //notifies the driver about incoming fare
    private void loadIncomingFareUi() {
        // The sound plays until one of the custom buttons stops it.
        final MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.paani);
        mediaPlayer.start();

        // autoDismiss(false) and cancelable(false) keep the dialog open on outside taps and back
        // presses. Its built-in callback does nothing; the custom view's bPositive and bNegative
        // handle the choice.
        final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title(R.string.new_fare)
                .autoDismiss(false)
                .customView(R.layout.new_fare, true)
                .cancelable(false)
                .positiveColor(context.getResources().getColor(R.color.darkGreen))
                .negativeColor(context.getResources().getColor(R.color.MoovoColor))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                    }
                })
                .build();

        final View view = materialDialog.getCustomView();
        final TextView tvToAddress = (TextView) view.findViewById(R.id.tvToAddress);
        final TextView tvFromAddress = (TextView) view.findViewById(R.id.fromAddress);
        final TextView tvEstimatedDistance = (TextView) view.findViewById(R.id.tvEstimatedDistance);
        final TextView tvEstimatedFare = (TextView) view.findViewById(R.id.tvEstimatedFare);
        final TextView tvLabour = (TextView) view.findViewById(R.id.tvLabourRequired);
        final Button bPositive = (Button) view.findViewById(R.id.bPositive);
        final Button bNegative = (Button) view.findViewById(R.id.bNegative);

        // Accepting closes the dialog, frees the player and starts the confirm request with its
        // retry loop.
        bPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                materialDialog.dismiss();
                mediaPlayer.stop();
                mediaPlayer.release();
                new confirmApiCall().execute();
            }
        });
        bNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rejecting only stops the sound; the fare dialog stays until the driver confirms
                // in the second dialog. If the driver picks cancel there, the fare dialog remains
                // but the sound does not restart.
                mediaPlayer.stop();
                new MaterialDialog.Builder(TrackingActivity.this)
                        .title(R.string.confirm)
                        .content(R.string.please_confirm)
                        .positiveText(R.string.confirm)
                        .negativeText(R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // State is reset and the asking screen loads at once, before the
                                // cancel request completes; cancelApiCall loads that screen again
                                // when it succeeds.
                                Constants.orderAvailability = false;
                                Constants.appState = "ask order";
                                materialDialog.dismiss();
                                mediaPlayer.release();
                                new cancelApiCall().execute();
                                loadAskingOrderUi();
                            }
                        })
                        .negativeColor(context.getResources().getColor(R.color.MoovoColor))
                        .positiveColor(context.getResources().getColor(R.color.darkGreen))
                        .show();
            }
        });

        // The fields come from Constants and must be filled before this dialog opens.
        tvToAddress.setText(Constants.orderToAddress);
        tvFromAddress.setText(Constants.orderFromAddress);
        tvEstimatedDistance.setText(Constants.orderEstimatedDistance);
        tvEstimatedFare.setText(Constants.orderEstimatedFare);
        tvLabour.setText(Constants.orderLabour);
        materialDialog.show();
    }

    // clears the order information
    private void clearOrderDetails() {
        // Time counters go to 0 and order fields to null. Constants.orderId and Constants.appState
        // are not changed here.
        Constants.orderFromLatLng = null;
        Constants.reachingTimeStart = null;
        Constants.orderStartLongitude = null;
        Constants.orderStartLatitude = null;
        Constants.orderAvailability = false;
        Constants.loadingTime = 0;
        Constants.orderLabour = null;
        Constants.waitingTime = 0;
        Constants.unloadingTime = 0;
        Constants.orderDateTime = null;
        Constants.orderEmail = null;
        Constants.orderName = null;
        Constants.orderStartLongitude = null;
        Constants.orderStartLatitude = null;
        Constants.orderFromLatLng = null;
        Constants.orderEndLatitude = null;
        Constants.orderEndLongitude = null;
        Constants.orderEstimatedDistance = null;
        Constants.orderEstimatedFare = null;
        Constants.orderToAddress = null;
        Constants.orderFromAddress = null;
    }

    @Override
    protected void onDestroy() {
        Log.e("", "Tracking Activity being destroyed");
        // State is saved before the clocks stop, so the saved values match the moment the activity
        // is destroyed.
        UtilFunctions.saveState(this);
        Clock.stopClocksAndTimers();
        super.onDestroy();
    }

    /**
     * Blocking; cancelApiCall calls it repeatedly until it returns true. It returns true only when
     * "response".confirmation is 1; a missing field or any other value gives false.
     */
    boolean orderCancel() {
        boolean success = true;
        JSONObject jObject = new JSONObject();

        try {
            jObject.put("orderId", Constants.orderId);
        } catch (Exception e) {
            Log.d("error", "error in asking order");
        }
        String url = jObject.toString();
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d("error", "error in asking order");
        }

        url = "https://driver-backend.example/api/driver/order/cancel/?data=" + url;
        Log.d("url", url);
        jObject = UtilFunctions.getJSONFromUrl(url);

        // This line is outside the try, so if getJSONFromUrl returns null, the exception leaves
        // orderCancel and ends the caller's loop with cancelled still false.
        Log.d("output", jObject.toString());
        try {
            JSONObject output = jObject.getJSONObject("response");
            if (output.getInt("confirmation") == 1) {
                Log.d("cancel response", "true returned from order cancel ");
            } else {
                Log.d("cancel response", "false returned from order cancel ");
                success = false;
            }
        } catch (Exception e) {
            Log.d("error", "in asking order");
            success = false;
        }
        return success;
    }

    /**
     * The payload is the order JSON stored in the "json" preference with driverContact added. If
     * that preference is missing, parsing "null" throws and the empty object built above is sent
     * instead.
     */
    boolean orderConfirm() {
        boolean success = true;
        JSONObject jObject = new JSONObject();
        try {
            //get json from Request Json on response of GCM
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String driverContact = sharedPref.getString("driverPhoneNo", "null");
            Log.e("driver contact", driverContact);

            String json = sharedPref.getString("json", "null");
            Log.e("JSON order", json);
            //adding to JSONObejct the driveContact
            jObject = new JSONObject(json);
            jObject.put("driverContact", driverContact);
        } catch (Exception e) {
            Log.d("error", "exception in making JSON ");
        }

        String url = jObject.toString();
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d("error", "exception  in encoding data ");
        }
        url = "https://driver-backend.example/api/driver/gcm/order/confirm/?data=" + url;
        Log.e("url", url);

        jObject = UtilFunctions.getJSONFromUrl(url);

        //*get confirmation parameter
        Log.e("output of confirm url", jObject.toString());
        try {
            // A confirmation of 0 marks the order refused; success stays true on this path, so the
            // retry loop in the caller stops, and confirmApiCall then starts a fresh
            // TrackingActivity with FROM set to 1 on the main thread.
            if (jObject.getInt("confirmation") == 0) {
                orderRefused = true;
            } else {
                // Unlike logout and cancel, confirmation is read from the top level, and
                // "response" must be the string "assigned". For example,
                // {"confirmation":1,"response":"pending"} gives false, and the request is retried.
                success = jObject.getInt("confirmation") == 1 && jObject.getString("response").equals("assigned");
            }

        } catch (Exception e) {
            Log.d("error", "in confirming order order");
            success = false;
        }
        return success;
    }
    /**
     * Checked in this order; all the missing ones are requested together in a single dialog.
     */
    String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE
    };
    /**
     * Returns true only when all three permissions are already granted. Otherwise it asks for the
     * missing ones and returns false without waiting for the answer.
     */
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();

        for (String p : permissions) {
            result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Request code that links checkPermissions to onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 5;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the result for MULTIPLE_PERMISSIONS is examined, and only its first entry.
            case MULTIPLE_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            }
        }
    }

    /**
     * Runs orderConfirm off the main thread behind a progress dialog that cannot be cancelled,
     * then switches the screen in onPostExecute.
     */
    class confirmApiCall extends AsyncTask<String, Void, Void> {
        ProgressDialog pdia;
        boolean confirmed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(TrackingActivity.this);
            pdia.setCancelable(false);
            pdia.setMessage("Confirming");
            pdia.show();
        }

        protected Void doInBackground(String... params) {
            try {
                // Retries orderConfirm with no delay and no attempt limit until it returns true.
                // If orderConfirm throws out of the loop, as it does when no reply came, the
                // order counts as not confirmed.
                while (!confirmed)
                    confirmed = orderConfirm();
            } catch (Exception e) {
                Log.d("error", "error in cancelling order");
                orderRefused = true;
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The refused check comes first because a refusal also leaves confirmed true.
            if (orderRefused) {
                orderRefused = false;
                pdia.dismiss();
                Toast.makeText(context, "Order not confirmed", Toast.LENGTH_SHORT).show();
                Intent trackingActivity = new Intent(context, TrackingActivity.class);
                Bundle extra = new Bundle();
                extra.putInt("FROM", 1);
                trackingActivity.putExtras(extra);
                context.startActivity(trackingActivity);
            } else if (confirmed) {
                // On a confirmed order, the reaching stage starts now: its start time in
                // milliseconds is saved with the state before the reaching buttons are set.
                pdia.dismiss();
                Constants.appState = "reaching";
                Constants.reachingTimeStart = System.currentTimeMillis();
                UtilFunctions.saveState(context);
                ReachingUiSetter.setReachingUi(bTrackingLeft, bTrackingRight, TrackingActivity.this);

            } else
                Toast.makeText(getBaseContext(), "cancel again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Repeats orderCancel off the main thread until it succeeds, or until an exception ends the
     * loop.
     */
    class cancelApiCall extends AsyncTask<String, Void, Void> {
        MaterialDialog materialDialog;
        ProgressDialog pdia;
        boolean cancelled = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(TrackingActivity.this);
            pdia.setMessage("Cancelling...");
            pdia.show();
        }

        protected Void doInBackground(String... params) {
            try {
                // No delay and no attempt limit: a reply without confirmation 1 is requested again
                // at once.
                while (!cancelled)
                    cancelled = orderCancel();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("error", "error in cancelling order");
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Success moves back to the "ask order" state and saves it, so a restarted activity
            // opens the asking screen.
            if (cancelled) {
                pdia.dismiss();
                Constants.orderAvailability = false;
                Constants.appState = "ask order";
                UtilFunctions.saveState(context);
                loadAskingOrderUi();

            } else
                Toast.makeText(getBaseContext(), "cancel again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the logout request in the background; the screen changes only if the server confirms.
     */
    private class callLogoutApi extends AsyncTask<String, Void, Void> {
        ProgressDialog pdia;
        boolean loggedOut;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(TrackingActivity.this);
            pdia.setMessage("Logout Request...");
            pdia.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // logoutRequest catches its own errors, so a failure arrives here as false rather than
            // an exception.
            loggedOut = logoutRequest();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pdia.dismiss();
            // On failure the progress dialog closes and the driver stays on this screen with no
            // message.
            if (loggedOut) {
                Constants.appState = "logged out";
                UtilFunctions.saveState(TrackingActivity.this);
                // CLEAR_TASK removes the existing activities, so back from the login screen does
                // not return here.
                Intent loginsignup = new Intent(TrackingActivity.this, LoginSignUpActivity.class);
                loginsignup.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginsignup);
                // The floating view service started by initializeView is stopped once the driver
                // is logged out.
                stopService(new Intent(TrackingActivity.this, FloatingViewService.class));
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer closes first; only a back press with the drawer closed reaches the
        // default handling.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Home needs no action, since this activity is the home screen.
        if (id == R.id.nav_home) {
            // already on the home screen
        } else if (id == R.id.nav_trip) {
            Intent intent = new Intent(this, TripDetailsActivity.class);
            // REORDER_TO_FRONT brings an existing instance of the activity forward instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (id == R.id.nav_rating) {
            Intent intent = new Intent(this, DriverRatingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (id == R.id.nav_editprofile) {
            Intent intent = new Intent(this, EditProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (id == R.id.nav_share) {
            shareIt();

        } else if (id == R.id.nav_logout) {
            new callLogoutApi().execute();
        }

        //close navigation drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes after every item; returning true marks the item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    // share the app link
    private void shareIt() {
        // Sends the link as plain text through the system chooser, so the driver picks the sharing
        // app.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "https://www.driverapp.example/";
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share link using"));
    }

    /**
     * Called after the navigation intent starts, so that the floating view service takes over
     * while this activity closes.
     */
    public void initializeView() {
        startService(new Intent(this, FloatingViewService.class));
        finish();
    }
}
