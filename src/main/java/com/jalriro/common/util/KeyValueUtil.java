/*
 * Typed reads and writes over one private preferences store kept in a static field; each getter
 * returns its default when the key is absent.
 */
package com.jalriro.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide key-value settings in one SharedPreferences file. init runs once, from
 * AppBase.onCreate, before any read or write.
 */
public final class KeyValueUtil {

    /**
     * Null until init, so any getter or put called earlier throws NullPointerException.
     */
    private static SharedPreferences preferences;

    public static void init(Context context) {
        // The application context keeps an activity from being held by this static field.
        preferences = context.getApplicationContext().getSharedPreferences("KeyValue", Context.MODE_PRIVATE);
    }

    /**
     * A key stored under another type makes the getter throw ClassCastException.
     */
    public static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public static void put(String key, String value) {
        // apply changes memory at once and writes to disk in the background, so no write failure
        // reaches the caller.
        preferences.edit().putString(key, value).apply();
    }

    public static void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void put(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void put(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
