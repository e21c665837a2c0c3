package ru.prinoto.stickman.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Manifest;

/** Items earned as rewards: kept in the prefs and unlocked by Manifest.prepareAll(). */
public class ManifestUtils {

    private static final String TAG = "ManifestUtils";

    private static final String PREF_REWARD_ITEMS = "reward_items";
    private static final String PREF_REWARD_DAY = "reward_day_";

    private static final long DAY = 1000L * 60 * 60 * 24;

    /** Full names of the items given as rewards so far. */
    public static Set<String> getRewardItems() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);
        return new HashSet<String>(prefs.getStringSet(PREF_REWARD_ITEMS, new HashSet<String>()));
    }

    /**
     * The items of the pack earned as rewards (for watched ads; nothing is given away here). Returns them once a day.
     */
    public static List<Manifest.Item> checkRandomRewards(Activity activity, String packName) {
        List<Manifest.Item> given = new LinkedList<Manifest.Item>();
        Manifest.Pack pack = TextUtils.isEmpty(packName) ? null : Manifest.getInstance().getPack(packName);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        long today = System.currentTimeMillis() / DAY;
        if (pack == null || prefs.getLong(PREF_REWARD_DAY + packName, -1) == today) {
            return given;
        }
        Set<String> rewards = getRewardItems();
        for (Manifest.Item i : pack.mItems) {
            if (rewards.contains(i.makeFullName())) {
                given.add(i);
            }
        }
        prefs.edit().putLong(PREF_REWARD_DAY + packName, today).commit();
        Log.d(TAG, "rewards of " + packName + ": " + given.size());
        return given;
    }
}
