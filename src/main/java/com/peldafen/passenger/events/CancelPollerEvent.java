package com.peldafen.passenger.events;

/**
 * Stops the active ride's status polling.
 */
public class CancelPollerEvent {
}
