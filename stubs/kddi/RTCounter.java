/*
 * Stand-in for kddi.RTCounter (the KDDI launch/reward counter), which is not served. The carrier's
 * counting server is not rebuilt: nothing is sent.
 */
package kddi;

import android.util.Log;

public final class RTCounter {
    private static final String TAG = "RTCounter";

    private RTCounter() {
    }

    public static void postLaunchesCount() {
        Log.d(TAG, "launch count not sent (stand-in)");
    }

    public static void postPushStart() {
        Log.d(TAG, "push start not sent (stand-in)");
    }

    public static void callAdditionalRewardURL() {
        Log.d(TAG, "reward URL not called (stand-in)");
    }
}
