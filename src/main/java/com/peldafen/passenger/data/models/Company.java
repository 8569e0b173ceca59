/*
 * Plain data holder for a company's name and phone number, read and written through its getters
 * and setters.
 */
package com.peldafen.passenger.data.models;

/**
 * Taxi company of the logged in user.
 */
public class Company extends Model {

    private String name;
    private String phoneNumber;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
