package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;

/**
 * Moves the map's camera to a point, or to the place a location name is found at.
 */
public class MapCameraEvent {

    /**
     * Each constructor sets only one of these two; the other stays null.
     */
    public LatLng mLatLng;
    public String mLocation;

    public MapCameraEvent(LatLng latLng) {
        this.mLatLng = latLng;
    }

    public MapCameraEvent(String location) {
        this.mLocation = location;
    }
}
