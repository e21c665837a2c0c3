package com.lansatro.commons.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Screen metrics: size in px, dp scaling and the default scene-unit to pixel multiplier.
 */
public class ScrProps {

    private static final String TAG = "ScrProps";

    // scene units across the short side of the screen at the default multiplier
    private static final float SCENE_UNITS_MIN_DIM = 480f;

    public static int screenWidth = 480;
    public static int screenHeight = 800;

    private static float sDensity = 1f;
    private static float sMultiplier = 1f;

    static {
        // static initialisers of other classes may read us before initialize() is called
        if (StaticContextHolder.mCtx != null) {
            initialize(StaticContextHolder.mCtx);
        }
    }

    public static void initialize(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        sDensity = dm.density > 0 ? dm.density : 1f;
        sMultiplier = minDim() > 0 ? minDim() / SCENE_UNITS_MIN_DIM : 1f;
        Log.d(TAG, "screen " + screenWidth + "x" + screenHeight + " density " + sDensity + " multiplier " + sMultiplier);
    }

    /** dp to px */
    public static int scale(float dp) {
        return Math.round(dp * sDensity);
    }

    public static float getMultiplier() {
        return sMultiplier;
    }

    public static boolean isLandscape() {
        return screenWidth > screenHeight;
    }

    public static int minDim() {
        return Math.min(screenWidth, screenHeight);
    }

    public static int maxDim() {
        return Math.max(screenWidth, screenHeight);
    }
}
