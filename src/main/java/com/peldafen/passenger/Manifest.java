package com.peldafen.passenger;

/**
 * Holds the custom permission string used for GCM message delivery.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission Required to receive GCM messages from Google Cloud Messaging
         */
        public static final String C2D_MESSAGE="com.peldafen.passenger.intaxi.permission.C2D_MESSAGE";
    }
}
