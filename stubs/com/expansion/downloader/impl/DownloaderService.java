/*
 * Stand-in for com.expansion.downloader.impl.DownloaderService (Google's APK expansion Downloader Library,
 * repackaged), which is not served: the base of the app's ExpansionDownloaderService, with the abstract
 * members the library has. The expansion download is not rebuilt: a started service just stops.
 */
package com.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "nothing to download (stand-in)");
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
