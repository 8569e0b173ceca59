// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.loopback;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.Repository;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The standard routes of a model: create and update (through save), delete (through destroy),
 * findById and findAll, under /&lt;nameForRestUrl&gt;.
 */
public class ModelRepository<T extends Model> extends Repository<T> {

    private final String nameForRestUrl;

    public ModelRepository(String className, Class<T> objectClass) {
        this(className, null, objectClass);
    }

    /**
     * A null nameForRestUrl is the English plural of the class name.
     */
    public ModelRepository(String className, String nameForRestUrl, Class<T> objectClass) {
        super(className, objectClass);
        this.nameForRestUrl = nameForRestUrl != null ? nameForRestUrl
                : className.endsWith("y") ? className.substring(0, className.length() - 1) + "ies"
                : className.endsWith("s") ? className + "es" : className + "s";
    }

    public String getNameForRestUrl() {
        return nameForRestUrl;
    }

    public RestAdapter getRestAdapter() {
        return (RestAdapter) getAdapter();
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String className = getClassName();
        String path = "/" + nameForRestUrl;
        contract.addItem(new RestContractItem(path, "POST"), className + ".prototype.create");
        contract.addItem(new RestContractItem(path + "/:id", "PUT"), className + ".prototype.save");
        contract.addItem(new RestContractItem(path + "/:id", "DELETE"), className + ".prototype.remove");
        contract.addItem(new RestContractItem(path + "/:id", "GET"), className + ".findById");
        contract.addItem(new RestContractItem(path, "GET"), className + ".all");
        return contract;
    }

    @Override
    public T createObject(Map<String, ? extends Object> parameters) {
        T object = super.createObject(parameters);
        if (parameters != null && parameters.get("id") != null) {
            object.setId(parameters.get("id"));
        }
        return object;
    }

    public void findById(Object id, final ObjectCallback<T> callback) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("id", id);
        invokeStaticMethod("findById", parameters, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response == null ? null : createObject(JsonUtil.fromJson(response)));
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public void findAll(final ListCallback<T> callback) {
        invokeStaticMethod("all", null, new Adapter.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    callback.onSuccess(createList(response));
                } catch (JSONException e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /**
     * The objects of a JSON array of this model.
     */
    ArrayList<T> createList(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        ArrayList<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(createObject(JsonUtil.fromJson(array.getJSONObject(i))));
        }
        return list;
    }
}
