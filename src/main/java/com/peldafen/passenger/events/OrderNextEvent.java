package com.peldafen.passenger.events;

/**
 * A step forward in the order flow.
 */
public class OrderNextEvent {
}
