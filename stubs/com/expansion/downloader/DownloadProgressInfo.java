/*
 * Stand-in for com.expansion.downloader.DownloadProgressInfo (Google's APK expansion Downloader Library,
 * repackaged), which is not served.
 */
package com.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
