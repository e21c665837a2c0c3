/*
 * Stand-in for kddi.KddiLicenseFragment (the KDDI au Market licence check), which is not served. The
 * carrier's licence service is not rebuilt, so the check always fails: no licence is cached, and once
 * the fragment is started it calls onFail on the main thread.
 */
package kddi;

import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class KddiLicenseFragment extends Fragment {
    private static final String TAG = "KddiLicenseFragment";
    private static final int ERROR_NO_LICENSE_SERVICE = 1;

    public interface OnLicenseChecked {
        void onSuccess();

        void onFail(int errorCode, String url);
    }

    public OnLicenseChecked mCallback;
    private boolean mChecked;

    public boolean checkCache(Context context) {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mChecked) {
            return;
        }
        mChecked = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "licence service not available: fail");
                if (isAdded() && mCallback != null) {
                    mCallback.onFail(ERROR_NO_LICENSE_SERVICE, null);
                }
            }
        });
    }
}
