package com.peldafen.passenger.data;

/**
 * What the toolbar's left button does.
 */
public enum ToolbarMode {
    HAMBURGER,
    BACK,
    /**
     * The values are matched by identity, so the order of declaration carries no meaning.
     */
    CANCEL
}
