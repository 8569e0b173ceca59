// Stand-in for the Google Play services client API (a client of the Play services host app, which
// no machine here has): only the members this project calls.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map, removed from the map's marker list by remove().
 */
public final class Marker {
    private final List<Marker> markers;
    private final BitmapDescriptor icon;
    private LatLng position;

    public Marker(List<Marker> markers, MarkerOptions options) {
        this.markers = markers;
        this.icon = options.getIcon();
        this.position = options.getPosition();
        markers.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        markers.remove(this);
    }
}
