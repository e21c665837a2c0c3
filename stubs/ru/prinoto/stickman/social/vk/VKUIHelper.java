/*
 * Stand-in for ru.prinoto.stickman.social.vk.VKUIHelper (the VK Android SDK, repackaged), which is not
 * served. There is no VK sign-in screen, so there is nothing to track.
 */
package ru.prinoto.stickman.social.vk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

    public static void onCreate(Activity activity) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent result) {
    }
}
