/*
 * Stand-in for ru.prinoto.stickman.social.vk.VKSdk (the VK Android SDK, repackaged), which is not served.
 * VK sign-in is not rebuilt: there is never a session, and authorize() answers the listener's
 * onAccessDenied (user canceled) on the main thread.
 */
package ru.prinoto.stickman.social.vk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ru.prinoto.stickman.social.vk.api.VKError;

public class VKSdk {
    private static final String TAG = "VKSdk";

    /** Placeholder VK application id. */
    public static final String ID = "0";

    private static VKSdkListener sListener;

    public static void initialize(VKSdkListener listener, String appId) {
        sListener = listener;
    }

    public static boolean wakeUpSession() {
        return false;
    }

    public static void authorize(String[] scope, boolean revokeAccess, boolean forceOAuth) {
        Log.d(TAG, "VK sign-in not available (stand-in)");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) {
                    sListener.onAccessDenied(new VKError(VKError.VK_CANCELED));
                }
            }
        });
    }
}
