/*
 * Stand-in for ru.prinoto.stickman.social.vk.VKSdkListener (the VK Android SDK, repackaged), which is not
 * served.
 */
package ru.prinoto.stickman.social.vk;

import ru.prinoto.stickman.social.vk.api.VKError;

public abstract class VKSdkListener {

    public abstract void onCaptchaError(VKError captchaError);

    public abstract void onTokenExpired(VKAccessToken expiredToken);

    public abstract void onAccessDenied(VKError authorizationError);

    public void onReceiveNewToken(VKAccessToken newToken) {
    }

    public void onAcceptUserToken(VKAccessToken token) {
    }

    public void onRenewAccessToken(VKAccessToken token) {
    }
}
