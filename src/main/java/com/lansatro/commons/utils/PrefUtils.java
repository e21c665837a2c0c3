package com.lansatro.commons.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Default SharedPreferences of the application context.
 */
public class PrefUtils {

    private static final String TAG = "PrefUtils";

    private static final String FIRST_VERSION = "first_installed_version";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
    }

    /** A mutable copy, never null. */
    public static Set<String> getStringSet(String key) {
        Set<String> stored = prefs().getStringSet(key, null);
        return stored == null ? new HashSet<String>() : new HashSet<String>(stored);
    }

    public static void writeStringSet(String key, Set<String> set) {
        prefs().edit().putStringSet(key, new HashSet<String>(set)).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void writeBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void recordFirstInstalledVersion() {
        SharedPreferences prefs = prefs();
        if (!prefs.contains(FIRST_VERSION)) {
            int version = EnvUtils.getVersionCode();
            prefs.edit().putInt(FIRST_VERSION, version).apply();
            Log.d(TAG, "first installed version " + version);
        }
    }

    // counters of hints that the user can switch off for good

    public static boolean isCancelled(String key) {
        return prefs().getBoolean(key + ".cancelled", false);
    }

    public static int increment(String key) {
        SharedPreferences prefs = prefs();
        int count = prefs.getInt(key + ".count", 0) + 1;
        prefs.edit().putInt(key + ".count", count).apply();
        return count;
    }

    public static void cancel(String key) {
        prefs().edit().putBoolean(key + ".cancelled", true).apply();
    }
}
