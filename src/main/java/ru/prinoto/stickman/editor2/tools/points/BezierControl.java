/*
 * Represents a handle tied to a master BezierPoint; its offset, length and reset are computed from
 * the master's current coordinates, so they track the master after it moves.
 */
package ru.prinoto.stickman.editor2.tools.points;

import ru.prinoto.stickman.editor2.skeleton.MathUtils;

public class BezierControl extends DraggablePoint {

    private BezierPoint mMaster;

    public BezierControl(BezierPoint master, float x, float y) {
        super(x, y);

        mMaster = master;
    }

    public BezierPoint getMaster() {
        return mMaster;
    }

    /**
     * @return Vector from the master point to the control
     */
    public float[] getVector() {
        // Example: master at (10, 10) and control at (13, 14) gives {3, 4}; a new array is built
        // on every call.
        return new float[]{x - mMaster.x, y - mMaster.y};
    }

    public float getLength() {
        return MathUtils.getLength(x, y, mMaster.x, mMaster.y);
    }

    public TYPE getType() {
        return TYPE.CONTROL;
    }

    @Override
    public boolean isControl() {
        return true;
    }

    /**
     * Moves the control back onto its master point.
     */
    public void reset() {
        set(mMaster.x, mMaster.y);
    }

    public void setMaster(BezierPoint master) {
        mMaster = master;
    }

}
