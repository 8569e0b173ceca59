package com.peldafen.passenger.events;

/**
 * The map was tapped: the search field gives up its focus.
 */
public class SearchClearFocusEvent {
}
