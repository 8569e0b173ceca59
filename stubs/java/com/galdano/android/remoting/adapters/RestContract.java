// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.remoting.adapters;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The routes of the remote methods, keyed "&lt;className&gt;.&lt;method&gt;". Repositories may add
 * theirs from a worker thread while the main thread calls.
 */
public class RestContract {

    private final Map<String, RestContractItem> items = new ConcurrentHashMap<>();

    public void addItem(RestContractItem item, String method) {
        items.put(method, item);
    }

    public void addItems(RestContract contract) {
        items.putAll(contract.items);
    }

    public RestContractItem getItem(String method) {
        RestContractItem item = items.get(method);
        if (item == null) {
            throw new IllegalArgumentException("No route for " + method);
        }
        return item;
    }
}
