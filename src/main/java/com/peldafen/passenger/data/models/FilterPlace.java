/*
 * Holds one found place's name, vicinity, id, type list and coordinates, with the coordinates kept
 * as strings.
 */
package com.peldafen.passenger.data.models;

import java.util.ArrayList;

/**
 * Place found by a nearby search, shown in the search filters.
 */
public class FilterPlace {

    private String latitude;
    private String longitude;
    private String name;
    private String placeId;
    private String vicinity;
    /**
     * Starts as an empty list, so getTypes returns null only after setTypes(null).
     */
    private ArrayList<String> types = new ArrayList<>();

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * placeId can be set but has no getter here.
     */
    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getVicinity() {
        return vicinity;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    public ArrayList<String> getTypes() {
        return types;
    }

    /**
     * Takes a raw list, so its elements are not checked as strings until they are read.
     */
    public void setTypes(ArrayList types) {
        this.types = types;
    }
}
