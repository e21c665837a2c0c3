package com.lansatro.commons.utils;

import android.util.Log;

/**
 * Local analytics wrapper: events and screen views are only logged.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    private static boolean sInitialized;

    public static void initTracker() {
        sInitialized = true;
        Log.d(TAG, "tracker initialized");
    }

    public static void event(String category, String action, String label) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label + (sInitialized ? "" : " (no tracker)"));
    }

    public static void screenView(String screenName) {
        Log.d(TAG, "screen " + screenName + (sInitialized ? "" : " (no tracker)"));
    }
}
