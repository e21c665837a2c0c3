/*
 * Keeps a square hit box centred on its point. The side shrinks as the CommandsManager scale
 * factor grows, so it stays the same size on screen, and mExtraSize doubles it. updateBB must run
 * again after the point moves.
 */
package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class PointHandler {
    
    private float DEFAULT_BB_SIDE = 70;
    public boolean mExtraSize = false; 
    
    private float mSide = DEFAULT_BB_SIDE;
    public RectF mBb = new RectF();
    public DraggablePoint mPoint;

    public static Paint sPaint = new Paint();

    static {
        sPaint.setColor(Color.YELLOW);
        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setStrokeWidth(4);
    }

    public PointHandler(DraggablePoint point) {
        mPoint = point;
        updateBB();
    }
    
    public PointHandler(DraggablePoint point, float sidePx) {
        mPoint = point;
        DEFAULT_BB_SIDE = sidePx;
        mSide = sidePx;
        updateBB();
    }

    public DraggablePoint getPoint() {
        return mPoint;
    }

    public float getSize() {
        return mSide;
    }

    public void updateBB() {
        float scale = CommandsManager.sInstance.getScaleFactor();
        if (mExtraSize) {
            // Example: with a side of 70 and scale 2, mSide is 70 and the box runs from x-35 to
            // x+35; without extra size it is 35.
            mSide = (DEFAULT_BB_SIDE * 2) / scale;
        } else {
            mSide = DEFAULT_BB_SIDE / scale;
        }
        // sPaint is static, so this stroke width applies to every handler.
        sPaint.setStrokeWidth(4 / scale);
        mBb.set(mPoint.x - mSide/2, mPoint.y - mSide/2, mPoint.x + mSide/2, mPoint.y + mSide/2);
    }
}
