/*
 * Draws a freehand stroke from BezierPoints in which a point marked END closes one fragment, so
 * one shape can hold several separate strokes in one path. updatePath splits the points at END
 * markers and builds each fragment from cubic curves plus a straight tail. updateRoughPath draws
 * the same points as a polyline, and optimize draws them as one curve that ignores END markers.
 * scale maps the points through mOpsMatrix and rebuilds the path without refreshing the box,
 * leaving that to the caller; add, rotate and shiftBy do nothing.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Path;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

public class FreeHandLine extends Shape {

    public void add(BezierPoint point) {
    }


    /**
     * Copies the points along with the stroke and fill colors, then rebuilds the path and handlers
     * from the copied points.
     */
    @Override
    public FreeHandLine clone() throws CloneNotSupportedException {
        FreeHandLine line = new FreeHandLine();
        for (int i = 0; i < mPoints.size(); i++) {
            line.mPoints.add(mPoints.get(i).copy());
        }
        line.mStrokeColor = mStrokeColor;
        line.mFillColor = mFillColor;
        line.updatePath(true);
        line.updateHandlers();

        return line;
    }


    /**
     * Tests only the bounding box, so a point inside the box but away from the stroke also counts
     * as a hit.
     */
    @Override
    public boolean containsQuick(float x, float y) {
        return mBb.contains(x, y);
    }

    public void optimize() {
        mPath.reset();
        mPath.incReserve(mPoints.size());

        if (mPoints.size() != 0) {
            mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);

            // Points are read as anchor, control, control, anchor, and neighboring curves share
            // the anchor at every third index. Because of the size minus 4 bound, the last few
            // points get no curve.
            for (int i = 0; i < mPoints.size() - 4; i += 3) {
                BezierPoint a = mPoints.get(i);
                BezierPoint ac1 = mPoints.get(i + 1);
                BezierPoint ac2 = mPoints.get(i + 2);
                BezierPoint b = mPoints.get(i + 3);
                mPath.cubicTo(ac1.x, ac1.y, ac2.x, ac2.y, b.x, b.y);
            }
        }
    }

    @Override
    public void rotate(float r) {
    }

    @Override
    public void scale(float x, float y) {
        // Shrinking stops once an axis of the box is under 65 units (the size minus 40 is below
        // 25): width 60 with x 0.9 becomes x 1. Growing is always allowed.
        if (x < 1 && mBb.getWidth() - 40 < 25) {
            x = 1;
        }
        if (y < 1 && mBb.getHeight() - 40 < 25) {
            y = 1;
        }
        mOpsMatrix.reset();
        // After reset, postScale scales about the box center, so the center stays in place.
        mOpsMatrix.postScale(x, y, mBb.getCenter().x, mBb.getCenter().y);
        mapPoints();
        // The box is not refreshed here; BoundingBox.handleRescaling calls update right after.
        updatePath(false);
    }

    @Override
    public void shiftBy(float dx, float dy) {
    }

    @Override
    public Path updatePath(boolean callUpdater) {
        mPath.reset();
        mPath.incReserve(mPoints.size());

        if (mPoints.size() != 0) {
            // An END point is kept as the last point of its fragment. Points after the last END
            // never join a fragment, so they are not drawn.
            List<List<BezierPoint>> fragments = new LinkedList<List<BezierPoint>>();
            List<BezierPoint> fr = new LinkedList<BezierPoint>();
            for (int i = 0; i < mPoints.size(); i++) {

                BezierPoint cur = mPoints.get(i);

                if (cur.mProp == BezierPoint.PROP.END) {
                    fr.add(cur);
                    fragments.add(fr);
                    fr = new LinkedList<BezierPoint>();
                    continue;
                } else {
                    fr.add(cur);
                }
            }

            for (List<BezierPoint> f : fragments) {
                mPath.moveTo(f.get(0).x, f.get(0).y);

                // In a 10-point fragment, cubics run for i = 0 and i = 3 and end at point 6;
                // points 7, 8 and 9 are then joined by the lines below.
                for (int i = 0; i < f.size() - 4; i += 3) {
                    BezierPoint a = f.get(i);
                    BezierPoint ac1 = f.get(i + 1);
                    BezierPoint ac2 = f.get(i + 2);
                    BezierPoint b = f.get(i + 3);
                    mPath.cubicTo(ac1.x, ac1.y, ac2.x, ac2.y, b.x, b.y);
                }

                // Joins the last three points with straight lines, so each fragment needs at least
                // three points. With exactly 4 points no cubic is made and points 1 to 3 become
                // lines.
                BezierPoint a = f.get(f.size() - 3);
                BezierPoint ac2 = f.get(f.size() - 2);
                BezierPoint b = f.get(f.size() - 1);
                mPath.lineTo(a.x, a.y);
                mPath.lineTo(ac2.x, ac2.y);
                mPath.lineTo(b.x, b.y);
            }
        }

        if (callUpdater) {
            mBb.update();
        }

        return mPath;
    }

    public Path updateRoughPath(boolean callUpdater) {
        mPath.reset();

        if (mPoints.size() != 0) {
            mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);

            for (int i = 1; i < mPoints.size(); i++) {
                // At an END point other than the last, the path jumps to the next point, so no
                // line joins one fragment to the next.
                if (mPoints.get(i).mProp == BezierPoint.PROP.END && i != mPoints.size() - 1) {
                    mPath.moveTo(mPoints.get(i + 1).x, mPoints.get(i + 1).y);
                    continue;
                }
                mPath.lineTo(mPoints.get(i).x, mPoints.get(i).y);
            }
        }
        if (callUpdater) {
            mBb.update();
        }
        return mPath;
    }


}
