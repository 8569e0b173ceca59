package com.peldafen.passenger.events;

/**
 * Tells the search list's empty view to show its loader (true) or its text (false).
 */
public class EmptyViewEvent {

    /**
     * Set only by the constructor; true shows the loader.
     */
    private boolean mShowLoader;

    public EmptyViewEvent(boolean showLoader) {
        this.mShowLoader = showLoader;
    }

    public boolean isShowLoader() {
        return mShowLoader;
    }
}
