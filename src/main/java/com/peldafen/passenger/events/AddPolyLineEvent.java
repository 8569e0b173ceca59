package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * The lines of a route to draw on the map.
 */
public class AddPolyLineEvent {

    /**
     * One PolylineOptions per line. The given list is held, not copied.
     */
    public List<PolylineOptions> mLineList;

    public AddPolyLineEvent(List<PolylineOptions> lineList) {
        this.mLineList = lineList;
    }
}
