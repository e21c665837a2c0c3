/*
 * Pairs a draggable point with the BezierCurve.Segment it belongs to and a holdPoint value, both
 * final, and reports its type as INTERACTIVE.
 */
package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

public class InteractiveUpdatePoint extends DraggablePoint {

    public final BezierCurve.Segment segment;
    public final float holdPoint;

    public InteractiveUpdatePoint(PointF p, BezierCurve.Segment segment, float holdPoint) {
        super(p);
        this.segment = segment;
        this.holdPoint = holdPoint;
    }
    
    public TYPE getType() {
        return TYPE.INTERACTIVE;
    }
}
