package com.peldafen.passenger.data.models;

/**
 * Driver of a ride, shown on the ride's data panel.
 */
public class Driver extends Model {

    /**
     * Either name may be null, so callers that join them must allow for that.
     */
    private String firstName;
    private String lastName;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
