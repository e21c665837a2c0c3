/*
 * PictureMoverView used only as a camera drag handle: it has a white background, ignores any
 * bitmap and draws nothing of its own. The host activity supplies mScene.
 */
package ru.prinoto.stickman.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import ru.prinoto.stickman.background.PictureMoverView;
import ru.prinoto.stickman.units.Scene;

public class CameraMovingView extends PictureMoverView {

    public Scene mScene;

    public CameraMovingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * The superclass method is not called, so no image is stored.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        // we don't really need picture
    }

    /**
     * Left empty, so the superclass's drawing is skipped.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    }
}
