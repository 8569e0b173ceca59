// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.loopback;

import com.galdano.android.remoting.Repository;

import java.util.Map;

/**
 * A model whose repository keeps a local copy in the key-value store.
 */
public class PersistedModel extends Model {

    public PersistedModel() {
    }

    public PersistedModel(Repository repository, Map<String, ? extends Object> parameters) {
        super(repository, parameters);
    }
}
