// Stand-in for SnappyDB (its native library loads on Android devices only): the members this
// project calls, as a small file-backed key-value store.
package com.snappydb;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DBFactory {

    /**
     * Opens the store in files/&lt;name&gt;, one file per key.
     */
    public static DB open(Context context, String name) throws SnappydbException {
        final File directory = new File(context.getFilesDir(), name);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new SnappydbException("Cannot create " + directory);
        }
        return new DB() {
            private boolean open = true;

            private File file(String key) throws SnappydbException {
                if (!open) {
                    throw new SnappydbException("Database is closed");
                }
                try {
                    // Keys become URL-encoded file names, so a key whose encoded name passes the
                    // file system's name length limit fails here, while SnappyDB's LevelDB store
                    // takes keys of any length.
                    return new File(directory, URLEncoder.encode(key, "UTF-8"));
                } catch (IOException e) {
                    throw new SnappydbException(key, e);
                }
            }

            @Override
            public void put(String key, String value) throws SnappydbException {
                try {
                    Files.write(file(key).toPath(), value.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new SnappydbException(key, e);
                }
            }

            @Override
            public String get(String key) throws SnappydbException {
                try {
                    return new String(Files.readAllBytes(file(key).toPath()), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new SnappydbException("No value for " + key, e);
                }
            }

            @Override
            public boolean exists(String key) throws SnappydbException {
                return file(key).isFile();
            }

            @Override
            public void close() {
                open = false;
            }
        };
    }
}
