// Stand-in for SnappyDB (its native library loads on Android devices only): the members this
// project calls, as a small file-backed key-value store.
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
