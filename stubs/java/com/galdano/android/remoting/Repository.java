// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.remoting;

import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestAdapter;
import com.galdano.android.remoting.adapters.RestContract;

import java.util.Map;

/**
 * Makes the objects of one remote class and calls its static methods, registered in the adapter's
 * contract as "&lt;className&gt;.&lt;method&gt;".
 */
public class Repository<T extends VirtualObject> {

    private final String className;
    private final Class<T> objectClass;
    private RestAdapter adapter;

    public Repository(String className, Class<T> objectClass) {
        this.className = className;
        this.objectClass = objectClass;
    }

    public String getClassName() {
        return className;
    }

    public RestAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(RestAdapter adapter) {
        this.adapter = adapter;
    }

    public RestContract createContract() {
        return new RestContract();
    }

    /**
     * Builds an object of this class from a map: its repository, creation parameters and
     * properties are set.
     */
    public T createObject(Map<String, ? extends Object> parameters) {
        try {
            T object = objectClass.getDeclaredConstructor().newInstance();
            object.setRepository(this);
            object.setCreationParameters(parameters);
            BeanUtil.setProperties(object, parameters, true);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + objectClass.getName(), e);
        }
    }

    public void invokeStaticMethod(String method, Map<String, ? extends Object> parameters,
                                   Adapter.Callback callback) {
        adapter.invokeStaticMethod(className + "." + method, parameters, callback);
    }
}
