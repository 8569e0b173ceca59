package com.peldafen.passenger.events;

/**
 * Opens (true) or closes (false) the navigation drawer.
 */
public class DrawerEvent {

    /**
     * Public and mutable; subscribers read it directly, with no getter.
     */
    public boolean mOpenDrawer;

    public DrawerEvent(boolean openDrawer) {
        this.mOpenDrawer = openDrawer;
    }
}
