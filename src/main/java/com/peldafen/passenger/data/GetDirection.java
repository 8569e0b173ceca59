/*
 * Fetches a route between two points from the Google Directions web service on a background
 * thread, decodes the first route's overview polyline into coordinates, and posts them as map line
 * segments on the EventBus. onPreExecute shows a loader, doInBackground fills the directions
 * field, and onPostExecute reads that field on the main thread, turns each consecutive pair of
 * points into a two-point PolylineOptions, posts an AddPolyLineEvent and hides the loader. The
 * directions field is the only data passed from the background step to the main-thread step, and
 * it stays null after any failure.
 */
package com.peldafen.passenger.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.events.AddPolyLineEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDirection extends AsyncTask {

    private LatLng                 mStart;
    private LatLng                 mEnd;
    private Context                mContext;
    private List<LatLng>           directions;
    private ProgressDialog         dialog;
    public GetDirection(Context context, LatLng start, LatLng end) {
        mStart = start;
        mEnd = end;
        mContext=context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The key "drawroute" must match the one passed to hide in onPostExecute; the
        // ProgressDialog is created only when the context is not a MainActivity.
        if(mContext instanceof MainActivity)  ((MainActivity)mContext).getLoaderView().show("drawroute",null);
        else {
            dialog = new ProgressDialog(mContext);
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected Object doInBackground(Object[] obj) {
        // The base URL comes from the "google.maps.url" system property and falls back to the
        // public endpoint; coordinates are appended as Java's decimal text for doubles.
        String url = System.getProperty("google.maps.url", "https://maps.googleapis.com") + "/maps/api/directions/json?origin="+mStart.latitude+","+mStart.longitude+"&destination="+mEnd.latitude+","+mEnd.longitude+"&sensor=false";
        StringBuilder stringBuilder = new StringBuilder();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // On a non-200 response the builder stays empty, so the JSONObject constructor throws,
            // the catch below logs it, and directions stays null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()), 8192);
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                reader.close();
            }
            String result=stringBuilder.toString();
            JSONObject object = new JSONObject(result);
            JSONArray routes = object.getJSONArray("routes");
            // An empty routes array makes this throw, with the same result: the error is logged
            // and no event is posted.
            JSONObject route = routes.getJSONObject(0);
            JSONObject poly = route.getJSONObject("overview_polyline");
            String polyLine = poly.getString("points");
            directions = decodePoly(polyLine);
        } catch (Exception e) {
            // The loader is hidden in onPostExecute, on the main thread.
            Log.e("Error", "doInBackground: "+e.toString());
        }
        // The return value is unused; onPostExecute reads the directions field instead.
        return null;
    }

    @Override
    protected void onPostExecute(Object object) {
        super.onPostExecute(object);
        if (directions!=null) {
            List<PolylineOptions> polyLines=new ArrayList<>();
            // Stopping at size-1 pairs each point with the next one, so n points give n-1
            // segments; a single decoded point gives an empty list, which is still posted.
            for (int i = 0; i < directions.size() - 1; i++) {
                LatLng location  = directions.get(i);
                LatLng location2 = directions.get(i + 1);

                try {
                    double lat=location.latitude;
                    double lng=location.longitude;
                    double lat2=location2.latitude;
                    double lng2=location2.longitude;
                    PolylineOptions line= new PolylineOptions().add(
                        new LatLng(lat, lng),
                        new LatLng(lat2, lng2)
                    ).width(mContext.getResources().getInteger(R.integer.route_line_width)).color(ContextCompat.getColor(mContext,R.color.route_color)).geodesic(true);
                    polyLines.add(line);
                }catch(NullPointerException e){
                    Log.e("Error", "NullPointerException onPostExecute: "+e.toString());
                }catch (Exception e){
                    Log.e("Error", "Exception onPostExecute: "+e.toString());
                }
            }
            // Posted only when decoding succeeded, even if the list is empty.
            EventBus.getDefault().post(new AddPolyLineEvent(polyLines));
        }
        // Mirrors onPreExecute: dialog is non-null only when the context is not a MainActivity,
        // which is exactly when this else branch runs.
        if(mContext instanceof MainActivity) ((MainActivity)mContext).getLoaderView().hide("drawroute");
        else dialog.dismiss();
    }

    // Decodes an encoded polyline string into a list of coordinates
    private List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        // Each pass reads one latitude delta and then one longitude delta, so the string holds
        // alternating values; a string that ends part-way through a value throws here, and
        // doInBackground's catch handles it.
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Subtracting 63 gives a 6-bit chunk; the low 5 bits carry data, filled in lowest
                // group first, and bit 32 marks that another chunk follows.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 32);
            // The lowest bit carries the sign. For example, '@' (64) gives b = 1, so the value is
            // ~(0) = -1; 'A' (65) gives b = 2, so the value is 1.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            // Values are deltas from the previous point, so lat and lng accumulate across the
            // whole string.
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 32);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            // The running totals are in units of 1e-5 degrees, so a total of 3850000 becomes 38.5.
            LatLng position = new LatLng((double) lat / 1E5, (double) lng / 1E5);
            poly.add(position);
        }
        return poly;
    }
}
