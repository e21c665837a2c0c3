/*
 * Stand-in for com.expansion.downloader.Helpers (Google's APK expansion Downloader Library, repackaged
 * with the app's own OBB helpers), which is not served. The stock members work as in the library; the
 * custom ones find the OBB files on storage: checkOBBMapping gives the newest version of
 * main.<version>.<package>.obb in the OBB folder, -1 when there is none.
 */
package com.expansion.downloader;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;

import java.io.File;

import ru.prinoto.stickman.expansion.UnpackService;

public class Helpers {
    private static final String TAG = "_OBB";

    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + c.getPackageName();
    }

    public static File getObbByVersion(Context c, int version) {
        return new File(getSaveFilePath(c), "main." + version + "." + c.getPackageName() + ".obb");
    }

    public static int checkOBBMapping(Context c) {
        int best = -1;
        String[] names = new File(getSaveFilePath(c)).list();
        if (names != null) {
            String suffix = "." + c.getPackageName() + ".obb";
            for (String name : names) {
                if (name.startsWith("main.") && name.endsWith(suffix)) {
                    try {
                        best = Math.max(best, Integer.parseInt(name.substring(5, name.length() - suffix.length())));
                    } catch (NumberFormatException e) {
                        Log.d(TAG, "not an OBB name: " + name);
                    }
                }
            }
        }
        return best;
    }

    public static void printObbMapping(Context c) {
        Log.d(TAG, "versions_key=" + PreferenceManager.getDefaultSharedPreferences(c).getString("versions_key", "-")
                + ", newest OBB: " + checkOBBMapping(c));
    }

    public static int getAppVersion() {
        return EnvUtils.getVersionCode();
    }

    public static void startObbUnpackingService(Context c, int version, String path) {
        UnpackService.postOBBUnpackingTask(c, version, path);
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_IDLE:
            case IDownloaderClient.STATE_FETCHING_URL:
            case IDownloaderClient.STATE_CONNECTING:
                return R.string.stubs_state_idle;
            case IDownloaderClient.STATE_DOWNLOADING:
                return R.string.stubs_state_downloading;
            case IDownloaderClient.STATE_COMPLETED:
                return R.string.stubs_state_completed;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
                return R.string.state_failed_fetching_url;
            default:
                return R.string.stubs_state_paused;
        }
    }
}
