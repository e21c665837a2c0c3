/*
 * Stand-in for net.gree.reward.sdk.GreeAdsReward (the GREE Ads Reward SDK), which is not served. The
 * reward service is not rebuilt: nothing is sent.
 */
package net.gree.reward.sdk;

import android.content.Context;
import android.util.Log;

public final class GreeAdsReward {
    private static final String TAG = "GreeAdsReward";

    private GreeAdsReward() {
    }

    public static void setAppInfo(String siteId, String siteKey, boolean debug) {
    }

    public static void sendAction(Context context, String siteId, String action, String identifier, String extra) {
        Log.d(TAG, "action '" + action + "' not sent (stand-in)");
    }
}
