package com.peldafen.passenger.events;

/**
 * Asks the activity to confirm closing the app.
 */
public class CloseAppEvent {
}
