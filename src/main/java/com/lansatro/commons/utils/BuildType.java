package com.lansatro.commons.utils;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * Build flavour switch. The flavour string comes from the R.string.FLAVOR resource.
 */
public class BuildType {

    private static final String TAG = "BuildType";

    public static final String GPLAY_FREE = "gplayfree";
    public static final String GPLAY_PAID = "gplaypaid";
    public static final String KDDI = "kddi";
    public static final String AMAZON = "amazon";

    private static String sFlavor;

    public static void init(String flavor) {
        sFlavor = flavor == null ? GPLAY_FREE : flavor.trim().toLowerCase(Locale.US);
        Log.d(TAG, "flavor " + sFlavor);
    }

    private static String flavor() {
        if (sFlavor == null) {
            // read before init(): take the FLAVOR string from the resources if a context is there
            Context ctx = StaticContextHolder.mCtx;
            int id = ctx == null ? 0 : ctx.getResources().getIdentifier("FLAVOR", "string", ctx.getPackageName());
            init(id == 0 ? GPLAY_FREE : ctx.getString(id));
        }
        return sFlavor;
    }

    public static boolean isKDDI() {
        return KDDI.equals(flavor());
    }

    public static boolean isGPlayPaid() {
        return GPLAY_PAID.equals(flavor());
    }

    public static boolean isGplayFree() {
        return GPLAY_FREE.equals(flavor());
    }

    public static boolean isAmazon() {
        return AMAZON.equals(flavor());
    }
}
