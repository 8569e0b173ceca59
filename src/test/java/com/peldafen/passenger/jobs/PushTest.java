/*
 * Drives the passenger app under Robolectric to check push handling and network loss. The push
 * helper builds a GCM receive intent that carries a status update for one ride, then starts
 * MyGcmListenerService with it. Each push test first moves the ride on in standins.backend and
 * then delivers the matching push. In the foreground a dialog is expected whose buttons lead to
 * the ride screen and refresh it. In the background a notification is expected whose saved tap
 * intent opens the ride, or the main screen once the ride can no longer be fetched.
 */
package com.peldafen.passenger.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.peldafen.passenger.AppTestBase;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.MyGcmListenerService;
import com.peldafen.passenger.R;
import com.peldafen.passenger.RegistrationIntentService;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.MainFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 40: push notifications about the ride; job 41: losing the network.
 */
public class PushTest extends AppTestBase {

    /**
     * Delivers a push as the GCM host does: an intent to the listener service.
     */
    private static void push(String rideId, String title, String message) {
        // The action is the GCM receive action, and the extras give the sender topic, the message
        // type, the ride id, and the title and body that the tests later find in the dialog or the
        // notification.
        Intent delivered = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "/topics/global").putExtra("type", "status_update").putExtra("rideId", rideId)
                .putExtra("title", title).putExtra("message", message);
        // Builds the service around the intent and calls onStartCommand with flags 0 and start id
        // 1, so the push reaches the listener without a GCM connection.
        Robolectric.buildService(MyGcmListenerService.class, delivered).create().startCommand(0, 1);
        await("the push", () -> true);
    }

    @Test
    public void registersTheDeviceForPushes() throws Exception {
        signIn("anna@example.com", true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records started services instead of running them, so the test takes the
        // intent that MainActivity's setup started and runs RegistrationIntentService by hand.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        await("the installation", () -> !standins.backend.installations().isEmpty());
        JSONObject installation = standins.backend.installations().get(0);
        // The installation must belong to the signed-in user, matched by the id that
        // standins.backend holds for that account.
        assertEquals(standins.backend.user("anna@example.com").getString("id"), installation.getString("userId"));
        String token = installation.getString("deviceToken");
        // Topics are read back from the shared preferences named com.google.android.gms.gcm, keyed
        // by the device token of the installation.
        await("the topic", () -> {
            Set<String> topics = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE)
                    .getStringSet(token, null);
            return topics != null && topics.contains("/topics/global");
        });
    }

    @Test
    public void pushWhileInFrontShowsADialogThatOpensTheRide() throws Exception {
        signIn("anna@example.com", true);
        String ride = placeOrder(45);
        standins.backend.dispatch(ride, "accepted");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen(main, MainFragment.class);
        // MainActivity is in front, so the push must appear as a dialog carrying the push message.
        push(ride, "Taxi booked", "A driver accepted your ride");
        assertEquals("A driver accepted your ride", dialogMessage());
        // The negative button opens the ride, and the ride passed in the fragment's arguments
        // under bundle_ride must be this one.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        ActiveRideFragment active = screen(main, ActiveRideFragment.class);
        assertEquals(ride, ((com.peldafen.passenger.data.models.Ride) active.getArguments()
                .getSerializable(main.getString(R.string.bundle_ride))).getId());

        // A second push arrives while ActiveRideFragment is showing; its positive button must make
        // the fragment reload the now started ride until the toolbar reads title_to_destination.
        standins.backend.dispatch(ride, "started");
        push(ride, "On the way", "You are on your way");
        assertEquals("You are on your way", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        await("the refreshed ride", () -> main.getString(R.string.title_to_destination).equals(
                ((android.widget.TextView) active.getView().findViewById(R.id.toolbar_title)).getText().toString()));
    }

    @Test
    public void pushInTheBackgroundIsANotificationThatOpensTheRide() throws Exception {
        signIn("anna@example.com", true);
        String ride = placeOrder(45);
        standins.backend.dispatch(ride, "accepted");
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing and stopping the only activity puts the app in the background, where the push
        // must not show a dialog.
        running.pause().stop();
        push(ride, "Taxi booked", "A driver accepted your ride");
        // The latest dialog may be null or left over, so only a dialog that is showing fails the
        // check.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Taxi booked", shadowOf(notification).getContentTitle().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // A copy is kept so that the same tap can be replayed on a second launch, without relying
        // on the first activity leaving its intent unchanged.
        Intent tapAgain = new Intent(tap);
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        ActiveRideFragment active = screen(opened, ActiveRideFragment.class);
        assertEquals(ride, ((com.peldafen.passenger.data.models.Ride) active.getArguments()
                .getSerializable(opened.getString(R.string.bundle_ride))).getId());

        // A ride that can no longer be fetched leaves the main screen.
        standins.backend.deleteRide(ride);
        screen(Robolectric.buildActivity(MainActivity.class, tapAgain).setup().get(), MainFragment.class);
    }

    @Test
    public void losingTheNetworkIsToldToTheUser() {
        signIn("anna@example.com", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and no networks at all, the broadcast of CONNECTIVITY_ACTION
        // imitates the system's report of a lost connection; MainActivity must answer it with the
        // no_network_available_message toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).clearAllNetworks();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("the message", () -> main.getString(R.string.no_network_available_message).equals(ShadowToast.getTextOfLatestToast()));
    }
}
