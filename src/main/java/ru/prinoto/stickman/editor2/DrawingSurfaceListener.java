package ru.prinoto.stickman.editor2;

import android.view.GestureDetector;
import android.view.MotionEvent;

import ru.prinoto.stickman.editor2.tools.ToolsManager;

/**
 * Gestures of the drawing surface that the tools get besides the plain touches
 */
public class DrawingSurfaceListener extends GestureDetector.SimpleOnGestureListener {

    DrawingSurface mSurface;

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mSurface == null) {
            return false;
        }
        ToolsManager.getCurrentTool().onDoubleTap(mSurface.toModel(e.getX(), e.getY()));
        mSurface.invalidate();
        return true;
    }
}
