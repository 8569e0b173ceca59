// Stand-in for the Google Play services client API (a client of the Play services host app, which
// no machine here has): only the members this project calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A change of the camera, worked out against the map it is applied to.
 */
public abstract class CameraUpdate {
    abstract CameraPosition apply(GoogleMap map);
}
