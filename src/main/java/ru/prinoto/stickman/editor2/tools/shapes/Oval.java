/*
 * An ellipse shape kept as a center point plus a Path. While the shape is being made, setStart
 * fixes the center and setRadius builds an axis-aligned oval reaching the given point. Shift,
 * scale and rotate apply mOpsMatrix to both the center and the path, then refresh the bounding
 * box.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class Oval extends Shape {

    private PointF mCenterPoint = new PointF();

    @Override
    public boolean containsQuick(float x, float y) {
        return mBb.contains(x, y);
    }

    /**
     * Copies only the center and the path; colors, stroke and box are not carried over.
     */
    public Oval copy() {
        Oval circle = new Oval();
        circle.mCenterPoint = new PointF();
        circle.mCenterPoint.set(mCenterPoint);
        circle.mPath = new Path(mPath);
        return circle;
    }

    @Override
    protected void mapPoints() {
        float[] pts = new float[] {
                mCenterPoint.x, mCenterPoint.y
        };

        mOpsMatrix.mapPoints(pts);
        mCenterPoint.x = pts[0];
        mCenterPoint.y = pts[1];

    }

    @Override
    public void rotate(float r) {
        // setRotate replaces the matrix, so no earlier transform carries over; the angle is in
        // degrees.
        mOpsMatrix.setRotate(r, mBb.getCenter().x, mBb.getCenter().y);
        mapPoints();
        mPath.transform(mOpsMatrix);
        updatePath(false);
    }

    @Override
    public void scale(float x, float y) {
        // Uses the same shrink limit as the other shapes: below 65 units on an axis, the factor is
        // forced to 1.
        if (x < 1 && mBb.getWidth() - 40 < 25) {
            x = 1;
        }
        if (y < 1 && mBb.getHeight() - 40 < 25) {
            y = 1;
        }
        mOpsMatrix.reset();
        mOpsMatrix.postScale(x, y, mBb.getCenter().x, mBb.getCenter().y);
        mapPoints();
        mPath.transform(mOpsMatrix);
        updatePath(false);
    }

    /**
     * The radii are the distances from the center to outer on each axis. Center (100, 100) and
     * outer (130, 80) give the rectangle 70..130 by 80..120. The box is not refreshed here.
     */
    public void setRadius(PointF outer) {
        mPath.reset();
        float rx = Math.abs(outer.x - mCenterPoint.x);
        float ry = Math.abs(outer.y - mCenterPoint.y);

        RectF oval = new RectF();
        oval.bottom = mCenterPoint.y + ry;
        oval.top = mCenterPoint.y - ry;
        oval.right = mCenterPoint.x + rx;
        oval.left = mCenterPoint.x - rx;
        mPath.addOval(oval, Path.Direction.CW);
    }

    public void setStart(PointF start) {
        // Stores the caller's PointF object itself, so later transforms also change that object.
        mCenterPoint = start;
    }

    @Override
    public void shiftBy(float dx, float dy) {
        mOpsMatrix.setTranslate(dx, dy);
        mapPoints();
        mPath.transform(mOpsMatrix);
        updatePath(false);
    }

    @Override
    public Path updatePath(boolean callUpdater) {
        mBb.update();
        return mPath;
    }

}
