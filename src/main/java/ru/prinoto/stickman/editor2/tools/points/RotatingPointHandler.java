/*
 * Adds no behaviour to PointHandler; only its runtime type differs, so callers can tell it apart.
 */
package ru.prinoto.stickman.editor2.tools.points;

public class RotatingPointHandler extends PointHandler {
    
    public RotatingPointHandler(DraggablePoint point) {
        super(point);
    }

    public RotatingPointHandler(DraggablePoint point, float side) {
        super(point, side);
    }

}
