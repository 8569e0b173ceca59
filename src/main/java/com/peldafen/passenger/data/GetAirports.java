/*
 * Queries the Google Places nearby search for airports around the given coordinates. Each result
 * becomes a FilterPlace holding its location, name, place id, vicinity and types, and the list is
 * posted as an AirportEvent on the EventBus. run performs blocking network I/O, which Android does
 * not allow on the main thread. On an I/O or JSON error it only prints the stack trace, and no
 * event is posted.
 */
package com.peldafen.passenger.data;

import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.events.AirportEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAirports implements Runnable {

    private List<Object> data;
    private InputStream mInputStream;
    private ArrayList<FilterPlace> mPlaces;
    private String mResult = "";
    /**
     * Kept as strings and inserted verbatim into the location parameter, so "52.1" and "4.3"
     * become location=52.1,4.3.
     */
    private String lat, lng;
    private HashMap<String, Object> mPoiLoc;

    public GetAirports(String lat, String lng) {
        this.lat = lat;
        this.lng = lng;

    }

    public void run() {
        // A new list on each run, so running the same instance again does not add to earlier
        // results.
        mPlaces = new ArrayList();
        URL url = null;

        try {
            // The google.maps.url system property can replace the host. The query asks for type
            // airport within a radius of 50000 metres, using the key from resources.
            String urlString = String.format(System.getProperty("google.maps.url", "https://maps.googleapis.com") + "/maps/api/place/nearbysearch/json?location=%s,%s&radius=50000&type=airport&key=%s", lat, lng, Application.getSharedInstance().getString(R.string.google_web_api_key));
            url = new URL(urlString);
        } catch (MalformedURLException malformedURLException) {
            malformedURLException.printStackTrace();
        }

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            mInputStream = urlConnection.getInputStream();
            // Reads the body line by line and re-adds a newline to each line, so the whole
            // response reaches the JSON parser.
            BufferedReader reader = new BufferedReader(new InputStreamReader(mInputStream, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            mInputStream.close();
            mResult = sb.toString();
            JSONObject jsonObject = new JSONObject(mResult);
            JSONArray jsonArray = jsonObject.getJSONArray("results");

            data = JsonUtil.fromJson(jsonArray);

            urlConnection.disconnect();
            // Each converted result is cast to a HashMap, and each result must contain
            // geometry.location with lat and lng.
            for (HashMap hashData : (List<HashMap>) (List<?>) data) {
                HashMap locationData = (HashMap) hashData.get("geometry");

                mPoiLoc = (HashMap)locationData.get("location");

                FilterPlace filterPlace = new FilterPlace();
                // The coordinates are stored as strings via String.valueOf, whatever numeric type
                // the converter produced.
                filterPlace.setLatitude(String.valueOf(mPoiLoc.get("lat")));
                filterPlace.setLongitude(String.valueOf(mPoiLoc.get("lng")));
                filterPlace.setName((String) hashData.get("name"));
                filterPlace.setPlaceId((String) hashData.get("place_id"));
                filterPlace.setVicinity((String) hashData.get("vicinity"));
                filterPlace.setTypes((ArrayList)hashData.get("types"));

                mPlaces.add(filterPlace);
            }

            // Posted even when results is empty, in which case subscribers receive an empty list.
            AirportEvent event = new AirportEvent();
            event.setData(mPlaces);
            EventBus.getDefault().post(event);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
