/*
 * Reports whether a setup step finished, holding either the raw response text or the error.
 */
package com.peldafen.passenger.events;

import com.galdano.android.remoting.JsonUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FinishSetupEvent {
    private final boolean success;
    private String response;
    private Throwable error;
    private Map<String,Object> data;


    public FinishSetupEvent(boolean success, String response) {
        this.success = success;
        this.response = response;
    }

    public FinishSetupEvent(boolean success, Throwable error) {
        this.success = success;
        this.error = error;
    }

    /**
     * Parses the response into a map on the first call and caches it for later calls. Returns null
     * for a failed event or unparsable text, and a failed parse is not cached, so it is tried
     * again next time. The response must hold a JSON object at top level for the cast below.
     */
    public Map<String, Object> getData() {
        if (isSuccess()) {
            if(data != null){
                return data;
            } else{
                Object json = null;
                try {
                    json = new JSONTokener(response).nextValue();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                data = JsonUtil.fromJson((JSONObject) json);
                return data;
            }

        } else {
            return null;
        }
    }

    public Throwable getError() {
        return error;
    }

    public String getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return success;
    }
}
