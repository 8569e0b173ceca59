/*
 * Represents a point of interest with a type, code, name, description, GPS position, address and a
 * distance used for ordering. compareTo sorts by that distance, so sorting a list puts the nearest
 * entries first once setDistance has been called on each; an unset distance counts as 0. Map data
 * is converted on the way in: GPS maps become LatLng values and address maps are merged into an
 * Address.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.loopback.PersistedModel;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.Transient;

import java.util.HashMap;
import java.util.Map;

public class POI extends PersistedModel implements Comparable<POI> {

    String type;
    String code;
    String name;
    String description;
    LatLng gps;
    Address address;
    float distance;


    @Override
    public int compareTo(POI poi) {
        // Nearest first; distances less than 1 apart still compare by their fractions.
        return Float.compare(this.distance, poi.getDistance());
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LatLng getGps() {
        return gps;
    }

    /**
     * A null map clears the position instead of keeping the old one.
     */
    public void setGps(HashMap<String, Object> gps) {
        if(gps != null)
            this.gps = new LatLng(gps);
        else this.gps = null;
    }

    public Address getAddress() {
        return address;
    }

    /**
     * Merges into the existing Address, so keys missing from the map keep their earlier values.
     * Any exception from BeanUtil is printed and swallowed, which can leave the address partly
     * filled.
     */
    public void setAddress(Map<String, Object> address) {
        try {
            if (this.address == null)
                this.address = new Address();
            BeanUtil.setProperties(this.address, address, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Transient
    public float getDistance() {
        return distance;
    }

    @Transient
    public void setDistance(float distance) {
        this.distance = distance;
    }

    public static class LatLng {
        double latitude;
        double longitude;

        public LatLng() {
        }

        /**
         * The latitude's type picks the path for both values. Double values are used directly;
         * anything else is cast to String and parsed, so "52.1" becomes 52.1. A null map leaves
         * both values at 0.
         */
        public LatLng(HashMap<String, Object> latLng) {
            if (latLng != null) {
                if (latLng.get("latitude") instanceof Double){
                    setLatitude((Double)latLng.get("latitude"));
                    setLongitude((Double) latLng.get("longitude"));
                } else {
                    setLatitude((String) latLng.get("latitude"));
                    setLongitude((String) latLng.get("longitude"));
                }
            }
        }

        public void setLatitude(String latitude) {
            this.latitude = Double.valueOf(latitude);
        }

        public void setLongitude(String longitude) {
            this.longitude = Double.valueOf(longitude);
        }

        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(Double longitude) {
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

}
