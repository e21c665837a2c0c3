/*
 * Models a curve anchor holding two BezierControl handles, which are created on the anchor's own
 * coordinates so a new point starts sharp. Transforms and handler refreshes pass from the anchor
 * to both controls. The copy constructor copies the position, prop and control coordinates into
 * fresh controls whose master is the copy.
 */
package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.Matrix;
import android.graphics.PointF;

public class BezierPoint extends DraggablePoint {

    public enum PROP {
        START, NO, END
    };

    public PROP mProp = PROP.NO;

    public BezierControl mControl1;
    public BezierControl mControl2;
    
    public BezierPoint(float x, float y) {
        super(x, y);
        ensureControlPoints();
    }

    public BezierPoint(PointF point) {
        super(point.x, point.y);
        ensureControlPoints();
    }

    public BezierPoint(PointF point, boolean addControlPoints) {
        super(point.x, point.y);
        if (addControlPoints) {
            ensureControlPoints();
        }
    }

    public BezierPoint(BezierPoint point) {
        super(point.x, point.y);
        mProp = point.mProp;
        ensureControlPoints();
        mControl1.set(point.mControl1.x, point.mControl1.y);
        mControl2.set(point.mControl2.x, point.mControl2.y);
    }

    public BezierPoint copy() {
        return new BezierPoint(this);
    }

    public void ensureControlPoints() {
        if (mControl1 == null) {
            mControl1 = new BezierControl(this, x, y);
        }
        if (mControl2 == null) {
            mControl2 = new BezierControl(this, x, y);
        }
    }

    public TYPE getType() {
        return TYPE.BEZIER;
    }

    public boolean isSharp() {
        // Sharp means both handles lie within one unit of the anchor, which holds right after
        // ensureControlPoints places them.
        return distanceTo(mControl1) < 1 && distanceTo(mControl2) < 1;
    }

    @Override
    public void map(Matrix ops) {
        super.map(ops);
        if (mControl1 != null) mControl1.map(ops);
        if (mControl2 != null) mControl2.map(ops);
    }
    
    @Override
    public String toString() {
        return "BezierPoint(" + x + ", " + y + ")";
    }
    
    @Override
    public void updateHandlers() {
        super.updateHandlers();
        // The DraggablePoint constructor calls this override before the controls are assigned, and
        // one constructor may skip them entirely, so the null checks are required.
        if (mControl1 != null) mControl1.updateHandlers();
        if (mControl2 != null) mControl2.updateHandlers();
    }
}
