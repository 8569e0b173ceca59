// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.remoting.adapters;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Base of the adapters; its callbacks receive the response body.
 */
public abstract class Adapter {

    public interface Callback {
        void onSuccess(String response);

        void onError(Throwable t);
    }

    /**
     * Parses the body as JSON; an empty body counts as JSON null.
     */
    public abstract static class JsonCallback implements Callback {
        @Override
        public void onSuccess(String response) {
            try {
                Object value = response == null || response.trim().isEmpty()
                        ? JSONObject.NULL : new JSONTokener(response).nextValue();
                onSuccess(value);
            } catch (JSONException e) {
                onError(e);
            }
        }

        public abstract void onSuccess(Object response);
    }

    /**
     * Expects a JSON object; JSON null gives onSuccess(null).
     */
    public abstract static class JsonObjectCallback extends JsonCallback {
        @Override
        public void onSuccess(Object response) {
            if (response == JSONObject.NULL) {
                onSuccess((JSONObject) null);
            } else if (response instanceof JSONObject) {
                onSuccess((JSONObject) response);
            } else {
                onError(new JSONException("Expected a JSON object but got " + response));
            }
        }

        public abstract void onSuccess(JSONObject response);
    }
}
