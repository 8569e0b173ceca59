// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.remoting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts between org.json values and plain Java maps (HashMap) and lists (ArrayList).
 */
public class JsonUtil {

    public static Object toJson(Object object) throws JSONException {
        if (object == null) {
            return JSONObject.NULL;
        }
        if (object instanceof JSONObject || object instanceof JSONArray || object instanceof String
                || object instanceof Number || object instanceof Boolean) {
            return object;
        }
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return json;
        }
        if (object instanceof Iterable) {
            JSONArray json = new JSONArray();
            for (Object item : (Iterable<?>) object) {
                json.put(toJson(item));
            }
            return json;
        }
        if (object.getClass().isArray()) {
            JSONArray json = new JSONArray();
            for (int i = 0; i < Array.getLength(object); i++) {
                json.put(toJson(Array.get(object, i)));
            }
            return json;
        }
        if (object instanceof VirtualObject) {
            return toJson(((VirtualObject) object).toMap());
        }
        return object.toString();
    }

    public static Map<String, Object> fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJsonValue(json.opt(key)));
        }
        return map;
    }

    public static List<Object> fromJson(JSONArray json) {
        if (json == null) {
            return null;
        }
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            list.add(fromJsonValue(json.opt(i)));
        }
        return list;
    }

    private static Object fromJsonValue(Object value) {
        if (value instanceof JSONObject) {
            return fromJson((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return fromJson((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }
}
