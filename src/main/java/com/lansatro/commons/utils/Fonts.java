package com.lansatro.commons.utils;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.TextView;

/**
 * The app's typefaces by index: 1 regular, 2 medium, 3 bold (buttons, captions).
 * There are no font assets, so the system families are used.
 */
public class Fonts {

    /** Enables the speech bubble font picker (FontFragment offers the system families). */
    public static boolean sUseFonts = true;

    private static final SparseArray<Typeface> sCache = new SparseArray<Typeface>();

    public static synchronized Typeface getTypeface(int i) {
        Typeface tf = sCache.get(i);
        if (tf == null) {
            switch (i) {
                case 1:
                    tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                    break;
                case 2:
                    tf = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                    break;
                case 3:
                    tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
                    break;
                default:
                    tf = Typeface.DEFAULT;
                    break;
            }
            sCache.put(i, tf);
        }
        return tf;
    }

    public static void setFont(TextView tv, int i) {
        tv.setTypeface(getTypeface(i));
    }

    /** A family by name (as stored in a speech bubble); the default one if empty or unknown. */
    public static Typeface getByName(String fontName) {
        if (TextUtils.isEmpty(fontName)) {
            return Typeface.DEFAULT;
        }
        return Typeface.create(fontName, Typeface.NORMAL);
    }
}
