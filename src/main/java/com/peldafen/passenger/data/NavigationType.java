package com.peldafen.passenger.data;

/**
 * How a NavigationEvent shows its screen.
 */
public enum NavigationType {
    /**
     * Renaming a value changes its name() and the valueOf() lookup.
     */
    MENU,
    ACTIVITY,
    REPLACEFRAGMENT,
    MULTIFRAGMENT,
    BACK
}
