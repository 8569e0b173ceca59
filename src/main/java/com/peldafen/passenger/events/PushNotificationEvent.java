/*
 * Wraps a push notification bundle as an event, pulling out title, message, type, ride id and an
 * active flag while keeping the original bundle too. It is Parcelable so it can travel in intents
 * or saved state; writeToParcel and the Parcel constructor move the bundle and fields in one fixed
 * order.
 */
package com.peldafen.passenger.events;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PushNotificationEvent implements Parcelable {
    private final String title;
    private final String message;
    private final String rideId;
    private final String type;
    private final String action;
    private final boolean rideActive;
    private final Bundle originalPushNotification;

    /**
     * Reads the string keys title, message, type and rideId, any of which is null if absent; a
     * missing active key counts as false. action is never taken from the bundle and stays null.
     */
    public PushNotificationEvent(Bundle bundle) {
        originalPushNotification = bundle;
        title = bundle.getString("title");
        message = bundle.getString("message");
        type = bundle.getString("type");
        rideId = bundle.getString("rideId");
        rideActive = bundle.getBoolean("active", false);
        action = null;
    }

    /**
     * Must read in exactly the order writeToParcel writes: bundle, title, message, type, rideId,
     * action, then the active byte.
     */
    protected PushNotificationEvent(Parcel in) {
        originalPushNotification = in.readBundle();
        title = in.readString();
        message = in.readString();
        type = in.readString();
        rideId = in.readString();
        action = in.readString();
        rideActive = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(originalPushNotification);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(type);
        dest.writeString(rideId);
        dest.writeString(action);
        dest.writeByte((byte) (rideActive ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PushNotificationEvent> CREATOR = new Creator<PushNotificationEvent>() {
        @Override
        public PushNotificationEvent createFromParcel(Parcel in) {
            return new PushNotificationEvent(in);
        }

        @Override
        public PushNotificationEvent[] newArray(int size) {
            return new PushNotificationEvent[size];
        }
    };

    public Bundle getOriginalPushNotification() {
        return originalPushNotification;
    }

    /**
     * Returns true for every notification.
     */
    public boolean shouldShowDialog() {
        return true;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getAction() {
        return action;
    }


    public String getRideId() {
        return rideId;
    }

    public String getType() {
        return type;
    }

    public boolean isRideActive() {
        return rideActive;
    }
}
