package com.peldafen.passenger.events;

/**
 * Sets the image of the map's centre pin, or hides or shows the pin.
 */
public class SetMarkerImgEvent {

    /**
     * Boxed so it stays null when the hideMarker constructor is used.
     */
    public Integer resId;
    public boolean hideMarker;

    public SetMarkerImgEvent(int resId) {
        this.resId = resId;
    }

    public SetMarkerImgEvent(boolean hideMarker) {
        this.hideMarker = hideMarker;
    }
}
