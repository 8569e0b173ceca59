// Stand-in for the Google Play services client API (a client of the Play services host app, which
// no machine here has): only the members this project calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    /**
     * The bounds centred, at the greatest zoom that shows them in width x height pixels less the
     * padding on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
                                               final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                // Latitudes scale by the centre's cosine, not by the Mercator projection Google
                // Maps uses.
                double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-6);
                double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-6);
                double lngPerPixel = Math.max(lngSpan / Math.max(width - 2 * padding, 1),
                        latSpan / Math.max(height - 2 * padding, 1) / Math.cos(Math.toRadians(bounds.getCenter().latitude)));
                return new CameraPosition(bounds.getCenter(), map.zoomFor(lngPerPixel));
            }
        };
    }
}
