/*
 * Stand-in for ru.prinoto.stickman.social.vk.api.VKError (the VK Android SDK, repackaged), which is not
 * served.
 */
package ru.prinoto.stickman.social.vk.api;

public class VKError {
    public static final int VK_CANCELED = -102;

    public final int errorCode;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }
}
