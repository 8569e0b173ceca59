package com.peldafen.passenger.events;

/**
 * Moves the map to the device's location.
 */
public class SetMyLocationEvent {
}
