/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services push), which is not
 * served. Push is not rebuilt and no server is contacted: register and unregister fail with
 * IOException("SERVICE_NOT_AVAILABLE"), as GCM does when its service cannot be reached.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }

    public void unregister() throws IOException {
        throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
    }
}
