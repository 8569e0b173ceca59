/*
 * Carries a list of FilterPlace entries to the event's receivers.
 */
package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.FilterPlace;

import java.util.ArrayList;

public class AirportEvent {

    ArrayList<FilterPlace> data;

    public AirportEvent(ArrayList<FilterPlace> data){
        this.data = data;
    }

    /**
     * Leaves data null until setData is called.
     */
    public AirportEvent(){
        // intentionally empty
    }

    public ArrayList<FilterPlace> getData() {
        return data;
    }

    public void setData(ArrayList<FilterPlace> data) {
        this.data = data;
    }
}
