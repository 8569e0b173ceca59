package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;

/**
 * Puts the pickup or the destination marker on the map.
 */
public class AddMarkerEvent {

    public LatLng latLng;
    /**
     * True for the pickup marker, false for the destination marker.
     */
    public boolean mIsPickupLocation;

    public AddMarkerEvent(LatLng latLng, boolean isPickupLocation) {
        this.latLng = latLng;
        this.mIsPickupLocation = isPickupLocation;
    }
}
