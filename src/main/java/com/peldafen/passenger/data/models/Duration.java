package com.peldafen.passenger.data.models;

import java.io.Serializable;

/**
 * Duration part of an Eta, in seconds.
 */
public class Duration implements Serializable {

    /**
     * A double so that part seconds survive. 90 means one and a half minutes.
     */
    private double value;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
