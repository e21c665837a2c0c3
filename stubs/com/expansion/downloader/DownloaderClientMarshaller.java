/*
 * Stand-in for com.expansion.downloader.DownloaderClientMarshaller (Google's APK expansion Downloader
 * Library, repackaged), which is not served. The expansion download is not rebuilt: no download is
 * ever required, and the client stub never gets a service connection.
 */
package com.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Messenger;
import android.util.Log;

public class DownloaderClientMarshaller {
    private static final String TAG = "DownloaderClientMarshaller";

    public static final int NO_DOWNLOAD_REQUIRED = 0;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        Log.d(TAG, "no download required (stand-in)");
        return NO_DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(IDownloaderClient itf, Class<?> downloaderService) {
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return null;
            }

            @Override
            public void connect(Context c) {
            }

            @Override
            public void disconnect(Context c) {
            }
        };
    }
}
