// Stand-in for the Google Play services client API (a client of the Play services host app, which
// no machine here has): only the members this project calls.
// Topic subscriptions are kept on this device: only a token that InstanceID made can subscribe.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    private final Context context;

    private GcmPubSub(Context context) {
        this.context = context;
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context.getApplicationContext());
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]{1,900}")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        SharedPreferences tokens = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        if (registrationToken == null || !tokens.getAll().containsValue(registrationToken)) {
            throw new IOException("INVALID_PARAMETERS");
        }
        SharedPreferences topics = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
        Set<String> subscribed = new HashSet<>(topics.getStringSet(registrationToken, new HashSet<String>()));
        subscribed.add(topic);
        topics.edit().putStringSet(registrationToken, subscribed).commit();
    }
}
