/*
 * Carries an address for an order in one of two forms: an Android Address or the app's own Address
 * model.
 */
package com.peldafen.passenger.events;

import android.location.Address;

public class OrderAddressEvent {
    public Address mAddress;
    public com.peldafen.passenger.data.models.Address mAddressModel;


    /**
     * Each constructor sets one form and leaves the other null.
     */
    public OrderAddressEvent(Address address){
        this.mAddress = address;
    }

    public OrderAddressEvent(com.peldafen.passenger.data.models.Address addressModel){
        this.mAddressModel = addressModel;
    }

}
