// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.loopback;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.remoting.adapters.Adapter;
import com.snappydb.DB;
import com.snappydb.SnappydbException;

import org.json.JSONException;

import java.util.List;

/**
 * Keeps the last list fetched from the server in the process-wide key-value store, so that
 * fetchCacheAll can answer before the network does.
 */
public class PersistedModelRepository<T extends PersistedModel> extends ModelRepository<T> {

    private static final String TAG = "PersistedModelRepo";
    private static DB db;

    public PersistedModelRepository(String className, String nameForRestUrl, Class<T> objectClass) {
        super(className, nameForRestUrl, objectClass);
    }

    public static synchronized void bindPersistency(DB database) {
        db = database;
    }

    public static synchronized void unbindPersistency(DB database) {
        if (db == database) {
            db = null;
        }
    }

    /**
     * Delivers the cached list first when there is one, then fetches the list from the server,
     * stores it and delivers it again. Callbacks run on the main thread.
     */
    public void fetchCacheAll(final ListCallback<T> callback) {
        final String key = getClassName() + ".all";
        String cached = read(key);
        if (cached != null) {
            try {
                final List<T> list = createList(cached);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(list);
                    }
                });
            } catch (JSONException e) {
                Log.w(TAG, "Dropping a broken cache of " + key, e);
            }
        }
        invokeStaticMethod("all", null, new Adapter.Callback() {
            @Override
            public void onSuccess(String response) {
                try {
                    List<T> list = createList(response);
                    write(key, response);
                    callback.onSuccess(list);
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

    private static synchronized String read(String key) {
        try {
            return db != null && db.exists(key) ? db.get(key) : null;
        } catch (SnappydbException e) {
            Log.w(TAG, "Cannot read " + key, e);
            return null;
        }
    }

    private static synchronized void write(String key, String value) {
        try {
            if (db != null) {
                db.put(key, value);
            }
        } catch (SnappydbException e) {
            Log.w(TAG, "Cannot write " + key, e);
        }
    }
}
