/*
 * Stand-in for licensing.LicenseChecker (Google's License Verification Library, repackaged, with the
 * non-stock quickCheckAccess()), which is not served. The licence service is not rebuilt, so it always
 * refuses: checkAccess answers dontAllow(Policy.RETRY) asynchronously, as the library does when the
 * store's licensing service cannot be reached, and quickCheckAccess() is false (no licence cached).
 */
package licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker {
    private static final String TAG = "LicenseChecker";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "licensing service not available: dontAllow");
                callback.dontAllow(Policy.RETRY);
            }
        });
    }

    /** Non-stock: true only when a valid licence is cached. The stand-in caches none. */
    public boolean quickCheckAccess() {
        return false;
    }

    public synchronized void onDestroy() {
        // as the library quits its handler: a pending answer is dropped
        mHandler.removeCallbacksAndMessages(null);
    }
}
