/*
 * Registers the device for push messages with the backend. It builds an installation for the
 * current user, fetches a messaging token if the installation lacks one, saves the installation,
 * and then subscribes the token to each topic in TOPICS. The outcome of the save is stored in the
 * default SharedPreferences under SENT_TOKEN_TO_SERVER. Each save callback and the token-failure
 * path end in done(), which sends the local REGISTRATION_COMPLETE broadcast. onHandleIntent runs
 * on the IntentService worker thread, while save callbacks may arrive on another thread, which
 * subscribeTopics checks for.
 */
package com.peldafen.passenger;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.galdano.android.loopback.LocalInstallation;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.data.managers.Backend;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Each name is subscribed with a "/topics/" prefix, so "global" becomes "/topics/global".
     */
    private static final String[] TOPICS = {"global"};
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    public RegistrationIntentService() {
        // The name passed to super is used for the worker thread that runs onHandleIntent.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.i(TAG, "Register time!: ");
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final LocalInstallation installation = new LocalInstallation(getApplicationContext(), Backend.getDefault().getRestAdapter());
        installation.setAppId("YOUR_LOOPBACK_APP_ID");
        installation.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
        // If the installation already holds a device token, no new token is requested; the
        // installation is only saved again with the current user id.
        if (installation.getDeviceToken() != null) {
            installation.save(new VoidCallback() {
                @Override
                public void onSuccess() {
                    try {

                        RegistrationIntentService.this.subscribeTopics(installation.getDeviceToken());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The flag is set to true even if subscribing threw an IOException, because
                    // that exception is caught above; the flag reflects only whether the save
                    // succeeded.
                    sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                    done();
                }

                @Override
                public void onError(Throwable t) {
                    sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                    done();
                }
            });
        } else {
            try {
                InstanceID instanceID = InstanceID.getInstance(Application.getSharedInstance().getApplicationContext());
                // The token request blocks while it contacts the messaging service, which is
                // acceptable here because onHandleIntent runs off the main thread.
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                Log.i(TAG, "GCM Registration Token received");
                installation.setDeviceToken(token);

                installation.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                        try {

                            RegistrationIntentService.this.subscribeTopics(installation.getDeviceToken());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        done();
                    }

                    @Override
                    public void onError(Throwable t) {
                        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                        done();
                    }
                });
            } catch (Exception e) {
                // Any exception while getting the token or starting the save ends here; it records
                // false and still broadcasts completion so that listeners are not left waiting.
                Log.d(TAG, "Failed to complete token refresh", e);
                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                done();
            }
        }
    }

    private void done() {
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        // The broadcast goes through LocalBroadcastManager, so only receivers inside this app
        // process see it.
        LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(registrationComplete);
    }


    private void subscribeTopics(final String token) throws IOException {
        // Subscribing is a blocking network call. When called on the main thread, for example from
        // a save callback delivered there, the work is moved to BackgroundExecutor, and each
        // topic's IOException is caught so the remaining topics are still tried.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            BackgroundExecutor.executeOnBackground(new Runnable() {
                @Override
                public void run() {
                    GcmPubSub pubSub = GcmPubSub.getInstance(RegistrationIntentService.this);
                    for (String topic : TOPICS) {
                        try {
                            pubSub.subscribe(token, "/topics/" + topic, null);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            for (String topic : TOPICS) {
                // On a worker thread, the first IOException stops the loop and propagates to the
                // caller, which catches and logs it.
                pubSub.subscribe(token, "/topics/" + topic, null);
            }
        }
    }
}
