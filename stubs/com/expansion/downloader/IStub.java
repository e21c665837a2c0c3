/*
 * Stand-in for com.expansion.downloader.IStub (Google's APK expansion Downloader Library, repackaged),
 * which is not served.
 */
package com.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
