package com.lansatro.commons.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class UIUtils {

    private static final float DISABLED_ALPHA = 0.4f;

    /** No title, full screen. Call before setContentView. */
    public static void basicWindowSetup(Activity a) {
        a.requestWindowFeature(Window.FEATURE_NO_TITLE);
        a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void niceToast(Context ctx, int resId, int duration) {
        niceToast(ctx, ctx.getString(resId), duration);
    }

    public static void niceToast(Context ctx, String text, int duration) {
        Toast t = Toast.makeText(ctx, text, duration);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    public static void setButtonEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        v.setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }

    /** Immersive full screen while the window has focus. */
    public static void makeFullScreen(boolean hasFocus, Activity a) {
        if (!hasFocus) {
            return;
        }
        a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
