/*
 * Exercises account screens end to end through Robolectric: the forgot-password form reached from
 * the login screen, logging out from the main screen's drawer, a session the server has expired,
 * and the dialog shown when back is pressed on the first screen. openForgotPassword makes the same
 * two taps a user makes and checks each screen on the way. openMain signs in and sets a default
 * payment method preference, so logout can be seen to clear it. assertLoginStarted serves both
 * logout paths by waiting for an explicit LoginActivity intent.
 */
package com.peldafen.passenger.jobs;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.peldafen.passenger.AppTestBase;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.fragments.ForgotPasswordFragment;
import com.peldafen.passenger.fragments.LoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5, 39 and 43: reset a forgotten password, log out, confirm closing the app.
 */
public class AccountTest extends AppTestBase {

    private LoginActivity openForgotPassword() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(activity, R.id.login);
        screen(activity, LoginFragment.class);
        click(activity, R.id.login_forgot_password);
        screen(activity, ForgotPasswordFragment.class);
        return activity;
    }

    @Test
    public void resetsAForgottenPassword() throws Exception {
        existingAccount("anna@example.com");
        LoginActivity activity = openForgotPassword();
        type(activity, R.id.forgot_password_email, "anna@example.com");
        click(activity, R.id.forgot_password_button);
        // The success dialog must show before the backend's record is checked. Closing it with the
        // neutral button returns to the login form.
        assertEquals(activity.getString(R.string.pasword_reset_successful), dialogMessage());
        assertTrue(standins.backend.passwordResetSent("anna@example.com"));
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        screen(activity, LoginFragment.class);
    }

    @Test
    public void unknownOrInvalidEmailIsNotReset() {
        LoginActivity activity = openForgotPassword();
        // "anna@" has no domain, so it is refused as an invalid address. The second address was
        // never registered, so it is refused as unknown instead.
        type(activity, R.id.forgot_password_email, "anna@");
        click(activity, R.id.forgot_password_button);
        assertEquals(activity.getString(R.string.error_invalid_email), dialogMessage());
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        type(activity, R.id.forgot_password_email, "nobody@example.com");
        click(activity, R.id.forgot_password_button);
        assertEquals(activity.getString(R.string.user_not_found), dialogMessage());
    }

    private MainActivity openMain() {
        signIn("anna@example.com", true);
        Application.setPrefString(R.string.shared_pref_default_paymentmethod, "kept-until-logout");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void assertLoginStarted(MainActivity main) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents without a component
        // are passed over and the wait keeps reading until an explicit one appears.
        await("LoginActivity", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null
                && started[0].getComponent() != null);
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void logsOutFromTheDrawer() {
        MainActivity main = openMain();
        // The token is read before logout. The last assertion shows there was one, so a null
        // afterwards means logout cleared it.
        String token = Backend.getDefault().getRestAdapter().getAccessToken();
        NavigationView drawer = (NavigationView) view(main, R.id.drawer_nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_drawer_logout, 0);
        assertLoginStarted(main);
        assertNull(Backend.getDefault().getUserManager().getUserRepository().getCurrentUserId());
        assertNull(Backend.getDefault().getRestAdapter().getAccessToken());
        assertEquals("", Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""));
        assertNotNull(token);
    }

    @Test
    public void expiredSessionLogsOut() {
        signIn("anna@example.com", true);
        // Sessions expire after sign-in and before MainActivity is built, so the activity starts
        // with a session the backend no longer accepts.
        standins.backend.expireSessions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertLoginStarted(main);
        assertNull(Backend.getDefault().getUserManager().getUserRepository().getCurrentUserId());
    }

    @Test
    public void backOnTheFirstScreenAsksToCloseTheApp() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.close_app), dialogMessage());
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The returned text is not used; the call checks that the dialog is up again before its
        // positive button is pressed.
        dialogMessage();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * The answer to a reset the user went back from shows nothing.
     */
    @Test
    public void resetAnsweredAfterLeavingIsDropped() {
        LoginActivity activity = openForgotPassword();
        type(activity, R.id.forgot_password_email, "nobody@example.com");
        // An unknown address would otherwise get the user_not_found alert, so no alert after going
        // back shows that the late answer was dropped.
        tapAndLeave(activity, tap(activity, R.id.forgot_password_button), standins.backend, "POST /users/reset");
        screen(activity, LoginFragment.class);
        assertNoAlert();
    }
}
