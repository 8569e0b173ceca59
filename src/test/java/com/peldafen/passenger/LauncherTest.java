package com.peldafen.passenger;

import android.content.Intent;
import android.view.View;

import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.MapFragment;
import com.peldafen.passenger.fragments.OrderFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LauncherTest extends AppTestBase {

    @Test
    public void showsLoginScreenWhenNobodyIsSignedIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await("the login check", () -> true);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.register).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void takesVerifiedUserToMainScreen() throws Exception {
        signIn("anna@example.com", true);
        restartApp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent[] started = new Intent[1];
        await("MainActivity to start", () -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
        await("the main screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        MainFragment screen = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        await("map and order panel", () -> screen.getChildFragmentManager().findFragmentByTag("order") instanceof OrderFragment);
        assertTrue(screen.getChildFragmentManager().findFragmentByTag("map") instanceof MapFragment);
    }
}
