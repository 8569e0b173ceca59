package com.peldafen.passenger.events;

import com.peldafen.passenger.data.ToolbarMode;

/**
 * Changes the toolbar: its icon and mode, or, without an icon, the call button's visibility.
 */
public class ToolbarEvent {

    /**
     * The visibility constructor leaves mIconResId at 0 and mMode null.
     */
    public int mIconResId;
    public ToolbarMode mMode;
    public boolean mVisable;

    public ToolbarEvent(int iconResId, ToolbarMode mode) {
        this.mIconResId = iconResId;
        this.mMode = mode;
    }

    /**
     * mVisable is only set here; the icon constructor leaves it false.
     */
    public ToolbarEvent(boolean visable) {
        this.mVisable = visable;
    }
}
