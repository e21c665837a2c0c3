/*
 * Stand-in for com.expansion.downloader.DownloaderServiceMarshaller (Google's APK expansion Downloader
 * Library, repackaged), which is not served. The proxy talks to no download service.
 */
package com.expansion.downloader;

import android.os.Messenger;

public class DownloaderServiceMarshaller {

    public static IDownloaderService CreateProxy(Messenger msg) {
        return new IDownloaderService() {
            @Override
            public void setDownloadFlags(int flags) {
            }

            @Override
            public void requestContinueDownload() {
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
            }
        };
    }
}
