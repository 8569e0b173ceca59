package com.peldafen.passenger.events;

/**
 * Takes the pickup or the destination marker off the map.
 */
public class RemoveMarkerEvent {

    /**
     * True removes the pickup marker, false the destination marker.
     */
    public boolean mPickupLocation;

    public RemoveMarkerEvent(boolean pickupLocation) {
        this.mPickupLocation = pickupLocation;
    }
}
