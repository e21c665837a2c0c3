/*
 * Tracks one-time tips in the default shared preferences: each tip id gets its own "shown" key,
 * and a separate key switches all tips off. Callers check shouldShow, then call onShown once the
 * tip is displayed.
 */
package ru.prinoto.stickman;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lansatro.commons.utils.Analytics;

public class TipsList {

    // main activity
    public static final int MAIN_NEXT_FRAME = 1001;
    public static final int MAIN_PLAY = 1002;
    public static final int MAIN_INSERT = 1003;
    public static final int MAIN_PROPS = 1004;

    public static final String TURN_OFF = "mo_more_tips";
    private static final String TIP_PREF = "tips_shown_";

    /**
     * Assigned when the class loads, so StickmanApp.sInstance must already be set.
     */
    private static SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);


    /**
     * Only the presence of a key is checked, not its value; for example, tip 1002 stays hidden
     * once "tips_shown_1002" exists.
     */
    public static boolean shouldShow(int tipId) {
        return !sPrefs.contains(TURN_OFF) && !sPrefs.contains(TIP_PREF + tipId);
    }

    public static void onShown(int tipId) {
        sPrefs.edit().putBoolean(TIP_PREF + tipId, true).apply();
        Analytics.event("tips", "shown", "" + tipId);
    }

    public static void turnOff() {
        sPrefs.edit().putBoolean(TURN_OFF, true).apply();
        Analytics.event("tips", "turn_off", "");
    }

}
