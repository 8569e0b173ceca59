package com.peldafen.passenger.events;

/**
 * A step back in the order flow; mDidBack tells whether it was already handled.
 */
public class OrderBackEvent {

    /**
     * Starts false; a subscriber that handles the step sets it to true.
     */
    public boolean mDidBack;
}
