/*
 * Holds an editable shape made of a list of BezierPoint anchors, where each anchor joins the next
 * by a cubic segment running from the anchor's mControl2 through the next anchor's mControl1. When
 * the curve is closed, one more segment links the last anchor back to the first. updatePath
 * rebuilds the android Path from that list and must run after the points change; true also
 * refreshes the bounding box mBb. catchCurve and findClosestPosition scan the segments with
 * BezierMath's sampled search, and a drag on a curve handle reshapes two controls through
 * updateSegment. Transforms load mOpsMatrix, apply it with mapPoints, then rebuild the path.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.support.v4.graphics.ColorUtils;
import android.util.Pair;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.commands.UndoRedoManager;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.points.BezierControl;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.InteractiveUpdatePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;

public class BezierCurve extends Shape {

    /**
     * Result of findClosestPosition: the nearest segment, the point on it, and the parameter t in
     * 0..1 along that segment where the point lies.
     */
    public static class BezierPosition {
        public final Segment segment;
        public final PointF point;
        public final float t;

        public BezierPosition(Segment segment, PointF point, float t) {
            this.segment = segment;
            this.point = point;
            this.t = t;
        }

        @Override
        public String toString() {
            return "BezierPosition{" +
                "segment=" + segment +
                ", point=" + point +
                ", t=" + t +
                '}';
        }
    }

    /**
     * Two consecutive anchors; first supplies mControl2 and second supplies mControl1 as the inner
     * controls of the cubic between them.
     */
    public static class Segment extends Pair<BezierPoint, BezierPoint> {
        public Segment(BezierPoint start, BezierPoint end) {
            super(start, end);
        }

        @Override
        public String toString() {
            return "Segment{" +
                "start=" + first +
                ", end=" + second +
                '}';
        }
    }

    public int mControlsColor = Color.DKGRAY;
    UndoRedoManager mUndoManager = new UndoRedoManager();

    /**
     * catchCurve accepts a segment only when its nearest sampled point is within
     * CURVE_CATCH_PRECISION of the touch, in the same units as point coordinates.
     */
    protected static final float POINT_CATCH_PRECISION = 40.0f;
    protected static final float CURVE_CATCH_PRECISION = 40.0f;

    /**
     * Starts with no points, so updatePath(true) only resets the path.
     */
    public BezierCurve() {
        super();
        mFillColor = BezierTool.DEFAULT_FILL_COLOR;
        mStrokeColor = BezierTool.DEFAULT_STROKE_COLOR;
        mStrokeWidth = BezierTool.DEFAULT_STROKE_WIDTH;
        updatePath(true);
    }

    public BezierCurve(int fillColor, int strokeColor, float strokeWidth) {
        super();
        mFillColor = fillColor;
        mStrokeColor = strokeColor;
        mStrokeWidth = strokeWidth;
        updatePath(true);
    }

    /**
     * Goes through setCurve, which builds new BezierPoint objects from the source's points rather
     * than sharing them.
     */
    public BezierCurve(BezierCurve curve) {
        super();
        setCurve(curve);
    }

    public static BezierCurve makeLine(float x1, float y1, float x2, float y2) {
        BezierCurve shape = new BezierCurve();

        BezierPoint b1 = new BezierPoint(x1, y1);
        BezierPoint b2 = new BezierPoint(x2, y2);
        shape.mPoints.add(b1);
        shape.mPoints.add(b2);
        shape.updatePath(true);
        return shape;
    }

    /**
     * Three anchors where the first and last both sit at (x, y): the first segment bulges right
     * with controls at x + d/2, and the second bulges left with controls at x - d/2. With d = 100
     * at (0, 0), the first segment passes (37.5, 50) at t = 0.5, because 0.375*50 + 0.375*50 =
     * 37.5. updatePath runs before setClosed, so the path built here ends back at (x, y) without
     * the closing cubic.
     */
    public static BezierCurve makeOval(float x, float y, float d) {
        BezierCurve shape = new BezierCurve();

        BezierPoint b1 = new BezierPoint(x, y);
        b1.mControl2 = new BezierControl(b1, x + d / 2, y);

        BezierPoint b2 = new BezierPoint(x , y + d);
        b2.mControl2 = new BezierControl(b2, x - d/2, y + d);
        b2.mControl1 = new BezierControl(b2, x + d/2, y + d);

        BezierPoint b3 = new BezierPoint(x , y);
        b3.mControl1 = new BezierControl(b3, x - d/2, y);

        shape.mPoints.add(b1);
        shape.mPoints.add(b2);
        shape.mPoints.add(b3);

        shape.updatePath(true);
        shape.setClosed(true);

        return shape;
    }

    /**
     * Corners in order top-left, top-right, bottom-right, bottom-left when y grows downward. The
     * closing cubic is not in the path until the next updatePath, because setClosed only calls
     * Path.close, which draws a straight line back to the first corner.
     */
    public static BezierCurve makeRectangle(float x, float y, float w, float h) {
        BezierCurve shape = new BezierCurve();

        shape.mPoints.add(new BezierPoint(x, y));
        shape.mPoints.add(new BezierPoint(x + w, y));
        shape.mPoints.add(new BezierPoint(x + w, y + h));
        shape.mPoints.add(new BezierPoint(x, y + h));

        shape.updatePath(true);
        shape.setClosed(true);

        return shape;
    }


    /**
     * Moves the curve point held by an InteractiveUpdatePoint by exactly (offsetX, offsetY),
     * shifting only the segment's two inner controls. The anchors stay fixed. The held t must not
     * be 0 or 1, since both weights divide by t and by 1 - t.
     */
    private void updateSegment(InteractiveUpdatePoint imagPoint, float offsetX, float offsetY) {
        Segment segment = imagPoint.segment;
        float t = imagPoint.holdPoint;
        float _1MinusT = 1 - t;

        // here we take into account that "t" is near the point that should not be modified
        float newT;
        if (t < 1/6f) {
            newT = 0;
        } else if (t > 5/6f) {
            newT = 1;
        } else {
            newT = t;
        }

        // The cubic gives the controls the weights 3t(1-t)^2 and 3t^2(1-t), so k1 and k2 times
        // these sum to (1-newT) + newT = 1, and the held point moves by the full offset. newT
        // splits that move between the two controls. At t = 0.5, k1 = k2 = 4/3, so an offset of 3
        // moves each control by 4 and the curve point by 0.375*4 + 0.375*4 = 3. Below t = 1/6 only
        // first.mControl2 moves, and above t = 5/6 only second.mControl1 moves.
        float k1 = (1-newT)/(3 * t * _1MinusT * _1MinusT);
        float k2 = newT/(3 * t * t * _1MinusT);

        PointF newB1Control = new PointF(segment.first.mControl2.x + offsetX * k1, segment.first.mControl2.y + offsetY * k1);
        PointF newB2Control = new PointF(segment.second.mControl1.x + offsetX * k2, segment.second.mControl1.y + offsetY * k2);
        segment.first.mControl2.set(newB1Control);
        segment.second.mControl1.set(newB2Control);
        // The curve point has just moved by the same offset, so the handle stays on it.
        imagPoint.x += offsetX;
        imagPoint.y += offsetY;
    }

    /**
     * Calls point.ensureControlPoints() before appending, unlike the factory methods, which add to
     * mPoints directly. It does not rebuild the path, so the caller runs updatePath.
     */
    public void addPoint(BezierPoint point) {
        point.ensureControlPoints();
        mPoints.add(point);
    }

    /**
     * Tests segments in list order, with the closing segment last, and returns a drag handle for
     * the first one within CURVE_CATCH_PRECISION. A hit whose t is not strictly between 0.1 and
     * 0.9 returns null at once, without trying later segments, so updateSegment never receives a t
     * near 0 or 1.
     */
    public PointHandler catchCurve(PointF point) {
        Pair<Float, Float> lowest;
        for (int i = 0; i < mPoints.size() - 1; i++) {
            BezierPoint b1 = mPoints.get(i);
            BezierPoint b2 = mPoints.get(i+1);

            lowest = BezierMath.distance(point, b1,
                    b1.mControl2, b2.mControl1, b2);
            Segment segment = new Segment(b1, b2);
            PointF b = BezierMath.bezier(b1, b1.mControl2, b2.mControl1, b2, lowest.second);
            if (lowest.first <= CURVE_CATCH_PRECISION) {
                if (lowest.second > 0.1 && lowest.second < 0.9) {
                    InteractiveUpdatePoint imagPoint = new InteractiveUpdatePoint(b, segment, lowest.second);
                    return imagPoint.mHandler;
                }
                return null;
            }
        }

        // The closing segment runs from the last anchor's mControl2 to the first anchor's
        // mControl1.
        if (isClosed()) {
            BezierPoint b1 = mPoints.get(mPoints.size() - 1);
            BezierPoint b2 = mPoints.get(0);

            lowest = BezierMath.distance(point, b1,
                    b1.mControl2, b2.mControl1, b2);
            Segment segment = new Segment(b1, b2);
            PointF b = BezierMath.bezier(b1, b1.mControl2, b2.mControl1, b2, lowest.second);
            if (lowest.first <= CURVE_CATCH_PRECISION) {
                if (lowest.second > 0.1 && lowest.second < 0.9) {
                    InteractiveUpdatePoint imagPoint = new InteractiveUpdatePoint(b, segment, lowest.second);
                    return imagPoint.mHandler;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Clearing properties is important
     */
    @Override
    public void clear() {
        super.clear();
        mIsClosed = false;
    }

    @Override
    public boolean containsQuick(float x, float y) {
        // Checks only the bounding box as last refreshed, so a touch inside the box but off the
        // curve still counts.
        return mBb.contains(x, y);
    }

    /**
     * Each point is copied with copy(), and path, bounds and handlers are rebuilt. The copy gets
     * its own new UndoRedoManager rather than this one.
     */
    public BezierCurve copy() {
        BezierCurve scc = new BezierCurve();
        for (int i = 0; i < mPoints.size(); i++) {
            scc.mPoints.add(mPoints.get(i).copy());
        }
        scc.mStrokeColor = mStrokeColor;
        scc.mFillColor = mFillColor;
        scc.mControlsColor = mControlsColor;
        scc.mStrokeWidth = mStrokeWidth;
        scc.mIsClosed = mIsClosed;
        scc.updatePath(true);
        scc.updateHandlers();

        return scc;
    }

    @Override
    public void draw(Canvas canvas) {
        // The paints are static and shared, so colours and width are set again on every draw. Fill
        // is painted only when the curve is closed, and the stroke is skipped below width 1, so a
        // width of 0.5 draws no outline.
        sStrokePaint.setColor(mStrokeColor);
        sFillPaint.setColor(mFillColor);

        if (isClosed()) {
            canvas.drawPath(getPath(), sFillPaint);
        }

        if (mStrokeWidth >= 1) {
            sStrokePaint.setStrokeWidth(mStrokeWidth);
            canvas.drawPath(getPath(), sStrokePaint);
        }
    }

    /**
     * Compares anchors only, not controls, and returns null when the curve is empty. Because the
     * test is strict, equal distances keep the earlier point.
     */
    public BezierPoint findClosestPoint(PointF point) {
        float lowest = Float.MAX_VALUE;
        BezierPoint res = null;
        for (BezierPoint bezierPoint : mPoints) {
            float dist = bezierPoint.distanceTo(point);
            if (dist < lowest) {
                lowest = dist;
                res = bezierPoint;
            }
        }

        return res;
    }

    /**
     * Unlike catchCurve, this has no distance limit and no t range: it checks every segment and
     * keeps the strictly nearest, so ties go to the earlier segment. It returns null when the
     * curve has fewer than two points and is not closed.
     */
    public BezierPosition findClosestPosition(PointF point) {

        Segment segment = null;
        Pair<Float, Float> lowest;
        float lowestVal = Float.MAX_VALUE;
        float fract = 0;
        PointF b = null;
        for (int i = 0; i < mPoints.size() - 1; i++) {
            BezierPoint b1 = mPoints.get(i);
            BezierPoint b2 = mPoints.get(i+1);

            lowest = BezierMath.distance(point, b1,
                    b1.mControl2, b2.mControl1, b2);
            if (lowest.first < lowestVal) {
                lowestVal = lowest.first;
                fract = lowest.second;
                segment = new Segment(b1, b2);

                b = BezierMath.bezier(b1, b1.mControl2, b2.mControl1, b2, fract);
            }
        }


        if (isClosed()) {
            BezierPoint b1 = mPoints.get(mPoints.size() - 1);
            BezierPoint b2 = mPoints.get(0);

            lowest = BezierMath.distance(point, b1,
                    b1.mControl2, b2.mControl1, b2);
            if (lowest.first < lowestVal) {
                lowestVal = lowest.first;
                fract = lowest.second;
                segment = new Segment(b1, b2);

                b = BezierMath.bezier(b1, b1.mControl2, b2.mControl1, b2, fract);
            }
        }

        if (segment == null || b == null) {
            return null;
        }

        return new BezierPosition(segment, b, fract);
    }



    /**
     * Takes the alpha byte of the ARGB int, and the mask drops the sign bits from the arithmetic
     * shift, so 0x80FF0000 gives 128.
     */
    public int getFillOpacity() {
        return (mFillColor >> 24) & 0xFF;
    }

    public int getFillPureColor() {
        // Keeps the RGB and forces alpha to 255, so 0x4000FF00 becomes 0xFF00FF00.
        return mFillColor | 0xff000000 ;
    }

    public BezierPoint getFirstPoint() {
        return isEmpty() ? null : mPoints.get(0);
    }

    public BezierPoint getLastPoint() {
        return isEmpty() ? null : mPoints.get(mPoints.size() - 1);
    }

    /**
     * Returns null for a single point or for the last point of an open curve, and wraps from the
     * last to the first only when closed. With two or more points, a point not in the list gives
     * indexOf -1 and returns the first point.
     */
    public BezierPoint getNextPoint(BezierPoint point) {
        BezierPoint next = null;

        if (mPoints.size() == 1) {
            // nothing
        } else {
            int pos = mPoints.indexOf(point);
            if (pos == mPoints.size() - 1) {
                if (mIsClosed) {
                    next = mPoints.get(0);
                }
            } else {
                next = mPoints.get(pos + 1);
            }
        }

        return next;
    }

    /**
     * Returns the live list itself, so edits change this shape and need an updatePath afterwards.
     */
    public List<BezierPoint> getPoints() {
        return mPoints;
    }

    /**
     * Mirrors getNextPoint, wrapping from the first to the last point only when closed. The point
     * must be in the list.
     */
    public BezierPoint getPreviousPoint(BezierPoint point) {
        BezierPoint next = null;

        if (mPoints.size() == 1) {
            // nothing
        } else {
            int pos = mPoints.indexOf(point);
            if (pos == 0) {
                if (mIsClosed) {
                    next = mPoints.get(mPoints.size() - 1);
                }
            } else {
                next = mPoints.get(pos - 1);
            }
        }

        return next;
    }

    public int getStrokeOpacity() {
        return (mStrokeColor >> 24) & 0xFF;
    }

    public int getStrokePureColor() {
        return mStrokeColor | 0xff000000 ;
    }

    public boolean isClosed() {
        return mIsClosed;
    }

    /**
     * A closed curve has no edge points. Only the first and last anchors of an open curve count.
     */
    public boolean isEdgePoint(BezierPoint point) {
        return !mIsClosed && (mPoints.indexOf(point) == 0 || mPoints.indexOf(point) == mPoints.size() - 1);
    }

    public boolean isEmpty() {
        return mPoints.size() == 0;
    }

    public boolean isTrivial() {
        return mPoints.size() < 2;
    }

    /**
     * A curve-drag handle moves at 60% of the finger delta, so a drag of 10 moves the held curve
     * point by 6. The path is rebuilt here without refreshing bounds. All other handles go to
     * Shape's handling.
     */
    @Override
    public void moveHandler(PointHandler point, float dx, float dy) {
        if (point.getPoint() instanceof InteractiveUpdatePoint) {
            updateSegment((InteractiveUpdatePoint)point.getPoint(), 0.6f*dx, 0.6f*dy);
            updatePath(false);
        } else {
            super.moveHandler(point, dx, dy);
        }
    }

    /**
     * setRotate overwrites the whole matrix, so no reset is needed. Angle d is in degrees about
     * the bounding-box centre.
     */
    @Override
    public void rotate(float d) {
        mOpsMatrix.setRotate(d, mBb.getCenter().x, mBb.getCenter().y);
        mapPoints();
        updatePath(false);
    }

    /**
     * Shrinking on an axis is ignored once that box side is under 65 (size - 40 < 25), while
     * growing is always applied. For example, width 60 with sx 0.9 gives sxF 1, and width 100 with
     * sx 0.9 keeps 0.9.
     */
    @Override
    public void scale(float sx, float sy) {

        //  prevent too small modifications. not friendly to user if lines are moving threshold, sometimes very fast
        float sxF = sx < 1 && (mBb.getWidth() - 40 < 25) ? 1 : sx;
        float syF = sy < 1 && (mBb.getHeight() - 40 < 25) ? 1 : sy;

        mOpsMatrix.reset();
        // always from center of bounding box
        mOpsMatrix.postScale(sxF, syF, mBb.getCenter().x, mBb.getCenter().y);
        mapPoints();
        updatePath(false);
    }

    /**
     * Scales about a caller-given centre, with none of the minimum-size guard of scale(sx, sy).
     */
    public void scale(float sx, float sy, PointF center) {
        mOpsMatrix.reset();
        mOpsMatrix.postScale(sx, sy, center.x, center.y);
        mapPoints();
        updatePath(false);
    }

    /**
     * Only sets the flag and closes the current contour of mPath. The closing cubic appears at the
     * next updatePath, and passing false does not undo the earlier close.
     */
    public void setClosed(boolean isClosed) {
        mIsClosed = isClosed;
        mPath.close();
    }

    /**
     * clear() runs first, so points from before are dropped. Each source point is copied into a
     * new BezierPoint through addPoint. This curve keeps its own mUndoManager.
     */
    void setCurve(BezierCurve curve) {
        clear();
        for (int i = 0; i < curve.mPoints.size(); i++) {
            addPoint(new BezierPoint(curve.mPoints.get(i)));
        }
        mStrokeColor = curve.mStrokeColor;
        mFillColor = curve.mFillColor;
        mControlsColor = curve.mControlsColor;
        mStrokeWidth = curve.mStrokeWidth;
        mIsClosed = curve.mIsClosed;

        updatePath(true);
        updateHandlers();
    }

    /**
     * @param keepOpacity whether to preserve opacity value or replace it with one from newColor
     */
    public void setFillColor(int newColor, boolean keepOpacity) {
        // Alpha is read from the current fill before it is replaced, so a current alpha of 0x80
        // with newColor 0xFF00FF00 gives 0x8000FF00.
        if (keepOpacity) {
            mFillColor = ColorUtils.setAlphaComponent(newColor, getFillOpacity());
        } else {
            mFillColor = newColor;
        }
    }

    /**
     * @param keepOpacity whether to preserve opacity value or replace it with one from newColor
     */
    public void setStrokeColor(int newColor, boolean keepOpacity) {
        if (keepOpacity) {
            mStrokeColor = ColorUtils.setAlphaComponent(newColor, getStrokeOpacity());
        } else {
            mStrokeColor = newColor;
        }
    }

    @Override
    public void shiftBy(float dx, float dy) {
        // setTranslate overwrites any earlier matrix, so each call moves by exactly (dx, dy).
        mOpsMatrix.setTranslate(dx, dy);
        mapPoints();
        updatePath(false);
    }

    /**
     * Thins a dense point list, and the list must not be empty. Every third point with index below
     * size - 4 is kept, and it takes the positions of its raw neighbours as controls; the last
     * points are kept unchanged. With 10 points, indexes 0 and 3 get controls from their
     * neighbours, then 6, 7, 8 and 9 follow, giving 6 anchors. With 4 or fewer points none are
     * dropped. The path is only reset to a moveTo, so updatePath is needed afterwards.
     */
    public void smooth() {
        List<BezierPoint> newPoints = new LinkedList<>();
        mPath.reset();
        mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);
        int i;
        for (i = 0; i < mPoints.size() - 4; i+=3) {
            BezierPoint p = mPoints.get(i);
            p.mProp = BezierPoint.PROP.NO;
            newPoints.add(p);
            if (i != 0) {
                BezierPoint prev = mPoints.get(i - 1);
                p.mControl1.set(prev.x, prev.y);
            }
            if (i != mPoints.size() - 1 ) {
                BezierPoint next = mPoints.get(i + 1);
                p.mControl2.set(next.x, next.y);
            }
        }

        // add remaining points
        for (int j = mPoints.size() - i; j > 0; j--) {
            // j counts down from size - i, so this appends indexes i through size - 1 in their
            // original order.
            newPoints.add(mPoints.get(mPoints.size() - j));
        }

        mPoints = newPoints;
        mPoints.get(0).mProp = BezierPoint.PROP.START;
        mPoints.get(mPoints.size() - 1).mProp = BezierPoint.PROP.END;
    }

    /**
     * Splits one segment at t with de Casteljau's construction, so the drawn shape stays the same.
     * For b1 (0,0), c1 (0,10), c2 (10,10), b2 (10,0) and t = 0.5, newC1..newC3 are (0,5), (5,10),
     * (10,5), newC4 and newC5 are (2.5,7.5) and (7.5,7.5), and the new anchor is (5,7.5). The left
     * half ends in newC1 then newC4, and the right half uses newC5 then newC3. The path is not
     * rebuilt here.
     */
    public void splitAt(Segment segment, float t) {
        if (mPoints.size() < 2) {
            return;
        }

        PointF b1 = segment.first;
        PointF c1 = segment.first.mControl2;
        PointF b2 = segment.second;
        PointF c2 = segment.second.mControl1;

        PointF point = BezierMath.bezier(b1, c1, c2, b2, t);
        PointF newC1 = BezierMath.between(b1, c1, t);
        PointF newC2 = BezierMath.between(c1, c2, t);
        PointF newC3 = BezierMath.between(c2, b2, t);
        PointF newC4 = BezierMath.between(newC1, newC2, t);
        PointF newC5 = BezierMath.between(newC2, newC3, t);


        BezierPoint bPoint = new BezierPoint(point, false);
        BezierControl control = new BezierControl(bPoint, newC4.x, newC4.y);
        bPoint.mControl1 = control;
        control = new BezierControl(bPoint, newC5.x, newC5.y);
        bPoint.mControl2 = control;

        BezierControl newCont = new BezierControl(segment.first, newC1.x, newC1.y);
        segment.first.mControl2 = newCont;
        newCont = new BezierControl(segment.second, newC3.x, newC3.y);
        segment.second.mControl1 = newCont;


        // For the closing segment second is mPoints[0], so the new anchor becomes the first point
        // and the last-to-first ring order still holds.
        int idx = mPoints.indexOf(segment.second);
        mPoints.add(idx, bPoint);
    }

    public boolean tooSmall() {
        BoundingBox scrb = makeBoundingBox(false);
        // Compares the bounding-box area with 9, so a box of 2 by 4 (area 8) counts as too small.
        return scrb.getHeight() * scrb.getWidth() < 9;
    }

    public void transform(Matrix transformMatrix) {
        // Matrix.set copies the values, so later changes to transformMatrix do not affect this
        // shape.
        mOpsMatrix.set(transformMatrix);
        mapPoints();
        updatePath(false);
    }

    public boolean undo() {
        return true;
    }

    /**
     * Moves to the first anchor, then adds one cubicTo for each consecutive pair, plus the closing
     * pair when closed, so 3 anchors give 2 cubics when open or 3 when closed. Every anchor used
     * needs both controls set. An empty list returns the reset path without refreshing bounds, and
     * transforms pass false, leaving mBb as it was.
     */
    @Override
    public Path updatePath(boolean boundsAsWell) {
        mPath.reset();
        if (mPoints.size() == 0) {
            return mPath;
        }
        mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);
        for (int i = 0; i < mPoints.size() - 1; i++) {
            BezierPoint point = mPoints.get(i);
            BezierPoint nextPoint = mPoints.get(i+1);

            BezierControl control2 = point.mControl2;
            BezierControl control1 = nextPoint.mControl1;
            mPath.cubicTo(control2.x, control2.y,
                          control1.x, control1.y,
                          nextPoint.x, nextPoint.y);
        }

        if (isClosed()) {
            BezierPoint point = mPoints.get(mPoints.size() - 1);
            BezierPoint nextPoint = mPoints.get(0);

            BezierControl control2 = point.mControl2;
            BezierControl control1 = nextPoint.mControl1;
            mPath.cubicTo(control2.x, control2.y,
                    control1.x, control1.y,
                    nextPoint.x, nextPoint.y);
        }

        if (boundsAsWell) {
            mBb.update();
        }
        return mPath;
    }

    public void writeUndo() {
    }
}
