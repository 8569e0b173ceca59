/*
 * Fetches Place Details for one place id on whatever thread calls run(), and posts the result as
 * an OrderAddressEvent carrying an Address. The "result" object is flattened by JsonUtil.fromJson
 * into nested maps. Coordinates come from geometry.location, and house number, street, city,
 * country code and postal code come from address_components, matched by their types. The alias and
 * type given to the three-argument constructor are copied onto the Address; the one-argument
 * constructor leaves both null.
 */
package com.peldafen.passenger.data;

import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.events.OrderAddressEvent;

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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPlace implements Runnable {

    private Map<String, Object>             data;
    private HashMap<String, Object>         location;
    private InputStream                     inputStream = null;
    private String                          result      = "";
    private String                          country;
    private String                          street;
    private String                          city;
    private String                          housenumber;
    private String                          postalcode;
    private String                          placeId;
    private String                          countryCode;
    private String                          alias;
    private ArrayList                       type;

    public GetPlace(String placeId, String alias, ArrayList type){
        this.placeId=placeId;
        this.alias=alias;
        this.type=type;
    }

    public GetPlace(String placeId){
        this.placeId=placeId;
    }

    @Override
    public void run() {
        URL url = null;
        try {
            // The four pieces are joined in order: endpoint path, place id, "&key=", then the API
            // key from resources.
            url = new URL(String.format("%s%s%s%s", System.getProperty("google.maps.url", "https://maps.googleapis.com") + "/maps/api/place/details/json?placeid=",this.placeId,"&key=", Application.getSharedInstance().getString(R.string.google_web_api_key)));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            inputStream = urlConnection.getInputStream();
            BufferedReader mBufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
            StringBuilder mStringBuilder = new StringBuilder();
            String mLine=null;
            while ((mLine = mBufferedReader.readLine()) != null) {
                mStringBuilder.append(mLine + "\n");
            }
            inputStream.close();
            result = mStringBuilder.toString();
            JSONObject mJsonObject = new JSONObject(result);
            // A response without a "result" object, such as one for an unknown id, throws a
            // JSONException here; it is caught below and nothing is posted.
            data = JsonUtil.fromJson(mJsonObject.getJSONObject("result"));
            HashMap<String, Object> geometry = (HashMap<String, Object>) data.get("geometry");
            location = (HashMap<String, Object>) geometry.get("location");
            urlConnection.disconnect();
            // A component can list several types, and each matching type overwrites its field, so
            // when two components share a type the later one wins; fields with no match keep their
            // previous value, which is null on the first run but carries over if the same instance
            // runs again.
            for (HashMap h : (List<HashMap>) data.get("address_components")) {
                ArrayList<String> types=(ArrayList<String>) h.get("types");
                for(String t:types){
                    if(t.equals("street_number")) {
                        housenumber = (String) h.get("long_name");
                    }else if(t.equals("route")){
                        street=(String) h.get("long_name");
                    }else if(t.equals("locality")){
                        city=(String) h.get("long_name");
                    }else if(t.equals("country")){
                        // The short name is used as the country code; for example, a component
                        // with long_name "Germany" and short_name "DE" gives countryCode "DE".
                        countryCode=(String) h.get("short_name");
                        country = (String) h.get("long_name");
                    }else if(t.equals("postal_code")){
                        postalcode=(String) h.get("long_name");
                    }
                }
            }
            // The place id is passed in the constructor and also set again with setPlacesId;
            // formatted_address supplies the full one-line address.
            Address address = new Address((Double)location.get("lat"), (Double)location.get("lng"),this.placeId, street, countryCode, city, postalcode, housenumber, (String)data.get("formatted_address"));
            address.setPlacesId(this.placeId);
            address.setAlias(this.alias);
            address.setType(this.type);
            EventBus.getDefault().post(new OrderAddressEvent(address));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
