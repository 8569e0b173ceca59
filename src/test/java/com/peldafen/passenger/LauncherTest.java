/*
 * Drives LoginActivity, the entry screen, through Robolectric in two start-up cases. With no one
 * signed in, it must stay put, show the login and register buttons and start nothing. With a
 * signed-in account that already has a saved card, a simulated restart must forward to
 * MainActivity, store the device's country as the account language, load the card and its payment
 * method, and bring up the main screen with its map and order panels. The second test changes the
 * default locale and puts it back in a finally block, so later tests see the device's own.
 */
package com.peldafen.passenger;

import android.content.Intent;
import android.view.View;

import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.MapFragment;
import com.peldafen.passenger.fragments.OrderFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, and job 1: resume a session at start-up.
 */
public class LauncherTest extends AppTestBase {

    @Test
    public void showsLoginScreenWhenNobodyIsSignedIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The condition is true from the start, so the call only gives the helper one pass before
        // the buttons are read.
        await("the login check", () -> true);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.register).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void resumesVerifiedUserOnTheMainScreen() throws Exception {
        signIn("anna@example.com", true);
        PaymentData card = Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(new HashMap<String, Object>());
        card.setPaymentMethodId("5a1c0e2f9b8d4c0012000104");
        Result<Void> saved = new Result<>();
        card.save(saved);
        // Waiting on the save before restartApp means the card exists on the backend when the
        // start-up code looks for it.
        saved.get();
        restartApp();
        Locale device = Locale.getDefault();
        // The locale is changed after the restart and before the activity is built, so start-up
        // sees it. The language check below then expects its country part, NL, rather than the
        // language part, nl.
        Locale.setDefault(new Locale("nl", "NL"));
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            Intent[] started = new Intent[1];
            // getNextStartedActivity removes the intent it returns, so the lambda keeps it in the
            // array for the checks that follow.
            await("MainActivity to start", () -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
            assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
            assertEquals("NL", standins.backend.user("anna@example.com").getString("language"));
            await("the payment data", () -> Application.getPaymentData(card.getId()) != null);
            assertEquals("adyen_cc", Application.getSharedInstance().getPaymentMethodTag("5a1c0e2f9b8d4c0012000104"));

            // The activity is built from the very intent LoginActivity started, so whatever that
            // intent carries reaches the main screen.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
            MainFragment screen = screen(main, MainFragment.class);
            await("map and order panel", () -> screen.getChildFragmentManager().findFragmentByTag("order") instanceof OrderFragment);
            assertTrue(screen.getChildFragmentManager().findFragmentByTag("map") instanceof MapFragment);
        } finally {
            Locale.setDefault(device);
        }
    }
}
