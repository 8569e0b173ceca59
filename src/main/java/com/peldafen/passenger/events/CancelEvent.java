package com.peldafen.passenger.events;

/**
 * The toolbar's cancel button was tapped.
 */
public class CancelEvent {
}
