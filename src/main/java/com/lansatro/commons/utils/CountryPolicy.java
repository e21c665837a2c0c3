package com.lansatro.commons.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Country-based policy. The country comes from the SIM / network operator or else the device locale;
 * nothing is asked over the network.
 */
public class CountryPolicy {

    private static final String TAG = "CountryPolicy";

    // countries where the VK community packs are not shown (VK is blocked there)
    private static final Set<String> NO_COMMUNITY_PACK = new HashSet<String>(Arrays.asList("UA"));

    private static volatile String sCountry;

    public interface ICountry {
        void onCountryDetermined(String iso);

        void onCountryFailed();
    }

    /** Determines the country off the main thread and reports it on the main thread. */
    public static void getCountryAsync(final ICountry callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String iso = detect(StaticContextHolder.mCtx);
                sCountry = iso;
                Log.d(TAG, "country " + iso);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (iso == null) {
                            callback.onCountryFailed();
                        } else {
                            callback.onCountryDetermined(iso);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    public static boolean hideCommunityPack() {
        String country = sCountry;
        if (country == null) {
            country = detect(StaticContextHolder.mCtx);
            sCountry = country;
        }
        return country != null && NO_COMMUNITY_PACK.contains(country);
    }

    /** Upper-case ISO 3166 code, or null if unknown. */
    static String detect(Context ctx) {
        String iso = null;
        try {
            TelephonyManager tm = ctx == null ? null : (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                iso = tm.getSimCountryIso();
                if (TextUtils.isEmpty(iso) && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    iso = tm.getNetworkCountryIso();
                }
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "no telephony country", e);
        }
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        return TextUtils.isEmpty(iso) ? null : iso.toUpperCase(Locale.US);
    }
}
