package com.lansatro.commons.utils;

import android.content.Context;

/**
 * Global application context, set first thing by the application.
 */
public class StaticContextHolder {

    public static Context mCtx;
}
