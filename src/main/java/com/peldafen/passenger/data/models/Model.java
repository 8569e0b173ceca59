package com.peldafen.passenger.data.models;

import com.galdano.android.loopback.PersistedModel;
import com.galdano.android.remoting.Repository;
import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.data.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for all persisted models in this package. It caches the id as a string and strips null
 * values before sending.
 */
public class Model extends PersistedModel implements Serializable {

    // Cached string form of the id
    private String id;

    public Model(Repository repository, Map<String, ? extends Object> map) {
        super(repository, map);
    }


    public Model() {
        // A model built this way has no repository, so remote calls on it need one attached later.
        this(null, null);
    }

    @Transient
    public String getCompanyId() {
        return "YOUR_COMPANY_ID";
    }

    /**
     * Returns the id, caching the string form of the id held by the parent model.
     */
    @Override
    public String getId() {
        // The cache is filled only once. A later change to the parent's id through another path is
        // not seen until setId runs.
        if (id == null) {
            Object tmpId = super.getId();
            if (tmpId != null) {
                id = String.valueOf(tmpId);
            }
        }
        return id;
    }

    @Override
    public void setId(Object value) {
        super.setId(value);
        // A numeric id, such as a Long, is kept as its text, as getId does.
        this.id = value != null ? String.valueOf(value) : null;
    }

    // Copies only non-null values; the id is left out while it is empty
    @Override
    public Map<String, ? extends Object> toMap() {

        Map<String, ? extends Object> map = super.toMap();
        Map<String, Object> tmpMap = new HashMap<String, Object>();
        // Dropping an empty id lets the server assign one when the model is created.
        if (Utils.isNull(getId()))
            map.remove("id");

        for (String key : map.keySet()) {
            if (map.get(key) != null)
                tmpMap.put(key, map.get(key));
        }
        return tmpMap;
    }

}
