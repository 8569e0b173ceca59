package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

/**
 * Used for creating bounds around a given location.
 */
public class BoundsEvent {
    public LatLngBounds bounds;
    public LatLng center;

    /**
     * Creates a bounds object around the given latlng
     *
     * @param latLng latitude & longitude as center of the bounds
     */
    public BoundsEvent(LatLng latLng) {
        // Corners lie 100000·√2 along the diagonals, so each half-side is 100000 from the center
        // in metres, giving a 200000-wide box.
        LatLng southWest = SphericalUtil.computeOffset(latLng, 100000d * Math.sqrt(2.0d), 225.0d);
        LatLng northEast = SphericalUtil.computeOffset(latLng, 100000d * Math.sqrt(2.0d), 45.0d);
        this.bounds = new LatLngBounds(southWest, northEast);
        this.center = latLng;
    }

}
