// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.remoting;

import com.galdano.android.remoting.adapters.Adapter;

import java.util.HashMap;
import java.util.Map;

/**
 * An object of a remote class: it knows the repository that made it and the map it was made from,
 * and calls the remote methods of its own instance.
 */
public class VirtualObject {

    private Repository repository;
    protected Map<String, ? extends Object> creationParameters;

    public VirtualObject() {
        this(null, null);
    }

    public VirtualObject(Repository repository, Map<String, ? extends Object> creationParameters) {
        this.repository = repository;
        this.creationParameters = creationParameters;
    }

    @Transient
    public Repository getRepository() {
        return repository;
    }

    @Transient
    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    @Transient
    public Map<String, ? extends Object> getCreationParameters() {
        return creationParameters;
    }

    @Transient
    public void setCreationParameters(Map<String, ? extends Object> creationParameters) {
        this.creationParameters = creationParameters;
    }

    public Map<String, ? extends Object> toMap() {
        return BeanUtil.getProperties(this);
    }

    /**
     * Calls the remote instance method registered as "&lt;className&gt;.prototype.&lt;method&gt;".
     * The route's :name segments are filled from this object's data and the parameters; only the
     * parameters are sent.
     */
    public void invokeMethod(String method, Map<String, ? extends Object> parameters, Adapter.Callback callback) {
        if (repository == null || repository.getAdapter() == null) {
            throw new IllegalStateException("No repository for " + getClass().getSimpleName());
        }
        Map<String, Object> routeValues = new HashMap<>();
        if (creationParameters != null) {
            routeValues.putAll(creationParameters);
        }
        routeValues.putAll(toMap());
        if (parameters != null) {
            routeValues.putAll(parameters);
        }
        repository.getAdapter().invokeMethod(repository.getClassName() + ".prototype." + method,
                routeValues, parameters, callback);
    }
}
