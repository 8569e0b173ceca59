/*
 * Receives GCM messages and routes each one by whether an EventBus subscriber exists. If one does,
 * the message is posted as a sticky PushNotificationEvent; if not, a system notification is shown,
 * and tapping it opens MainActivity with the event in the "notification" extra, which MainActivity
 * reads in onCreate or onNewIntent.
 */
package com.peldafen.passenger;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.peldafen.passenger.events.PushNotificationEvent;

import de.greenrobot.event.EventBus;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String message, Bundle bundle) {

        // String.valueOf turns a missing key into the text "null" rather than a null reference.
        String msg = String.valueOf(bundle.getString("message"));
        String title = String.valueOf(bundle.getString("title"));
        // A missing id yields 0, so such messages share notification id 0 and replace each other.
        int id = bundle.getInt("id");

        Log.d(TAG, "From: " + message);
        Log.d(TAG, "Message: " + msg);


        if (message.startsWith("/topics/")) {
            // message received from some topic.
        }

        sendNotification(id,title,msg, bundle);
    }

    /**
     * Hands the received GCM message to a subscriber via EventBus, or shows
     * a notification when nobody is subscribed.
     * @param tag the id of the notification
     * @param title the title of the message
     * @param message the message to show
     * @param bundle the bundle to send
     */
    private void sendNotification(int tag,String title, String message, Bundle bundle) {


        Log.e(TAG, "sendNotification: push binnen");
        // True while any PushNotificationEvent subscriber is registered, for example MainActivity
        // between onResume and onPause.
        if (EventBus.getDefault().hasSubscriberForEvent(PushNotificationEvent.class)) {
            // Clears sticky events of every type, so this event becomes the only one left.
            EventBus.getDefault().removeAllStickyEvents();
            PushNotificationEvent event = new PushNotificationEvent(bundle);
            EventBus.getDefault().postSticky(event);
            Log.e(TAG, "sendNotification: eventbus");
        }else {
            PushNotificationEvent event = new PushNotificationEvent(bundle);
            Log.e(TAG, "sendNotification: bundle "+bundle.getString("message"));
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK is required when starting an activity from a service. CLEAR_TOP reuses a
            // running MainActivity, which then receives the intent in onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("notification", event);

            // With request code 0 and FLAG_UPDATE_CURRENT, the latest notification's extras
            // replace those of an earlier pending intent, and FLAG_ONE_SHOT lets it fire only
            // once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The message's id serves as the notification id, so a later message with the same id
            // replaces this notification.
            notificationManager.notify(tag /* ID of notification */, notificationBuilder.build());
            Log.e(TAG, "sendNotification: in balk gemaakt");
        }
    }
}
