/*
 * A freehand curve that can be joined to another such curve at either end and thinned by smooth. A
 * join clones the other line, optionally smooths the clone, clears the START or END marker at the
 * seam, splices the points in, and rebuilds the path and box.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

public class FreehandLine2 extends BezierCurve {

    public FreehandLine2() {
        super();
    }

    public FreehandLine2(BezierCurve fl) {
        super(fl);
    }

    /**
     * A clone failure is only printed, and this line is left unchanged.
     */
    public void appendLine(FreehandLine2 line, boolean optimize) {
        try {
            FreehandLine2 appended = line.clone();
            if (optimize) {
                appended.smooth();
            }
            // Clearing this END marker keeps the two lines as one fragment instead of two.
            getLastPoint().mProp = BezierPoint.PROP.NO;
            mPoints.addAll(appended.mPoints);
            updatePath(true);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public FreehandLine2 clone() throws CloneNotSupportedException {
        return new FreehandLine2(this);
    }

    public void prependLine(FreehandLine2 line, boolean optimize) {
        try {
            FreehandLine2 prepended = line.clone();
            if (optimize) {
                prepended.smooth();
            }
            getFirstPoint().mProp = BezierPoint.PROP.NO;
            // Clears both seam markers: this line's first point and the inserted line's last
            // point.
            prepended.getLastPoint().mProp = BezierPoint.PROP.NO;
            mPoints.addAll(0, prepended.mPoints);
            updatePath(true);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps every third point as an anchor, stores its neighbors' coordinates as its control
     * points, and drops the two points between anchors. With 10 points the loop stops at i = 6:
     * points 0 and 3 become anchors and points 6 to 9 are copied unchanged. The list must not be
     * empty. mPath is left holding only a moveTo, so the path must be rebuilt afterward, as
     * appendLine and prependLine do.
     */
    @Override
    public void smooth() {
        List<BezierPoint> smoothPoints = new LinkedList<BezierPoint>();
        mPath.reset();
        mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);

        int i = 0;
        for (i = 0; i < mPoints.size() - 4; i += 3) {
            BezierPoint a = mPoints.get(i);
            a.mProp = BezierPoint.PROP.NO;
            smoothPoints.add(a);
            if (i != 0) {
                BezierPoint prev = mPoints.get(i - 1);
                a.mControl1.set(prev.x, prev.y);
            }
            if (i != mPoints.size() - 1) {
                BezierPoint next = mPoints.get(i + 1);
                a.mControl2.set(next.x, next.y);
            }
        }

        // Copies the points from index i to the end without change.
        for (int ii = mPoints.size() - i; ii > 0; ii--) {
            smoothPoints.add(mPoints.get(mPoints.size() - ii));
        }
        mPoints = smoothPoints;
        mPoints.get(0).mProp = BezierPoint.PROP.START;
        mPoints.get(mPoints.size() - 1).mProp = BezierPoint.PROP.END;
    }
}
