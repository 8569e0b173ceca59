// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.loopback;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.Repository;
import com.galdano.android.remoting.VirtualObject;
import com.galdano.android.remoting.adapters.Adapter;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * An object of a model with an id: save creates it (POST) or updates it (PUT), destroy deletes it.
 * Keys of the map it was made from that no setter takes are kept in overflow and sent back.
 */
public class Model extends VirtualObject {

    private Object id;
    protected Map<String, Object> overflow = new HashMap<>();

    public Model() {
        this(null, null);
    }

    public Model(Repository repository, Map<String, ? extends Object> parameters) {
        super(repository, null);
        setCreationParameters(parameters);
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    @Override
    public void setCreationParameters(Map<String, ? extends Object> parameters) {
        super.setCreationParameters(parameters);
        overflow.clear();
        if (parameters != null) {
            for (Map.Entry<String, ? extends Object> entry : parameters.entrySet()) {
                if (!BeanUtil.hasSetter(getClass(), entry.getKey(), entry.getValue())) {
                    overflow.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    @Override
    public Map<String, ? extends Object> toMap() {
        Map<String, Object> map = new HashMap<>(overflow);
        map.putAll(BeanUtil.getProperties(this));
        map.put("id", getId());
        return map;
    }

    public void save(final VoidCallback callback) {
        invokeMethod(getId() == null ? "create" : "save", toMap(), new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Map<String, Object> saved = JsonUtil.fromJson(response);
                if (saved != null) {
                    BeanUtil.setProperties(Model.this, saved, true);
                }
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public void destroy(final VoidCallback callback) {
        invokeMethod("remove", null, new Adapter.Callback() {
            @Override
            public void onSuccess(String response) {
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }
}
