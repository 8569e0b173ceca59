// Stand-in for SnappyDB (its native library loads on Android devices only): the members this
// project calls, as a small file-backed key-value store.
package com.snappydb;

public interface DB {
    void put(String key, String value) throws SnappydbException;

    String get(String key) throws SnappydbException;

    boolean exists(String key) throws SnappydbException;

    void close() throws SnappydbException;
}
