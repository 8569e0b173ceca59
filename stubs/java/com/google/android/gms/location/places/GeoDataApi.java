// Stand-in for the Google Play services client API (a client of the Play services host app, which
// no machine here has): only the members this project calls.
// It asks the Google Places web service (autocomplete and place details) at the base URL of the
// setting google.maps.url, with the key of the manifest's com.google.android.geo.API_KEY.
package com.google.android.gms.location.places;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.style.CharacterStyle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class GeoDataApi {

    private static final String TAG = "GeoDataApi";
    private static final int NETWORK_ERROR = 7;

    /**
     * The filter argument is ignored, so predictions of every type come back, unlike Google
     * Places, which applies the filter's type; the bounds only add their centre as a location
     * point.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            final GoogleApiClient client, final String query, final LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<>(new Callable<AutocompletePredictionBuffer>() {
            @Override
            public AutocompletePredictionBuffer call() {
                Uri.Builder url = Uri.parse(baseUrl() + "/maps/api/place/autocomplete/json").buildUpon()
                        .appendQueryParameter("input", query).appendQueryParameter("key", key(client.getContext()));
                if (bounds != null) {
                    LatLng center = bounds.getCenter();
                    url.appendQueryParameter("location", center.latitude + "," + center.longitude);
                }
                List<AutocompletePrediction> predictions = new ArrayList<>();
                try {
                    JSONObject response = get(url.toString());
                    JSONArray array = response.optJSONArray("predictions");
                    for (int i = 0; array != null && i < array.length(); i++) {
                        predictions.add(new Prediction(array.getJSONObject(i)));
                    }
                    return new AutocompletePredictionBuffer(status(response), predictions);
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "Autocomplete failed", e);
                    return new AutocompletePredictionBuffer(new Status(NETWORK_ERROR, e.toString()), predictions);
                }
            }
        });
    }

    public PendingResult<PlaceBuffer> getPlaceById(final GoogleApiClient client, final String... placeIds) {
        return new PendingResult<>(new Callable<PlaceBuffer>() {
            @Override
            public PlaceBuffer call() {
                List<Place> places = new ArrayList<>();
                Status status = Status.SUCCESS;
                try {
                    for (String placeId : placeIds) {
                        JSONObject response = get(Uri.parse(baseUrl() + "/maps/api/place/details/json").buildUpon()
                                .appendQueryParameter("placeid", placeId)
                                .appendQueryParameter("key", key(client.getContext())).toString());
                        status = status(response);
                        if (!status.isSuccess()) {
                            break;
                        }
                        places.add(new PlaceResult(response.getJSONObject("result")));
                    }
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "Place details failed", e);
                    status = new Status(NETWORK_ERROR, e.toString());
                }
                return new PlaceBuffer(status, status.isSuccess() ? places : Collections.<Place>emptyList());
            }
        });
    }

    private static String baseUrl() {
        return System.getProperty("google.maps.url", "https://maps.googleapis.com");
    }

    private static String key(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return info.metaData == null ? "" : info.metaData.getString("com.google.android.geo.API_KEY", "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static Status status(JSONObject response) {
        String status = response.optString("status");
        return "OK".equals(status) || "ZERO_RESULTS".equals(status) ? Status.SUCCESS : new Status(13, status);
    }

    private static JSONObject get(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private static final class Prediction implements AutocompletePrediction {
        private final String placeId;
        private final String fullText;
        private final String primaryText;
        private final List<Integer> placeTypes = new ArrayList<>();

        Prediction(JSONObject json) {
            placeId = json.optString("place_id");
            fullText = json.optString("description");
            JSONObject formatting = json.optJSONObject("structured_formatting");
            primaryText = formatting != null ? formatting.optString("main_text", fullText) : fullText;
            JSONArray types = json.optJSONArray("types");
            for (int i = 0; types != null && i < types.length(); i++) {
                // Only the airport type is kept and every other place type in the response is
                // dropped, whereas the real prediction lists all of its types.
                if ("airport".equals(types.optString(i))) {
                    placeTypes.add(Place.TYPE_AIRPORT);
                }
            }
        }

        @Override
        public String getPlaceId() {
            return placeId;
        }

        /**
         * The match style is ignored and plain text is returned, unlike the real prediction, which
         * applies the style to the parts matching the query.
         */
        @Override
        public CharSequence getFullText(CharacterStyle matchStyle) {
            return fullText;
        }

        /**
         * The match style is ignored here too, so no matched parts are styled.
         */
        @Override
        public CharSequence getPrimaryText(CharacterStyle matchStyle) {
            return primaryText;
        }

        @Override
        public List<Integer> getPlaceTypes() {
            return placeTypes;
        }

        @Override
        public AutocompletePrediction freeze() {
            return this;
        }
    }

    private static final class PlaceResult implements Place {
        private final String id;
        private final LatLng latLng;
        private final String address;

        PlaceResult(JSONObject json) throws JSONException {
            id = json.getString("place_id");
            JSONObject location = json.getJSONObject("geometry").getJSONObject("location");
            latLng = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
            address = json.optString("formatted_address");
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }

        @Override
        public CharSequence getAddress() {
            return address;
        }
    }
}
