/*
 * Fetches estimated arrival times from the backend through two custom GET routes on the Eta
 * repository: one keyed by departure and arrival coordinates, and one keyed by ride id. Both
 * methods send their parameters through invokeStaticMethod and turn a non-null JSON reply into an
 * Eta. They pass null to the callback when the reply is null and forward errors unchanged. The
 * repository is built once from the Backend's shared REST adapter.
 */
package com.peldafen.passenger.data.managers;

import com.google.android.gms.maps.model.LatLng;
import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.data.models.Eta;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ETAManager {

    private ETARepository mETARepository;

    ETAManager( Backend backend) {
        mETARepository = backend.getRestAdapter().createRepository(ETARepository.class);
    }

    public ETARepository getETARepository() {
        return mETARepository;
    }

    // Repository for the Eta model.
    public static class ETARepository extends PersistedModelRepository<Eta> {

        public ETARepository() {
            super("eta", null, Eta.class);
        }

        @Override
        public RestContract createContract() {
            final RestContract contract = super.createContract();
            // Each route's suffix, eta or rideEta, is the name the methods below pass to
            // invokeStaticMethod, so the two must change together.
            contract.addItem(new RestContractItem("/eta", "GET"), getClassName() + ".eta");
            // The :rideId segment is a path placeholder matching the rideId parameter that
            // getRideEta puts in its map.
            contract.addItem(new RestContractItem("/eta/:rideId", "GET"), getClassName() + ".rideEta");
            return contract;
        }



        public void getEta(LatLng departure, LatLng arrival, final ObjectCallback<Eta> callback) {
            final Map<String, Object> parameters = new HashMap<String, Object>();

            // Each point is optional, and a null point adds no keys, so with both null the request
            // goes out with no parameters. A departure of (48.1, 11.5) adds departureLat=48.1 and
            // departureLng=11.5.
            if (departure != null) {
                parameters.put("departureLat", departure.latitude);
                parameters.put("departureLng", departure.longitude);
            }
            if (arrival != null) {
                parameters.put("arrivalLat", arrival.latitude);
                parameters.put("arrivalLng", arrival.longitude);
            }

            invokeStaticMethod("eta", parameters, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Eta etaObject = null;
                    // A null reply yields a null Eta in onSuccess rather than an error, so callers
                    // must handle null.
                    if (response != null) {
                        etaObject = createObject(JsonUtil.fromJson(response));
                    }
                    callback.onSuccess(etaObject);
                }
                @Override
                public void onError(final Throwable t) {
                    callback.onError(t);
                }
            });
        }

        public void getRideEta( String rideId, final ObjectCallback<Eta> callback) {
            final Map<String, Object> parameters = new HashMap<String, Object>();
            // rideId is not checked here; a null id goes into the map as is.
            parameters.put("rideId", rideId);

            invokeStaticMethod("rideEta", parameters, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Eta etaObject = null;
                    if (response != null) {
                        etaObject = createObject(JsonUtil.fromJson(response));
                    }
                    callback.onSuccess(etaObject);
                }

                @Override
                public void onError(final Throwable t) {
                    callback.onError(t);
                }
            });
        }
    }
}
