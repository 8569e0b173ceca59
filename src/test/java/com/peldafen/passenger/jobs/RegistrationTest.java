/*
 * Runs sign-up in LoginActivity, from the register button through RegisterFragment to either the
 * email form or the Facebook completion screen, and checks what standins.backend stored.
 * openRegister and fillEmailForm build a filled form that the email tests share; each refusal test
 * then changes one field and expects a dialog. answerFacebook answers the Facebook sign-in
 * activity with an empty OK result, after the test has set the account on LoginManager. Successful
 * paths end on ValidatePhoneNumberFragment, while refused ones stay on the form and must not send
 * POST /users.
 */
package com.peldafen.passenger.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.peldafen.passenger.AppTestBase;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.RegisterEmailFragment;
import com.peldafen.passenger.fragments.RegisterFragment;
import com.peldafen.passenger.fragments.ValidateFBFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6, 7 and 8: registration with email, and the completion of a Facebook sign-up.
 */
public class RegistrationTest extends AppTestBase {

    private LoginActivity openRegister() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(activity, R.id.register);
        screen(activity, RegisterFragment.class);
        return activity;
    }

    /**
     * The email typed on RegisterFragment must be carried over to RegisterEmailFragment before the
     * other fields are filled in. The phone is entered with typeAndLeave so its field loses focus,
     * which is when the number is expected to be rewritten: 0612345678 becomes +31612345678.
     */
    private LoginActivity fillEmailForm(String email) {
        LoginActivity activity = openRegister();
        type(activity, R.id.register_email, email);
        click(activity, R.id.register_continue);
        screen(activity, RegisterEmailFragment.class);
        assertEquals(email, ((TextView) view(activity, R.id.register_email)).getText().toString());
        type(activity, R.id.register_firstname, "Anna");
        type(activity, R.id.register_lastname, "de Wit");
        typeAndLeave(activity, R.id.register_phone_number, "0612345678");
        type(activity, R.id.register_password, "secret123");
        click(activity, R.id.terms_container);
        return activity;
    }

    @Test
    public void registersWithEmail() throws Exception {
        LoginActivity activity = fillEmailForm("anna@example.com");
        // The local number shows in international form once the field is left, and the user
        // created by continuing is a password user with that number, not yet verified.
        assertEquals("+31612345678", ((TextView) view(activity, R.id.register_phone_number)).getText().toString());
        click(activity, R.id.register_continue);
        screen(activity, ValidatePhoneNumberFragment.class);
        JSONObject user = standins.backend.user("anna@example.com");
        assertEquals("password", user.getString("type"));
        assertEquals("+31612345678", user.getString("phoneNumber"));
        assertFalse(user.getBoolean("phoneVerified"));
    }

    @Test
    public void takenEmailIsRefused() throws Exception {
        // The email is taken in standins.backend before the form is filled, so continuing must
        // show dialog_email_already_in_use and stay on RegisterEmailFragment.
        existingAccount("anna@example.com");
        LoginActivity activity = fillEmailForm("anna@example.com");
        click(activity, R.id.register_continue);
        assertEquals(activity.getString(R.string.dialog_email_already_in_use), dialogMessage());
        screen(activity, RegisterEmailFragment.class);
    }

    @Test
    public void shortPasswordIsRefused() {
        LoginActivity activity = fillEmailForm("anna@example.com");
        // The three characters abc replace the valid password from fillEmailForm and must be
        // refused as password_too_short.
        type(activity, R.id.register_password, "abc");
        click(activity, R.id.register_continue);
        assertEquals(activity.getString(R.string.password_too_short), dialogMessage());
    }

    /**
     * Clicking register_facebook starts an activity for result, which is answered with RESULT_OK
     * and an empty intent. The same start is also read off the plain started-activity queue, so
     * later checks of getNextStartedActivity, such as the wait for MainActivity, see only what the
     * app starts afterwards.
     */
    private static void answerFacebook(Activity activity) {
        click(activity.findViewById(R.id.register_facebook));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void completesFacebookSignUpWithTheSimNumber() throws Exception {
        // With both phone permissions granted and the SIM line set to 0687654321, the stored user
        // must get +31687654321 even though the test never types a number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS);
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setLine1Number("0687654321");
        LoginManager.getInstance().setAccount("fb-9", "Karel van Dam", "karel@example.com");
        LoginActivity activity = openRegister();
        answerFacebook(activity);
        screen(activity, ValidateFBFragment.class);
        click(activity, R.id.terms_container);
        click(activity, R.id.register_continue);
        screen(activity, ValidatePhoneNumberFragment.class);
        JSONObject user = standins.backend.user("karel@example.com");
        assertEquals("facebook", user.getString("type"));
        assertEquals("fb-9", user.getString("facebookId"));
        assertEquals("+31687654321", user.getString("phoneNumber"));
    }

    @Test
    public void knownFacebookAccountIsLoggedIn() throws Exception {
        LoginManager.getInstance().setAccount("fb-9", "Karel van Dam", "karel@example.com");
        // Runs the whole sign-up first so that fb-9 exists in standins.backend, then restarts the
        // app and signs up with the same account. That must raise dialog_account_exists_already,
        // whose neutral button leads to MainActivity being started.
        completesFacebookSignUpWithTheSimNumber();
        restartApp();
        LoginActivity activity = openRegister();
        answerFacebook(activity);
        assertEquals(activity.getString(R.string.dialog_account_exists_already), dialogMessage());
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        // The one-element array lets the lambda hand the started intent out of await.
        Intent[] started = new Intent[1];
        await("MainActivity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
    }

    /**
     * A phone made invalid after a valid one is refused while its field still has the focus.
     */
    @Test
    public void phoneMadeInvalidIsRefused() {
        LoginActivity activity = fillEmailForm("anna@example.com");
        // The field keeps its focus while 0612 is typed, so any rewrite on leaving the field has
        // not run when continue is pressed. The short number must still be caught there, and no
        // POST /users may be sent.
        view(activity, R.id.register_phone_number).requestFocus();
        type(activity, R.id.register_phone_number, "0612");
        click(activity, R.id.register_continue);
        assertEquals(activity.getString(R.string.error_invalid_phonenumber), dialogMessage());
        assertFalse(standins.backend.requests().contains("POST /users"));
    }

    /**
     * Without the phone permissions the screen is still titled; a name cleared after the Facebook
     * one was filled in is not sent.
     */
    @Test
    public void clearedFacebookNameIsNotSent() {
        LoginManager.getInstance().setAccount("fb-9", "Karel van Dam", "karel@example.com");
        LoginActivity activity = openRegister();
        answerFacebook(activity);
        screen(activity, ValidateFBFragment.class);
        assertEquals(activity.getString(R.string.title_register), ((TextView) view(activity, R.id.toolbar_title)).getText().toString());
        typeAndLeave(activity, R.id.register_phone_number, "0687654321");
        // The phone is typed by hand because this test grants no phone permissions. Emptying the
        // first name that came from the Facebook profile must keep the screen on
        // ValidateFBFragment.
        type(activity, R.id.register_firstname, "");
        click(activity, R.id.terms_container);
        click(activity, R.id.register_continue);
        screen(activity, ValidateFBFragment.class);
        assertFalse(standins.backend.requests().contains("POST /users"));
    }
}
