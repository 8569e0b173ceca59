// Stand-in for the Google Play services client API (a client of the Play services host app, which
// no machine here has): only the members this project calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on a map, removed from the map's line list by remove().
 */
public final class Polyline {
    private final List<Polyline> polylines;
    private final PolylineOptions options;

    public Polyline(List<Polyline> polylines, PolylineOptions options) {
        this.polylines = polylines;
        this.options = options;
        polylines.add(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.getPoints());
    }

    public void remove() {
        polylines.remove(this);
    }
}
