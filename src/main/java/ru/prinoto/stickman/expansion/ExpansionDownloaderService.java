package ru.prinoto.stickman.expansion;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.expansion.downloader.DownloaderClientMarshaller;
import com.expansion.downloader.impl.DownloaderService;

import ru.prinoto.stickman.StickmanApp;

/**
 * The app's service of the expansion downloader library: gives it the licence key, the salt of its
 * obfuscator and the receiver its alarms wake.
 */
public class ExpansionDownloaderService extends DownloaderService {

    private static final String TAG = "ExpansionDownloader";

    // same salt as the licence check
    private static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @Override
    public String getPublicKey() {
        return StickmanApp.BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return AlarmReceiver.class.getName();
    }

    /**
     * Woken by the library's alarm: resumes the download if it still is required.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent client = new Intent(context, ExpansionCheckingActivity.class);
            client.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(context, 0, client,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pi,
                        ExpansionDownloaderService.class);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "cannot find own package", e);
            }
        }
    }
}
