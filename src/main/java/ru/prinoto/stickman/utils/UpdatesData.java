package ru.prinoto.stickman.utils;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import ru.prinoto.stickman.StickmanApp;

/** Notes in the prefs when the app was updated to a new version. */
public class UpdatesData {

    private static final String TAG = "UpdatesData";

    public static final String PREF_VERSION = "updates_version";
    public static final String PREF_PREV_VERSION = "updates_prev_version";
    public static final String PREF_UPDATED_AT = "updates_time";

    public static void recordUpdate() {
        int current;
        try {
            current = StickmanApp.sInstance.getPackageManager()
                    .getPackageInfo(StickmanApp.sInstance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);
        int recorded = prefs.getInt(PREF_VERSION, -1);
        if (recorded != current) {
            Log.d(TAG, "version " + recorded + " -> " + current);
            prefs.edit().putInt(PREF_PREV_VERSION, recorded)
                    .putInt(PREF_VERSION, current)
                    .putLong(PREF_UPDATED_AT, System.currentTimeMillis())
                    .commit();
        }
    }
}
