package com.peldafen.passenger.jobs;

import android.content.Intent;
import android.view.View;

import com.peldafen.passenger.AppTestBase;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.LoginFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: log in with email and password.
 */
public class LoginTest extends AppTestBase {

    /**
     * Leaves the activity on the email form with only the email typed; each test types its own
     * password.
     */
    private LoginActivity openLogin(String email, String password) throws Exception {
        existingAccount(email);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(activity, R.id.login);
        screen(activity, LoginFragment.class);
        type(activity, R.id.login_email, email);
        return activity;
    }

    @Test
    public void logsInWithEmailAndPassword() throws Exception {
        LoginActivity activity = openLogin("anna@example.com", "secret123");
        // With only the email typed, the login button is still hidden.
        assertEquals(View.GONE, view(activity, R.id.login_email_button).getVisibility());
        type(activity, R.id.login_email_password, "secret123");
        click(activity, R.id.login_email_button);
        // A one-slot array carries the intent out of the lambda, because a Java lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        await("MainActivity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void wrongPasswordMeansNoAccount() throws Exception {
        LoginActivity activity = openLogin("anna@example.com", "secret123");
        type(activity, R.id.login_email_password, "not-it");
        click(activity, R.id.login_email_button);
        assertEquals("login failed, No account", dialogMessage());
    }

    @Test
    public void phoneToVerifyAgainLeadsToVerification() throws Exception {
        LoginActivity activity = openLogin("anna@example.com", "secret123");
        // Set after the form is open but before login, so the backend's answer to this login asks
        // for the phone to be verified again.
        standins.backend.requirePhoneVerification("anna@example.com");
        type(activity, R.id.login_email_password, "secret123");
        click(activity, R.id.login_email_button);
        screen(activity, ValidatePhoneNumberFragment.class);
    }
}
