/*
 * Stand-in for ru.prinoto.stickman.social.vk.dialogs.VKCaptchaDialog (the VK Android SDK, repackaged),
 * which is not served. VK sign-in is not rebuilt, so no captcha is ever asked; show() only logs.
 */
package ru.prinoto.stickman.social.vk.dialogs;

import android.util.Log;

import ru.prinoto.stickman.social.vk.api.VKError;

public class VKCaptchaDialog {
    private static final String TAG = "VKCaptchaDialog";

    private final VKError mError;

    public VKCaptchaDialog(VKError error) {
        mError = error;
    }

    public void show() {
        Log.d(TAG, "no captcha (stand-in), error " + mError.errorCode);
    }
}
