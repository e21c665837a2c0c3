package ru.prinoto.stickman.editor2.utils;

import android.graphics.Color;

public class Constants {

    // scaling a shape by its bounding box keeps the width/height ratio
    public static final boolean KEEP_RATIO = true;
    // scaling a shape scales its stroke width as well
    public static final boolean SCALE_BORDER = false;

    public static final int CROP_BEZIER_COLOR = Color.parseColor("#2f74ff");
}
