package com.galvera.Galvera.config;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SDK's configured strings (served to it with its account configuration, which
 * can't be had here). The host (or a test) puts the values it needs, such as kGalveraDefaultPathKey.
 */
public final class StringResources {
    private static final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<String, String>();

    private StringResources() {
    }

    public static void put(String key, String value) {
        values.put(key, value);
    }

    /** The value, or null when none is set. */
    public static String get(String key) {
        return values.get(key);
    }
}
