// Stand-in for the Google Play services client API (a client of the Play services host app, which
// no machine here has): only the members this project calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Fuses the device's own location providers: the newest last known fix is delivered at once, and
 * every later fix of any enabled provider as it comes.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener, Looper looper) {
        // The client is never checked for a connection here, whereas the library throws
        // IllegalStateException for a client that is not connected.
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Looper target = looper != null ? looper : Looper.getMainLooper();
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        synchronized (listeners) {
            listeners.put(listener, forward);
        }
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            // The distance filter is fixed at 0, so a requested smallest displacement has no
            // effect, unlike the library.
            manager.requestLocationUpdates(provider, request.getMinTime(), 0, forward, target);
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                newest = last;
            }
        }
        // The stub posts the newest last known fix at once; the library does not promise such an
        // immediate callback.
        if (newest != null) {
            final Location fix = newest;
            new Handler(target).post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationChanged(fix);
                }
            });
        }
        return done();
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward;
        synchronized (listeners) {
            forward = listeners.remove(listener);
        }
        if (forward != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(forward);
        }
        return done();
    }

    private static PendingResult<Status> done() {
        return new PendingResult<>(new Callable<Status>() {
            @Override
            public Status call() {
                return Status.SUCCESS;
            }
        });
    }
}
