package com.peldafen.passenger.events;

/**
 * The device lost its network connection.
 */
public class NoNetworkEvent {
}
