/*
 * Stand-in for com.expansion.downloader.IDownloaderService (Google's APK expansion Downloader Library,
 * repackaged), which is not served.
 */
package com.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void setDownloadFlags(int flags);

    void requestContinueDownload();

    void onClientUpdated(Messenger clientMessenger);
}
