/*
 * Holds an estimate's distance, duration and duration in traffic, each a nested object created
 * empty, so the getters return an instance before any setter runs. Each value can be set directly
 * or from a map that BeanUtil.objectFromMap turns into the matching class.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.remoting.BeanUtil;

import java.util.HashMap;

public class Eta extends Model {

    private Distance distance = new Distance();
    private Duration duration = new Duration();
    private DurationInTraffic duration_in_traffic = new DurationInTraffic();

    public Eta() {
    }

    public Distance getDistance() {
        return distance;
    }

    public void setDistance(Distance distance) {
        this.distance = distance;
    }

    /**
     * Replaces the whole object with the one built from the map instead of merging into the
     * existing one.
     */
    public void setDistance(HashMap<String, Object> distance) {
        this.distance = BeanUtil.objectFromMap(distance, Distance.class);
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public void setDuration(HashMap<String, Object> duration) {
        this.duration = BeanUtil.objectFromMap(duration, Duration.class);
    }

    public DurationInTraffic getDuration_in_traffic() {
        return duration_in_traffic;
    }

    public void setDuration_in_traffic(DurationInTraffic duration_in_traffic) {
        this.duration_in_traffic = duration_in_traffic;
    }

    public void setDuration_in_traffic(HashMap<String, Object> duration_in_traffic) {
        this.duration_in_traffic = BeanUtil.objectFromMap(duration_in_traffic, DurationInTraffic.class);
    }
}
