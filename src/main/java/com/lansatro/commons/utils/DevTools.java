package com.lansatro.commons.utils;

import android.content.Context;
import android.util.Log;

public class DevTools {

    private static final String TAG = "DevTools";

    /** Report a caught exception: it is logged with its stack trace. */
    public static void sendStacktrace(Context ctx, Throwable t) {
        Log.e(TAG, "caught in " + (ctx == null ? "?" : ctx.getClass().getSimpleName()), t);
    }
}
