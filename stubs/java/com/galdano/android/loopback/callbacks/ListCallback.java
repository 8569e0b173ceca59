// Stand-in for the LoopBack-style REST client library (not served by any registry): written from
// this project's call sites.
package com.galdano.android.loopback.callbacks;

import java.util.List;

public interface ListCallback<T> {
    void onSuccess(List<T> objects);

    void onError(Throwable t);
}
