/*
 * A closed polygon whose corners are the BezierPoints in mPoints; it starts as a rectangle and
 * gains corners when the user taps near an edge. setRectangle builds four corners mirrored around
 * the start point. locateNewPoint finds the nearest edge within 50 units of a touch and the foot
 * of the perpendicular on it, and tryAddPoint inserts that point into the corner list. These
 * methods rebuild the path but do not refresh the bounding box.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.PointF;
import android.util.Log;

import ru.prinoto.stickman.editor2.skeleton.MathUtils;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

public class Polygon extends BezierCurve {

    private static final int ADD_POINT_THRESHOLD = 50;
    private PointF mCenterPoint = new PointF();

    /**
     *
     * @param loc touch point
     * @return BezierPoint[] { A, new point, B } or null if no edge is close enough
     */
    public BezierPoint[] locateNewPoint(PointF loc) {
        // The chosen edge's end indices; -1 means no edge qualified.
        int inI = -1, inO = -1;
        float minDist = Float.MAX_VALUE;

        float dropPerp = 0;
        // Corner i forms an edge with corner i + 1, and the last corner wraps to corner 0, which
        // closes the polygon.
        for (int i = 0; i < mPoints.size(); i++) {
            PointF pf = mPoints.get(i);
            boolean isLast = i == mPoints.size() - 1;
            PointF pf2 = mPoints.get(isLast ? 0 : i + 1);
            double angle = MathUtils.getAngle(pf.x, pf.y, pf2.x, pf2.y);
            double angleLoc = MathUtils.getAngle(pf.x, pf.y, loc.x, loc.y);
            // Splits the touch vector into a part across the edge (perpDrop) and a part along it
            // (endPointDistPer). For the edge (0, 0) to (100, 0) and a touch at (40, 10), the
            // distance across is 10 and the distance along is 40.
            float perpDrop = (float) (MathUtils.getLength(pf.x, pf.y, loc.x, loc.y) * Math.sin(angle - angleLoc));
            float endPointDistPer = (float)(MathUtils.getLength(pf.x, pf.y, loc.x, loc.y) * Math.cos(angle - angleLoc));

            // An edge qualifies only if the projection falls between its ends and the touch is
            // under 50 units away. In the example, 40 lies within 0..100 and 10 is under 50.
            boolean endsClose = MathUtils.getLength(pf.x, pf.y, pf2.x, pf2.y) < MathUtils.getLength(pf.x, pf.y, loc.x, loc.y) * Math.cos(angle - angleLoc);
            boolean startsClose = Math.cos(angle - angleLoc) < 0;
            boolean isClose = !endsClose && !startsClose && Math.abs(perpDrop) < ADD_POINT_THRESHOLD;

            if (isClose && Math.abs(perpDrop)  < minDist) {
                minDist = Math.abs(perpDrop);
                dropPerp = endPointDistPer;
                inI = i;
                inO = isLast ? 0 : i + 1;
            }
            Log.e("!>>>!!!!", endsClose + " " + startsClose + " " + Math.abs(perpDrop));
        }

        if (inO != -1 && inI != -1) {
            BezierPoint inPt = mPoints.get(inI);
            BezierPoint outPt = mPoints.get(inO);
            double angle = MathUtils.getAngle(inPt.x, inPt.y, outPt.x, outPt.y);
            // Moves the start corner along the edge by the projected length; in the example this
            // gives (40, 0).
            float vectorX = (float)(dropPerp * Math.cos(angle));
            float vectorY = (float)(dropPerp * Math.sin(angle));

            BezierPoint newPoint = new BezierPoint(inPt.x, inPt.y);
            newPoint.offset(vectorX, vectorY);

            return new BezierPoint[] { inPt, newPoint, outPt };
        }


        return null;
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
        updatePath(false);
    }

    /**
     * lastP is taken as a corner and the start point as the center. Center (100, 100) and lastP
     * (150, 130) give (50, 70), (150, 70), (150, 130), (50, 130). Any existing corners are
     * discarded.
     */
    public void setRectangle(PointF lastP) {
        float dx = lastP.x - mCenterPoint.x;
        float dy = lastP.y - mCenterPoint.y;

        mPoints.clear();

        mPoints.add(new BezierPoint(mCenterPoint.x - dx, mCenterPoint.y - dy));
        mPoints.add(new BezierPoint(mCenterPoint.x + dx, mCenterPoint.y - dy));
        mPoints.add(new BezierPoint(mCenterPoint.x + dx, mCenterPoint.y + dy));
        mPoints.add(new BezierPoint(mCenterPoint.x - dx, mCenterPoint.y + dy));

        updatePath(false);
    }

    public void setStart(PointF start) {
        mCenterPoint = start;
    }

    public void tryAddPoint(PointF location) {
        BezierPoint[] bps = locateNewPoint(location);
        if (bps != null) {
            // Inserts right after the edge's start corner. For the wrap edge this is the end of
            // the list, which still lies between the last and the first corner.
            int indexInsert = mPoints.indexOf(bps[0]);
            mPoints.add(indexInsert + 1, bps[1]);
            updatePath(false);
        }
    }
}
