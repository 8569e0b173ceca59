// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.loopback;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.adapters.Adapter;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * This device's installation on the server (POST /installations, then PUT /installations/:id).
 * Its id and device token are kept across restarts.
 */
public class LocalInstallation {

    private static final String PREFERENCES = "LocalInstallation";

    private final RestAdapter adapter;
    private final SharedPreferences preferences;
    private String appId;
    private String userId;

    public LocalInstallation(Context context, RestAdapter adapter) {
        this.adapter = adapter;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceToken() {
        return preferences.getString("deviceToken", null);
    }

    public void setDeviceToken(String deviceToken) {
        preferences.edit().putString("deviceToken", deviceToken).commit();
    }

    public void save(final VoidCallback callback) {
        final String id = preferences.getString("id", null);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("appId", appId);
        parameters.put("userId", userId);
        parameters.put("deviceToken", getDeviceToken());
        parameters.put("deviceType", "android");
        adapter.request(Uri.parse(adapter.getUrl() + "/installations" + (id == null ? "" : "/" + Uri.encode(id))),
                id == null ? "POST" : "PUT", parameters, RestAdapter.ParameterEncoding.JSON,
                adapter.new CallbackHandler(new Adapter.JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response != null && response.has("id")) {
                            preferences.edit().putString("id", response.optString("id")).commit();
                        }
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                    }
                }));
    }
}
