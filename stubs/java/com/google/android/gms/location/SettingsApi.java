// Stand-in for the Google Play services client API (a client of the Play services host app, which
// no machine here has): only the members this project calls.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.Callable;

/**
 * Checks the device's location providers: the GPS for a high-accuracy request, else any. When the
 * needed provider is off, the resolution opens the location settings.
 */
public class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(final GoogleApiClient client,
                                                                       final LocationSettingsRequest request) {
        return new PendingResult<>(new Callable<LocationSettingsResult>() {
            @Override
            public LocationSettingsResult call() {
                Context context = client.getContext();
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean on = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || (!request.needsGps() && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
                if (on) {
                    return new LocationSettingsResult(Status.SUCCESS);
                }
                // The resolution opens the system location settings, where Play services shows its
                // own dialog instead.
                PendingIntent settings = PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                return new LocationSettingsResult(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                        "Location is off", settings));
            }
        });
    }
}
