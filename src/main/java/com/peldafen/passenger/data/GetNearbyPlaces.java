/*
 * Runs a Places Nearby Search around the given coordinates on whatever thread calls run(), with
 * results ranked by distance and limited to type point_of_interest, using the API key from the
 * google_web_api_key string resource. The "results" array is converted by JsonUtil.fromJson into a
 * list of maps. Each map becomes a FilterPlace, and the list is posted as a NearbyPlacesEvent. On
 * an IO or JSON error the stack trace is printed and no event is posted, so subscribers get no
 * signal of the failure.
 */
package com.peldafen.passenger.data;

import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.events.NearbyPlacesEvent;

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

/**
 * Gets nearby places (name, address, coordinates) and posts them as a NearbyPlacesEvent
 */

public class GetNearbyPlaces implements Runnable {

    private InputStream                     mInputStream;
    private HashMap<String, Object>         mPoiLoc;
    private ArrayList<FilterPlace>          mPlaces;
    private List<Object>                    data;
    private String                          mResult = "", lng, lat;

    public GetNearbyPlaces(String lat, String lng){
        this.lat=lat;
        this.lng=lng;
    }

    @Override
    public void run() {
        URL mUrl = null;
        // A new list is made on each run, so running the same instance again posts a fresh list
        // rather than adding to the old one.
        mPlaces=new ArrayList<>();
        try {
            // The lat and lng strings are inserted into the query exactly as given by the caller.
            mUrl = new URL(String.format(System.getProperty("google.maps.url", "https://maps.googleapis.com") + "/maps/api/place/nearbysearch/json?location=%s,%s&rankby=distance&type=point_of_interest&key=%s",
                lat,
                lng,
                Application.getSharedInstance().getString(R.string.google_web_api_key)));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection mUrlConnection = (HttpURLConnection) mUrl.openConnection();
            mInputStream = mUrlConnection.getInputStream();
            BufferedReader mBufferedReader = new BufferedReader(new InputStreamReader(mInputStream, "utf-8"), 8);
            StringBuilder mStringBuilder = new StringBuilder();
            String mLine = null;
            while ((mLine = mBufferedReader.readLine()) != null) {
                // The added newline characters do not affect JSON parsing.
                mStringBuilder.append(mLine + "\n");
            }
            mInputStream.close();
            mResult = mStringBuilder.toString();
            JSONObject mJsonObject = new JSONObject(mResult);
            // A response without a "results" array throws a JSONException, which is caught below.
            JSONArray jsonArray = mJsonObject.getJSONArray("results");
            data = JsonUtil.fromJson(jsonArray);
            mUrlConnection.disconnect();
            // Each element is cast to a HashMap, so fromJson must turn every JSON object in the
            // array into a map; "geometry" and "location" are then read as nested maps.
            for(HashMap h:(List<HashMap>)(List)data) {
                // Fetching geometry from results object
                HashMap<String, Object> geometry = (HashMap<String, Object>) h.get("geometry");
                // Fetching location from geometry object
                mPoiLoc = (HashMap<String, Object>) geometry.get("location");
                // Building a place entity
                FilterPlace place = new FilterPlace();
                // Place's coordinates
                place.setLatitude(String.valueOf(mPoiLoc.get("lat")));
                // String.valueOf turns a missing coordinate into the text "null", which
                // Utils.isNull treats as empty.
                place.setLongitude(String.valueOf(mPoiLoc.get("lng")));
                // Place's name
                place.setName((String) h.get("name"));
                // Every place has an id
                place.setPlaceId((String) h.get("place_id"));
                // Address
                place.setVicinity((String) h.get("vicinity"));
                // Types
                place.setTypes((ArrayList) h.get("types"));
                // Adding place to array
                mPlaces .add(place);
            }
            // Reached only after every result has been mapped; an empty results array posts an
            // event with an empty list.
            NearbyPlacesEvent ev = new NearbyPlacesEvent();
            ev.setData(mPlaces);
            EventBus.getDefault().post(ev);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
