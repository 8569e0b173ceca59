// Stand-in for the Google web services the app calls: directions, nearby search, place details
// and autocomplete. Answers are worked out from the request and the place list in places.json.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GoogleServer extends HttpStandin {

    private final List<JSONObject> places = objects((JSONArray) resource("/standin/places.json"));

    public GoogleServer() {
        route("GET", "/maps/api/directions/json", this::directions);
        route("GET", "/maps/api/place/details/json", this::details);
        route("GET", "/maps/api/place/nearbysearch/json", this::nearby);
        route("GET", "/maps/api/place/autocomplete/json", this::autocomplete);
    }

    /**
     * A route from origin to destination: the straight line, in one point per kilometre,
     * as an encoded polyline.
     */
    private Object directions(Request r) throws JSONException {
        double[] from = point(r.query.get("origin"));
        double[] to = point(r.query.get("destination"));
        // Unlike the Google Directions service, which follows roads and returns legs and steps
        // with distances and durations, this stub draws a straight line interpolated linearly in
        // latitude and longitude, with one segment per whole kilometre and at least one; a 2.5 km
        // trip gives 2 segments, so 3 points.
        int steps = Math.max(1, (int) (distance(from[0], from[1], to[0], to[1]) / 1000));
        List<double[]> line = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            line.add(new double[]{from[0] + (to[0] - from[0]) * i / steps, from[1] + (to[1] - from[1]) * i / steps});
        }
        // Each Google route also carries legs, bounds and a summary; this stub fills in only
        // overview_polyline.
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject()
                .put("overview_polyline", new JSONObject().put("points", encode(line)))));
    }

    private Object details(Request r) throws JSONException {
        for (JSONObject place : places) {
            if (place.getString("place_id").equals(r.query.get("placeid"))) {
                return new JSONObject().put("status", "OK").put("result", new JSONObject()
                        .put("place_id", place.getString("place_id")).put("name", place.getString("name"))
                        .put("geometry", geometry(place)).put("formatted_address", address(place))
                        .put("address_components", new JSONArray()
                                .put(component(place.getString("number"), "street_number"))
                                .put(component(place.getString("street"), "route"))
                                .put(component(place.getString("city"), "locality"))
                                .put(component(place.getString("country"), "country"))
                                .put(component(place.getString("postal_code"), "postal_code"))));
            }
        }
        return new JSONObject().put("status", "NOT_FOUND");
    }

    /**
     * The places of the type nearest to the location first; with a radius, only those within it.
     */
    private Object nearby(Request r) throws JSONException {
        final double[] at = point(r.query.get("location"));
        String type = r.query.get("type");
        // Google's Nearby Search needs a radius unless rankby=distance is given, ranks results by
        // prominence by default and pages them with a token. Here a missing radius lets every
        // place qualify, results are always sorted by distance, and all of them come in one answer
        // with no paging token.
        double radius = r.query.containsKey("radius") ? Double.parseDouble(r.query.get("radius")) : Double.MAX_VALUE;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : places) {
            if ((type == null || place.getJSONArray("types").toString().contains("\"" + type + "\""))
                    && distanceTo(place, at) <= radius) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(place -> distanceTo(place, at)));
        JSONArray results = new JSONArray();
        for (JSONObject place : found) {
            results.put(new JSONObject().put("place_id", place.getString("place_id")).put("name", place.getString("name"))
                    .put("vicinity", place.getString("street") + " " + place.getString("number") + ", " + place.getString("city"))
                    .put("types", place.getJSONArray("types")).put("geometry", geometry(place)));
        }
        return new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results);
    }

    /**
     * The places whose name or address holds the input, nearest to the location first.
     */
    private Object autocomplete(Request r) throws JSONException {
        String input = r.query.getOrDefault("input", "").trim().toLowerCase();
        final double[] at = r.query.containsKey("location") ? point(r.query.get("location")) : null;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : places) {
            if (!input.isEmpty() && (place.getString("name") + " " + address(place)).toLowerCase().contains(input)) {
                found.add(place);
            }
        }
        if (at != null) {
            found.sort(Comparator.comparingDouble(place -> distanceTo(place, at)));
        }
        JSONArray predictions = new JSONArray();
        for (JSONObject place : found) {
            predictions.put(new JSONObject().put("place_id", place.getString("place_id"))
                    .put("description", place.getString("name") + ", " + address(place)).put("types", place.getJSONArray("types"))
                    .put("structured_formatting", new JSONObject().put("main_text", place.getString("name"))));
        }
        return new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("predictions", predictions);
    }

    private static double distanceTo(JSONObject place, double[] at) {
        return distance(place.optDouble("lat"), place.optDouble("lng"), at[0], at[1]);
    }

    private static String address(JSONObject place) throws JSONException {
        return place.getString("street") + " " + place.getString("number") + ", " + place.getString("postal_code") + " "
                + place.getString("city") + ", " + place.getString("country");
    }

    private static JSONObject geometry(JSONObject place) throws JSONException {
        return new JSONObject().put("location", new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng")));
    }

    private static JSONObject component(String name, String type) throws JSONException {
        return new JSONObject().put("long_name", name).put("short_name", name).put("types", new JSONArray().put(type));
    }

    private static double[] point(String text) {
        if (text == null || !text.contains(",")) {
            throw fail(400, "INVALID_REQUEST", "A location is lat,lng");
        }
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    /**
     * Google's encoded polyline format: each coordinate in 1e-5 degrees as the difference to the
     * previous one, zig-zag encoded in 5-bit chunks.
     */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
