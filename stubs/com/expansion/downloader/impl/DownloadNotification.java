/*
 * Stand-in for com.expansion.downloader.impl.DownloadNotification (Google's APK expansion Downloader
 * Library, repackaged), which is not served. Only the id of the download notification.
 */
package com.expansion.downloader.impl;

public class DownloadNotification {
    public static final int NOTIFICATION_ID = 0x6f6262;
}
