/*
 * Adds no behaviour to PointHandler; only its runtime type differs, so callers can tell it apart.
 */
package ru.prinoto.stickman.editor2.tools.points;

public class ScalingPointHandler extends PointHandler {
    
    public ScalingPointHandler(DraggablePoint point) {
        super(point);
    }

    public ScalingPointHandler(DraggablePoint point, float side) {
        super(point, side);
    }
}
