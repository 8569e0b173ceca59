/*
 * Logs in through the Facebook and Google buttons of LoginFragment, with the account chosen
 * beforehand on LoginManager or on GoogleSignInApi. registerAndLeave creates such a user, verifies
 * its phone and logs it out through Backend's UserManager, then restarts the app, so the later
 * login finds a known account. signInWith answers the activity started for result as the user
 * would. The outcomes checked are MainActivity being started, an offer to register an unknown
 * account, or the login screen staying.
 */
package com.peldafen.passenger.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.peldafen.passenger.AppTestBase;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.fragments.LoginFragment;
import com.peldafen.passenger.fragments.ValidateFBFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3 and 4: log in with Facebook and with Google, through their stand-ins.
 */
public class SocialLoginTest extends AppTestBase {

    private LoginActivity openLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(activity, R.id.login);
        screen(activity, LoginFragment.class);
        return activity;
    }

    /**
     * Taps the button, and answers the sign-in activity it starts as the user would.
     */
    private static void signInWith(Activity activity, int button) {
        click(activity.findViewById(button));
        // The start is also taken off the plain queue, so assertMainStarted sees only the activity
        // the app starts after the sign-in.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        await("the sign-in result", () -> true);
    }

    private static void assertMainStarted(Activity activity) {
        // The one-element array carries the started intent out of the lambda.
        Intent[] started = new Intent[1];
        await("MainActivity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
    }

    private void registerAndLeave(String type, String id) throws Exception {
        // Each call gets its own Result, and the next step starts only after get on it returns.
        // That way verifyPhone has the registered user, and logout is done before the restart. Any
        // type other than facebook registers a Google user.
        Result<User> registered = new Result<>();
        if ("facebook".equals(type)) {
            Backend.getDefault().getUserManager().registerFacebookUser("Piet", "Jansen", "piet@example.com", "+31612345678", id, "token", registered);
        } else {
            Backend.getDefault().getUserManager().registerGoogleUser("Piet", "Jansen", "piet@example.com", "+31612345678", id, "token", registered);
        }
        Result<User> verified = new Result<>();
        // The verification code is read from standins.backend for the same email.
        registered.get().verifyPhone(standins.backend.phoneCode("piet@example.com"), verified);
        verified.get();
        Result<Void> out = new Result<>();
        Backend.getDefault().getUserManager().logout(out);
        out.get();
        restartApp();
    }

    @Test
    public void logsInWithFacebook() throws Exception {
        registerAndLeave("facebook", "fb-1");
        LoginManager.getInstance().setAccount("fb-1", "Piet Jansen", "piet@example.com");
        LoginActivity activity = openLogin();
        signInWith(activity, R.id.login_facebook);
        assertMainStarted(activity);
    }

    @Test
    public void unknownFacebookAccountOffersRegistration() {
        LoginManager.getInstance().setAccount("fb-2", "Karel van Dam", "karel@example.com");
        LoginActivity activity = openLogin();
        signInWith(activity, R.id.login_facebook);
        // fb-2 was never registered, so the app must answer No account, and its positive button
        // opens ValidateFBFragment filled from the profile.
        assertEquals("No account", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        screen(activity, ValidateFBFragment.class);
        assertEquals("Karel", ((TextView) view(activity, R.id.register_firstname)).getText().toString());
        // From Karel van Dam the test expects the last name to be only the last word, Dam.
        assertEquals("Dam", ((TextView) view(activity, R.id.register_lastname)).getText().toString());
        assertEquals("karel@example.com", ((TextView) view(activity, R.id.register_email)).getText().toString());
    }

    @Test
    public void logsInWithGoogle() throws Exception {
        registerAndLeave("google", "g-1");
        // The Google account gets id g-1, the same id that was registered above.
        GoogleSignInApi.signIn(new GoogleSignInAccount("g-1", "id-token", "Piet Jansen", "piet@example.com"));
        LoginActivity activity = openLogin();
        signInWith(activity, R.id.login_google);
        assertMainStarted(activity);
    }

    @Test
    public void withoutAccountsOnTheDeviceTheLoginScreenStays() {
        LoginActivity activity = openLogin();
        signInWith(activity, R.id.login_facebook);
        assertNull(ShadowDialog.getLatestDialog());
        signInWith(activity, R.id.login_google);
        assertEquals(activity.getString(R.string.error_google_login_failed), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
        screen(activity, LoginFragment.class);
    }
}
