/*
 * Bundles a ride with its driver and vehicle in public fields, each passed in separately rather
 * than read from the ride.
 */
package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.Vehicle;

public class RideDataEvent {

    public Driver mDriver;
    public Vehicle mVehicle;
    public Ride mRide;

    public RideDataEvent(Ride ride, Driver driver, Vehicle vehicle) {
        this.mRide = ride;
        this.mDriver = driver;
        this.mVehicle = vehicle;
    }
}
