package com.lansatro.commons.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Device and environment queries.
 */
public class EnvUtils {

    private static final String TAG = "EnvUtils";

    private static final int TABLET_MIN_WIDTH_DP = 600;

    public static boolean isTablet() {
        Context ctx = StaticContextHolder.mCtx;
        if (ctx == null) {
            return false;
        }
        Configuration c = ctx.getResources().getConfiguration();
        return c.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public static boolean isLandscape() {
        Context ctx = StaticContextHolder.mCtx;
        return ctx == null ? ScrProps.isLandscape() : isLandscape(ctx);
    }

    public static boolean isLandscape(Context ctx) {
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getVersionCode() {
        Context ctx = StaticContextHolder.mCtx;
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "no package info", e);
            return 0;
        }
    }

    /** Starts the activity; false if nothing handles the intent. */
    public static boolean safeStartActivity(Context ctx, Intent intent) {
        try {
            ctx.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "no activity for " + intent);
            return false;
        }
    }

    /** True only the first time it is asked for this tag (remembered in the preferences). */
    public static boolean ensureActionForUser(Context ctx, String tag) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String key = "action_done." + tag;
        if (prefs.getBoolean(key, false)) {
            return false;
        }
        prefs.edit().putBoolean(key, true).apply();
        return true;
    }
}
