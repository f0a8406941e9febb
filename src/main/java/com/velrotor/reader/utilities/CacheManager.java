package com.velrotor.reader.utilities;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Remembers when each cached file (by name or URL) was last fetched, so that files not fetched
 * since a given time can be removed. The map is kept in a private file of the application: it is
 * read when the manager is created and written by store().
 */
public class CacheManager {
    private static final String TAG = CacheManager.class.toString();
    private final Context context;
    private final String filename;
    private final Map<String, Long> times = new HashMap<String, Long>();

    public CacheManager(Context context, String filename) {
        this.context = context;
        this.filename = filename;
        load();
    }

    private void load() {
        Properties properties = new Properties();
        try {
            FileInputStream in = context.openFileInput(filename);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing stored yet
        } catch (IOException e) {
            Log.w(TAG, "Could not read the cache list " + filename, e);
        }
        for (String name : properties.stringPropertyNames()) {
            try {
                times.put(name, Long.valueOf(properties.getProperty(name)));
            } catch (NumberFormatException e) {
                Log.w(TAG, "Bad time for " + name + " in " + filename);
            }
        }
    }

    /**
     * Marks the name as fetched now.
     */
    public void update(String name) {
        update(name, System.currentTimeMillis());
    }

    /**
     * Marks the name as fetched at the given time (ms).
     */
    public void update(String name, long time) {
        times.put(name, time);
    }

    public void remove(String name) {
        times.remove(name);
    }

    /**
     * @return the names last fetched before the given time (ms)
     */
    public List<String> getUrlsOlder(long time) {
        List<String> older = new ArrayList<String>();
        for (Map.Entry<String, Long> entry : times.entrySet()) {
            if (entry.getValue() < time) {
                older.add(entry.getKey());
            }
        }
        return older;
    }

    /**
     * Writes the map to the private file; a failure is logged.
     */
    public void store() {
        Properties properties = new Properties();
        for (Map.Entry<String, Long> entry : times.entrySet()) {
            properties.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
        }
        try {
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                properties.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not store the cache list " + filename, e);
        }
    }
}
