package com.lansatro.commons.utils;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class GraphicUtils {

    /** Desaturated and half transparent: locked or inactive things. */
    public static ColorFilter sPaleFilter;

    /** Flat grey, keeps the alpha: onion skin of the previous frame. */
    public static ColorFilter sPlainGrayFilter = new PorterDuffColorFilter(0xffa0a0a0, PorterDuff.Mode.SRC_IN);

    static {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0f);
        ColorMatrix fade = new ColorMatrix();
        fade.setScale(1f, 1f, 1f, 0.4f);
        cm.postConcat(fade);
        sPaleFilter = new ColorMatrixColorFilter(cm);
    }
}
