package ru.prinoto.stickman.editor2;

import android.graphics.Bitmap;
import android.graphics.Path;

/**
 * Directories the host app hands to the editor (StickmanApp.onCreate) and the result of a vector cut
 * (VectorCropActivity -> CroppedSetupActivity).
 */
public class AppStatic {

    public static String APP_DIR;
    public static String INTERNAL_UTIL_DIR;
    public static String EXTERNAL_UTIL_DIR;
    public static String TEMPLATES_DIR;
    public static String CUSTOM_ITEMS_DIR;
    public static String CUSTOM_ITEMS_DIR_RO;

    /** the cut-out picture */
    public static Bitmap sResult;
    /** its outline, in the picture's coordinates */
    public static Path sResultBorder;
}
