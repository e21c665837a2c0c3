/*
 * Stand-in for com.google.android.gms.analytics.CampaignTrackingReceiver (Google Play services
 * analytics), which is not served. Analytics is not rebuilt: the install referrer is not reported.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    private static final String TAG = "CampaignTrackingReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "campaign not reported (stand-in)");
    }
}
