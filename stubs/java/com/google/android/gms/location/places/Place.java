// Stand-in for the Google Play services client API (a client of the Play services host app, which
// no machine here has): only the members this project calls.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    int TYPE_AIRPORT = 2;

    String getId();

    LatLng getLatLng();

    CharSequence getAddress();
}
