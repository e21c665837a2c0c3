/*
 * Extends PointF into an editor point with a per-instance id, axis pin flags and a PointHandler
 * whose bounding box must be refreshed after each move. Equality and hashing use only the id, so
 * two points at the same coordinates stay distinct in sets and maps.
 */
package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.Matrix;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.skeleton.MathUtils;

public class DraggablePoint extends PointF {

    public static int ID_COUNT = 0;
    /**
     * Ids come from a static counter that every construction increments once.
     */
    public int mId = ID_COUNT++;


    public enum TYPE {
        DRAGGABLE, BEZIER, CONTROL, INTERACTIVE
    }

    private float[] mOps = new float[2];
    public boolean mXPinned = false;
    public boolean mYPinned = false;

    public PointHandler mHandler = new PointHandler(this);

    public DraggablePoint(float x, float y) {
        super(x, y);
        updateHandlers();
    }

    public DraggablePoint(PointF p) {
        super(p.x, p.y);
        updateHandlers();
    }

    public DraggablePoint() {
        updateHandlers();
    }

    public TYPE getType() {
        return TYPE.DRAGGABLE;
    }

    public boolean isControl() {
        return false;
    }

    public void map(Matrix ops) {
        mOps[0] = x;
        mOps[1] = y;
        // mOps is a reused two-float buffer that mapPoints transforms in place before the result
        // is written back.
        ops.mapPoints(mOps);
        set(mOps[0], mOps[1]);
        updateHandlers();
    }

    public void updateHandlers() {
        mHandler.updateBB();
    }

    public float distanceTo(PointF point) {
        return MathUtils.getLength(x, y, point.x, point.y);
    }

    public boolean equals(Object other) {
        return other == null ? false : mId == ((DraggablePoint)other).mId;
    }

    public int hashCode() {
        return mId;
    }
}
