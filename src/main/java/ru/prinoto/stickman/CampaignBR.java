package ru.prinoto.stickman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class CampaignBR extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.e("NEWSTICKMAN REFERRER", String.valueOf(referrer));
        new CampaignTrackingReceiver().onReceive(context, intent);
        PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance).edit().putString("referrer", referrer).commit();
    }
}
