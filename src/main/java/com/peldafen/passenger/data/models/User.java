/*
 * Adds a passenger's name, phone, language, address id and login details (type, social ids and
 * tokens) to the library user class; verifyPhone sends a token for this user's id to a user
 * repository.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.managers.UserManager;

import java.io.Serializable;

/**
 * Passenger account. The type tells how the user logs in: "password", "facebook" or "google".
 */
public class User extends com.galdano.android.loopback.User implements Serializable {

    private String email;
    private String password;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    /**
     * A primitive, so a user counts as unverified until it is set to true.
     */
    private boolean phoneVerified;
    private String type;
    private String facebookId;
    private String facebookToken;
    private String googleId;
    private String googleToken;
    private String language;
    private String addressId;

    public User() {
    }

    /**
     * Sets only the four given fields; password, type, language, address id and the social fields
     * stay null.
     */
    public User(String firstName, String lastName, String email, String phoneNumber) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.phoneNumber = phoneNumber;
        setEmail(email);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Short name of getFirstName.
     */
    @Transient
    public String getFname() {
        // Reads the same field as getFirstName, so setFirstName changes both.
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isPhoneVerified() {
        return phoneVerified;
    }

    public void setPhoneVerified(boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public String getGoogleToken() {
        return googleToken;
    }

    public void setGoogleToken(String googleToken) {
        this.googleToken = googleToken;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAddressId() {
        return addressId;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    @Transient
    public void verifyPhone(String token, ObjectCallback<User> callback) {
        // Uses the repository that created this user when it is a UserRepository; otherwise, for
        // example for a user built with new, it uses the default backend's user repository.
        UserManager.UserRepository repository = getRepository() instanceof UserManager.UserRepository
                ? (UserManager.UserRepository) getRepository()
                : Backend.getDefault().getUserManager().getUserRepository();
        // The id is cast to String, so an id of another type throws here, while a null id is
        // passed on as null.
        repository.verifyPhone((String) getId(), token, callback);
    }
}
