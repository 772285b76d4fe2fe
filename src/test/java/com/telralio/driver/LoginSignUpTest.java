/*
 * Robolectric tests for LoginSignUpActivity and its two fragments: sign-up, login, their field
 * checks and error toasts, and the kiosk password dialog in the options menu. The helpers build
 * the activity, let fragment transactions run by advancing the clock, and fill the sign-up form
 * with valid values. Each test then changes a field, clicks a button and checks toasts, started
 * activities, the default SharedPreferences and what the backend object received. The activity
 * field is shared state: each helper that builds an activity stores it there, and shown() and
 * kioskPassword read it.
 */
package com.telralio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginSignUpTest extends AppHost {

    /**
     * Set by signUpScreen or by the test itself; must be assigned before shown() or kioskPassword
     * is called.
     */
    LoginSignUpActivity activity;

    /**
     * Advances the clock 100 ms so pending fragment transactions commit, then returns whatever
     * fragment sits in R.id.frame, or null if none.
     */
    Fragment shown() {
        advance(100);
        return activity.getFragmentManager().findFragmentById(R.id.frame);
    }

    /**
     * A new activity shows the login fragment first; its loginSignUp link replaces it with the
     * sign-up fragment, which is then returned.
     */
    SignUpFragment signUpScreen() {
        activity = Robolectric.buildActivity(LoginSignUpActivity.class).setup().get();
        shown().getView().findViewById(R.id.loginSignUp).performClick();
        return (SignUpFragment) shown();
    }

    void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    /**
     * Fills every field with a value that passes the form checks, using the given phone number,
     * and picks the vehicle by clicking the ecco button. Tests then spoil one field to hit one
     * check.
     */
    void fillSignUp(SignUpFragment signUp, String phone) {
        type(signUp, R.id.driverName, "Meena");
        type(signUp, R.id.phoneNumber, phone);
        type(signUp, R.id.password, "secret1");
        type(signUp, R.id.driverLicense, "KA01-2020");
        type(signUp, R.id.locality, "Indiranagar");
        signUp.getView().findViewById(R.id.ecco).performClick();
    }

    @Test
    public void signUpStoresTheDriverAndOpensTracking() throws Exception {
        SignUpFragment signUp = signUpScreen();
        fillSignUp(signUp, "5550100999");
        signUp.getView().findViewById(R.id.signup).performClick();
        // A successful sign-up ends by starting an activity, so this waits for the server round
        // trip before the stored values are read.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Map<String, Object> driver = backend.drivers.get("5550100999");
        // Clicking ecco is stored on the server as the vehicle type "EECO".
        assertEquals("EECO", driver.get("vehicleType"));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(driver.get("driverId"), pref.getString("driverId", null));
        assertEquals("Indiranagar", pref.getString("dirverLocality", null));
        assertEquals("secret1", pref.getString("remember_pass", null));
        assertEquals(driver.get("email"), pref.getString("driverEmail", null));
        // The password must travel in a request body, never in a URL; the URL list is the
        // assertion message so a failure shows it.
        assertFalse(backend.urls.toString(), backend.urls.toString().contains("secret1"));
        assertEquals("ask order", pref.getString("state", null));
        Intent tracking = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackingActivity.class.getName(), tracking.getComponent().getClassName());
        // FROM 1 opens tracking in the order-asking state, matching the stored state "ask order".
        assertEquals(1, tracking.getIntExtra("FROM", 0));
    }

    @Test
    public void signUpOfAKnownPhoneIsRefusedAndItsLoginTextGoesBack() throws Exception {
        // Puts the driver with phone 5550100111 in place, so signing up with that phone collides
        // with an existing record.
        loggedInDriver();
        SignUpFragment signUp = signUpScreen();
        fillSignUp(signUp, "5550100111");
        signUp.getView().findViewById(R.id.signup).performClick();
        waitFor(() -> "Already A Moovo Driver".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // With the backend stopped the same request cannot connect, which gives the generic
        // failure toast instead of the duplicate one.
        backend.stop();
        signUp.getView().findViewById(R.id.signup).performClick();
        waitFor(() -> "SignUp Request failed, try again".equals(ShadowToast.getTextOfLatestToast()));

        // The sign-in link reacts to a touch-down event rather than a click, so a raw ACTION_DOWN
        // MotionEvent is dispatched.
        signUp.getView().findViewById(R.id.signupLogin).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(shown() instanceof LoginFragment);
    }

    @Test
    public void signUpChecksEachFieldBeforeSending() throws Exception {
        SignUpFragment signUp = signUpScreen();
        // Each row is a view id name, a bad value and the expected toast. The phone has 9 digits
        // against the valid 10, and the passwords have 4 and 11 characters, just outside 5 to 10.
        String[][] cases = {{"phoneNumber", "555010099", "Enter correct phone number"},
                {"password", "abcd", "Password Length should be between 5 to 10"},
                {"password", "abcdefghijk", "Password Length should be between 5 to 10"},
                {"driverLicense", "", "Enter License Number"}, {"locality", "", "Enter a Locality"}};
        for (String[] c : cases) {
            // The form is refilled with valid values first, so only the field named in the row is
            // wrong.
            fillSignUp(signUp, "5550100999");
            // Turns the id name from the row into a resource id at run time.
            type(signUp, activity.getResources().getIdentifier(c[0], "id", activity.getPackageName()), c[1]);
            signUp.getView().findViewById(R.id.signup).performClick();
            // The field name is the assertion message, so a failure names the case.
            assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
        }
        SignUpFragment fresh = new SignUpFragment();
        activity.getFragmentManager().beginTransaction().replace(R.id.frame, fresh).commit();
        shown();
        fillSignUp(fresh, "5550100999");
        // fillSignUp has just picked a vehicle, so clearing buttonChecked afterwards leaves every
        // other field valid and only the vehicle missing.
        fresh.buttonChecked = null;
        fresh.getView().findViewById(R.id.signup).performClick();
        assertEquals("Select a Vehicle", ShadowToast.getTextOfLatestToast());

        // A null active network makes the app report no connection before it sends anything.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fresh.getView().findViewById(R.id.signup).performClick();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        // None of the rejected attempts reached the server, so no driver was stored.
        assertTrue(backend.drivers.isEmpty());
    }

    @Test
    public void loginSavesTheDriverAndOpensTracking() throws Exception {
        // The extra fields put on the server record are what login must copy into the preferences.
        loggedInDriver().put("vehicleType", "TATA ACE");
        backend.drivers.get("5550100111").put("locality", "Indiranagar");
        backend.drivers.get("5550100111").put("driverLicense", "KA01-2020");
        backend.drivers.get("5550100111").put("email", "meena@mail.example");
        // Clears the preferences so every value checked afterwards can only have come from the
        // login reply.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        activity = Robolectric.buildActivity(LoginSignUpActivity.class).setup().get();
        Fragment login = shown();
        type(login, R.id.loginPhoneNumber, "5550100111");
        type(login, R.id.loginPassword, "secret1");
        login.getView().findViewById(R.id.login).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("DRV7", pref.getString("driverId", null));
        assertEquals("Meena", pref.getString("driverName", null));
        // The vehicle type is stored under the key "vehivle_type", spelled as the app uses it.
        assertEquals("TATA ACE", pref.getString("vehivle_type", null));
        assertEquals("secret1", pref.getString("remember_pass", null));
        assertEquals("meena@mail.example", pref.getString("driverEmail", null));
        assertFalse(backend.urls.toString().contains("secret1"));
        assertEquals("ask order", pref.getString("state", null));
        assertEquals(TrackingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldKeepsTheLoginScreen() throws Exception {
        loggedInDriver();
        activity = Robolectric.buildActivity(LoginSignUpActivity.class).setup().get();
        Fragment login = shown();
        // With both fields empty the phone check fails first, and its toast is shown.
        login.getView().findViewById(R.id.login).performClick();
        assertEquals("Enter correct phone number", ShadowToast.getTextOfLatestToast());
        type(login, R.id.loginPhoneNumber, "5550100111");
        type(login, R.id.loginPassword, "wrong12");
        login.getView().findViewById(R.id.login).performClick();
        waitFor(() -> "Wrong phone number or password".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected login starts no activity, so the login screen stays.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    /**
     * Opens the kiosk dialog from the menu, types the password and confirms. The toast count is
     * read before waiting, so the wait ends only on a toast from this attempt and not on an
     * earlier one.
     */
    void kioskPassword(String password) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_kiosk);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(password);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        int toasts = ShadowToast.shownToastCount();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void theKioskPasswordSwitchesKioskModeAndAWrongOneDoesNot() throws Exception {
        activity = Robolectric.buildActivity(LoginSignUpActivity.class).setup().get();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The correct password switches kiosk mode on.
        kioskPassword(KIOSK_PASSWORD);
        assertEquals("Kiosk Mode enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(pref.getBoolean("pref_kiosk_mode", false));
        kioskPassword("guess");
        // A wrong password leaves the setting as it was and only shows "cancel again".
        assertEquals("cancel again", ShadowToast.getTextOfLatestToast());
        assertFalse(backend.urls.toString().contains(KIOSK_PASSWORD));
        assertTrue(pref.getBoolean("pref_kiosk_mode", false));
        // The same correct password a second time switches kiosk mode off again.
        kioskPassword(KIOSK_PASSWORD);
        assertEquals("Kiosk Mode disabled", ShadowToast.getTextOfLatestToast());
    }
}
