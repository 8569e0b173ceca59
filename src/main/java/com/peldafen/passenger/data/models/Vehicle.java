package com.peldafen.passenger.data.models;

import com.galdano.android.remoting.Transient;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

/**
 * Taxi of a ride with its last known position. The position is kept as plain numbers so the
 * vehicle stays serializable.
 */
public class Vehicle extends Model {

    private String licensePlate;
    private String brand;
    private String model;
    private Double latitude;
    private Double longitude;

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * The position, or null while the taxi has not reported one.
     */
    @Transient
    public LatLng getGps() {
        // Both parts are needed, so half a position gives null. Each call returns a new LatLng.
        return latitude == null || longitude == null ? null : new LatLng(latitude, longitude);
    }

    public void setGps(HashMap<String, Object> gps) {
        // A null gps clears both parts. A non-null map needs numeric "latitude" and "longitude",
        // and integers work through Number.
        latitude = gps == null ? null : ((Number) gps.get("latitude")).doubleValue();
        longitude = gps == null ? null : ((Number) gps.get("longitude")).doubleValue();
    }
}
