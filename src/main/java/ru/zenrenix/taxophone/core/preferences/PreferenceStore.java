/*
 * Every accessor reaches the single SharedPreferences file through prefs(). prefs() opens the file
 * through init() if nothing has opened it yet, so a call made before application start-up opens it
 * itself. Writes use apply(), which changes the in-memory values at once and saves to disk in the
 * background. Overloads without a default, and the OrDefault and readFlag variants, all delegate
 * to the two-argument getters.
 */
package ru.zenrenix.taxophone.core.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The app's key/value storage: one SharedPreferences file, opened by init() from
 * TaxophoneApplication.onCreate. Getters without a default return "", 0 or false for a missing key
 * (null for a string set).
 */
public final class PreferenceStore {
    /**
     * Set once by init() and never cleared.
     */
    private static SharedPreferences preferences;

    private PreferenceStore() {
    }

    /**
     * Synchronized and null-checked so that concurrent first calls open the file only once. Later
     * calls do nothing.
     */
    public static synchronized void init() {
        if (preferences == null) {
            Context context = TaxophoneApplication.instance();
            preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
    }

    /**
     * This unlocked check only skips the lock once the file is open; init() checks again under the
     * lock.
     */
    private static SharedPreferences prefs() {
        if (preferences == null) {
            init();
        }
        return preferences;
    }

    public static boolean contains(String key) {
        return prefs().contains(key);
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /**
     * A missing key reads as "", so callers test for emptiness rather than null. SharedPreferences
     * throws ClassCastException if the key holds a value of another type.
     */
    public static String getString(String key) {
        return prefs().getString(key, "");
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static int getIntOrDefault(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key) {
        return getLong(key, 0L);
    }

    public static long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    /**
     * A flag that was never written reads as false.
     */
    public static boolean readFlag(String key) {
        return getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    /**
     * Reads a number stored under the key in any numeric form (putFloat stores doubles as float).
     */
    public static double getDouble(String key, double defaultValue) {
        // Any stored Number is widened, whether int, long or float. A float 0.1f stored by
        // putFloat therefore reads back as 0.10000000149011612. A string or a missing key gives
        // the default.
        Object value = prefs().getAll().get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    /**
     * Android's documented rule is that the returned set must not be modified by the caller.
     */
    public static Set<String> getStringSet(String key) {
        return prefs().getStringSet(key, null);
    }

    public static void putStringSet(String key, Set<String> values) {
        prefs().edit().putStringSet(key, values).apply();
    }
}
