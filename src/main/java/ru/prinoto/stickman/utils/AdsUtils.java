/*
 * Decides whether ads are hidden and whether an interstitial may be loaded. It stores the time of
 * the last shown interstitial in default shared preferences and compares it against a fixed
 * cooldown. onInterstitialShown writes the timestamp that shouldLoadInterstitial later reads.
 */
package ru.prinoto.stickman.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;

import ru.prinoto.stickman.StickmanApp;

public class AdsUtils {
    private static final String INTERST_TIMESTAMP = "interstitial";

    /**
     * Cooldown in seconds, compared against elapsed whole seconds.
     */
    private static final long DEFAULT_PERIOD = 150;

    public static boolean hideAds() {
        // With an empty item name, isUnlocked returns true as soon as any purchase row exists.
        return BuildType.isGPlayPaid() ||
                DbUtils.isUnlocked(StickmanApp.sInstance, "");
    }

    public static void onInterstitialShown(boolean withEvent) {
        Context ctx = StickmanApp.sInstance;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        pref.edit().putLong(INTERST_TIMESTAMP, System.currentTimeMillis()).apply();
        if (withEvent) {
            Analytics.event("ad3", "on_interstitial", "");
        }
    }

    public static boolean shouldLoadInterstitial() {
        if (hideAds()) {
            return false;
        }

        Context ctx = StickmanApp.sInstance;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        long lastGot = pref.getLong(INTERST_TIMESTAMP, 0);

        long now = System.currentTimeMillis();
        // Integer division truncates to whole seconds. With no stored time, lastGot is 0 and delta
        // is very large, so loading is allowed. Example: shown 151 s ago gives 151 > 150, true; at
        // exactly 150 s it is still false.
        long delta = (now - lastGot) / 1000;
        Log.d("interst left: ", "" + (DEFAULT_PERIOD - delta));
        return delta > DEFAULT_PERIOD;
    }
}
