/*
 * IntentService that performs unpacking on its worker thread, one intent at a time. An intent
 * whose version extra is 0 or missing unpacks the assets embedded in the app. Any other version
 * unzips the expansion file at the given path into an internal folder, unpacks each entry as a
 * pack, writes a version.obbv marker into PACKS_DIR and then broadcasts ACTION_OBB_UNPACKING_READY
 * locally. The static helpers check that marker and build the start intent.
 */
package ru.prinoto.stickman.expansion;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.expansion.downloader.Helpers;
import com.expansion.downloader.impl.DownloadNotification;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.DbUtils;

public class UnpackService extends IntentService {
    private static final String LOG_TAG = "UnpackService";

    /** File system path part */
    public static final String EXTRA_PATH = "extra_path";
    /** Version part */
    public static final String EXTRA_EXP_VERSION = "extra_version";

    public static final String ACTION_OBB_CHECKING_READY = "UnpackService.action_obb_checking_ready";
    public static final String ACTION_OBB_UNPACKING_READY = "UnpackService.action_unpacking_ready";

    public UnpackService() {
        super("UnpackService");
    }

    /**
     * The marker for version 42 is PACKS_DIR/42.obbv; its existence is the only test of a finished
     * unpack.
     */
    public static boolean isExpansionFileUnpacked(int version) {
        File expansionReadyFile = new File(StickmanApp.PACKS_DIR, version + ".obbv");
        return expansionReadyFile.exists();
    }

    /**
     * true means we can proceed
     */
    public static boolean isOBBFileUpToDate() {
        int version = Helpers.checkOBBMapping(StickmanApp.sInstance);
        // A mapping of 0 returns false at once; any other value is answered by the marker check.
        if (version == 0) {
            return false;
        }

        return UnpackService.isExpansionFileUnpacked(version);
    }

    /**
     * The version must be non-zero to reach unpackOBB, because onHandleIntent treats 0 as a
     * request for embedded assets.
     */
    public static void postOBBUnpackingTask(Context c, int version, String path) {
        Intent i = new Intent(c, UnpackService.class);
        i.putExtra(EXTRA_EXP_VERSION, version);
        i.putExtra(EXTRA_PATH, path);
        c.startService(i);
    }

    /**
     * Copy assets which are within app package
     * @throws IOException
     */
    private void unpackAssets() throws IOException {
        // The manifest is post-loaded only after packs, demos and unlocks are done, and the
        // stickman.assets broadcast follows it; an IOException stops before the broadcast and is
        // only printed.
        ExternalPack.unpackAllEmbedded();
        StickmanApp.copyDemosIfNeeded();
        DbUtils.unlock(StickmanApp.sInstance, "all");

        Manifest.getInstance().postLoad();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("stickman.assets"));
    }

    private void unpackOBB(int version, String path) {
        // Returns without cancelling the notification, yet onHandleIntent still sends the ready
        // broadcast afterwards.
        if (version == -1 || TextUtils.isEmpty(path)) {
            // this shouldn't happen
            Log.e(LOG_TAG, "OBB ERROR");
            return;
        }

        try {
            Log.i("_OBB", "unpacking version " + version);
            File unpackUtil = new File(StickmanApp.INTERNAL_OBB_UTIL);
            // Emptying the work folder first keeps files from an earlier run from being unpacked
            // as packs.
            FileUtils.cleanDirectory(unpackUtil);
            ZipUtils.unpackAll(path, StickmanApp.INTERNAL_OBB_UTIL);
            // unpack packs inside utility zip
            File[] zips = unpackUtil.listFiles();
            if (zips != null) {
                for (File zip : zips) {
                    // Every top-level entry of the unzipped expansion file is handed to
                    // ExternalPack as a separate pack.
                    ExternalPack.unpackExternal(zip, null);
                }
            }

            // mark as unpacked
            File done = new File(StickmanApp.PACKS_DIR, version + ".obbv");
            // Written only after all packs unpack, so an exception above leaves no marker and
            // isExpansionFileUnpacked stays false.
            done.createNewFile();

            FileUtils.cleanDirectory(unpackUtil);

            Manifest.getInstance().postLoad();

            Amplitude.getInstance().logEvent("expansion_unpacked_OBB");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Cannot unpack assets. Check SD card", Toast.LENGTH_SHORT).show();
        }

        // Removes the downloader's notification whether unpacking succeeded or failed.
        NotificationManager notif = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notif.cancel(DownloadNotification.NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // A missing version extra defaults to 0 and takes the embedded-assets path.
        int version = intent.getIntExtra(EXTRA_EXP_VERSION, 0);
        if (version == 0) {
            try {
                unpackAssets();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            String obbzip = intent.getStringExtra(EXTRA_PATH);
            unpackOBB(version, obbzip);

            Intent i = new Intent(ACTION_OBB_UNPACKING_READY);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }
}
