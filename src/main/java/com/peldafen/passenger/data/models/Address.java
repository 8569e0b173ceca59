/*
 * Models an address with coordinates, a places id, street parts, postal data and several alias
 * fields. Two constructors split one free-text string into a street name and a house number. When
 * the last space-separated word contains a digit, that word becomes the house number and the
 * earlier words, joined with single spaces, become the street name. The third constructor copies
 * each value as given. Coordinates can be set from numbers or from numeric strings.
 */
package com.peldafen.passenger.data.models;

import android.text.TextUtils;

import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.data.Utils;

import java.util.ArrayList;

public class Address extends Model {
    Double latitude;
    Double longitude;
    String placesId;
    String streetName;
    String description;
    String countryCode;
    String city;
    String postalCode;
    String houseNumber;
    String synonym;
    String internationalAlias;
    String poiCode;
    String alias;
    ArrayList<String> type;

    public Address() {

    }

    /**
     * A non-empty placesId keeps name whole as the international alias and skips splitting, so
     * streetName stays empty. Otherwise name must be non-null because it is split. For example,
     * "Main Street 12a" gives houseNumber "12a" and streetName "Main Street", while "Main Street"
     * has no digit, becomes the whole street name and leaves houseNumber unset.
     */
    public Address(Double latitude, Double longitude, String placesId, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.placesId = placesId;
        // Starting from the empty string lets the join loops tell the first word, which is added
        // bare, from later words, which get a leading space.
        streetName = "";
        if (!TextUtils.isEmpty(placesId)) {
            internationalAlias = name;
            countryCode = null;
        } else {
            String[] nameParts = name.split(" ");

            if (nameParts.length > 1) {
                if (nameParts[nameParts.length - 1].matches(".*\\d+.*")) {
                    houseNumber = nameParts[nameParts.length - 1];
                    for (int i = 0; i <= nameParts.length - 2; i++) {
                        if (streetName.equals(""))
                            streetName += nameParts[i];
                        else streetName += " " + nameParts[i];
                    }
                } else {
                    for (int i = 0; i <= nameParts.length - 1; i++) {
                        if (streetName.equals(""))
                            streetName += nameParts[i];
                        else streetName += " " + nameParts[i];
                    }
                }
            } else if (nameParts.length == 1) {
                // A one-word name always becomes the street name, even if it has a digit, such as
                // "12".
                streetName = nameParts[0];
            }
        }

    }

    /**
     * Here the houseNumber parameter carries the full street text and is split the same way;
     * this.houseNumber gets only the last word that holds a digit and stays null otherwise. The
     * alias keeps the unsplit text: "Main Street 12", "1000" and "Town" give "Main Street 12,
     * 1000, Town", or "Main Street 12, Town" when Utils.isNull reports the postal code as absent.
     */
    public Address(Double latitude, Double longitude, String city, String postalCode, String houseNumber,
                   String countryCode) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.postalCode = postalCode;
        streetName = "";
        this.countryCode = countryCode;
        if (Utils.isNull(postalCode))
            this.internationalAlias = String.format("%s, %s", houseNumber, city);
        else this.internationalAlias = String.format("%s, %s, %s", houseNumber, postalCode, city);
        // Splits the parameter, not the field it shadows; a null houseNumber throws here after the
        // alias has been set.
        String[] nameParts = houseNumber.split(" ");

        if (nameParts.length > 1) {
            if (nameParts[nameParts.length - 1].matches(".*\\d+.*")) {
                this.houseNumber = nameParts[nameParts.length - 1];
                for (int i = 0; i <= nameParts.length - 2; i++) {
                    if (streetName.equals(""))
                        streetName += nameParts[i];
                    else streetName += " " + nameParts[i];
                }
            } else {
                for (int i = 0; i <= nameParts.length - 1; i++) {
                    if (streetName.equals(""))
                        streetName += nameParts[i];
                    else streetName += " " + nameParts[i];
                }
            }
        } else if (nameParts.length == 1) {
            streetName = nameParts[0];
        }
    }

    /**
     * No splitting happens here, so streetName and houseNumber must already be separate values.
     */
    public Address(Double latitude, Double longitude, String placesId, String streetName,
                   String countryCode, String city, String postalCode, String houseNumber, String internationalAlias) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.placesId = placesId;
        this.streetName = streetName;
        this.countryCode = countryCode;
        this.city = city;
        this.postalCode = postalCode;
        this.houseNumber = houseNumber;
        this.internationalAlias = internationalAlias;

    }

    public Double getLatitude() {
        return latitude;
    }

    /**
     * A null string leaves the current latitude unchanged; non-numeric text makes Double.valueOf
     * throw NumberFormatException.
     */
    public void setLatitude(String latitude) {
        if (latitude != null)
            this.latitude = Double.valueOf(latitude);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Follows the string latitude setter's rules: null is ignored and non-numeric text throws.
     */
    public void setLongitude(String longitude) {
        if (longitude != null)
            this.longitude = Double.valueOf(longitude);
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getPlacesId() {
        return placesId;
    }

    public void setPlacesId(String placesId) {
        this.placesId = placesId;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getSynonym() {
        return synonym;
    }

    public void setSynonym(String synonym) {
        this.synonym = synonym;
    }

    public String getInternationalAlias() {
        return internationalAlias;
    }

    public void setInternationalAlias(String internationalAlias) {
        this.internationalAlias = internationalAlias;
    }

    public String getPoiCode() {
        return poiCode;
    }

    public void setPoiCode(String poiCode) {
        this.poiCode = poiCode;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Transient
    public ArrayList<String> getType() {
        return type;
    }

    @Transient
    public void setType(ArrayList<String> type) {
        this.type = type;
    }

}
