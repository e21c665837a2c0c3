/*
 * Lets the user drag out a Polygon as a rectangle, then reshape it by dragging a point or
 * bounding-box handler, move it by dragging inside it, or rotate it by dragging outside it.
 * mInitialDrawing splits the gestures: while it is true, down sets the start and moves stretch the
 * rectangle, and the first up builds handlers and ends that mode. The last touch position and
 * angle are shared across down, move and up, and each up resets them. commit wraps the polygon in
 * a PolygonCommand for the command manager.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.commands.CommandManagerImplementation;
import ru.prinoto.stickman.editor2.commands.PolygonCommand;
import ru.prinoto.stickman.editor2.skeleton.MathUtils;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;
import ru.prinoto.stickman.editor2.tools.shapes.Polygon;

public class PolygonTool extends BaseTool {
    private boolean mInitialDrawing = true;
    protected Polygon mPolygon = new Polygon();

    public PolygonTool() {
        mPolygon.updateHandlers();
    }

    public boolean undo() {
        return false;
    }

    @Override
    public boolean commit() {
        PolygonCommand comm = new PolygonCommand(mPolygon);
        CommandManagerImplementation.sInstance.commitCommand(comm);
        return true;
    }

    /**
     * Takes the command's polygon by reference, so later edits change that same object;
     * mInitialDrawing keeps its current value.
     */
    public void editCommand(PolygonCommand ec) {
        mPolygon = ec.mPoly;
        mPolygon.updatePath(true);
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.POLYGON;
    }

    @Override
    public boolean handleDown(PointF p) {
        mLastX = p.x;
        mLastY = p.y;

        if (mInitialDrawing) {
            mPolygon.setStart(p);
        } else {
            // Point handlers are checked before bounding-box handlers, so a point handler wins
            // where both overlap.
            PointHandler hl = mPolygon.findHandlerAtPoint(p);
            if (hl == null) {
                hl = mPolygon.getBoundingBox().findHandlerAtPoint(p);
            }

            if (hl != null) {
                mDraggingHandler = hl;
            } else {
                if (mPolygon.containsQuick(p.x, p.y)) {
                    mDraggingShape = true;
                } else {
                    // A press outside the shape starts a rotation, and the angle to the
                    // bounding-box center is kept as the reference for handleMove.
                    mLastAngle = MathUtils.getAngle(p.x, p.y, mPolygon.getBoundingBox().getCenter().x, mPolygon.getBoundingBox().getCenter().y);
                }

            }
        }


        return true;
    }

    @Override
    public boolean handleMove(PointF p) {
        if (mInitialDrawing) {
            mPolygon.setRectangle(p);
        } else {
            if (mDraggingHandler != null) {
                // Deltas are measured from the previous event, not from the press, because mLastX
                // and mLastY are updated on every move.
                float dx = p.x - mLastX;
                float dy = p.y - mLastY;
                mPolygon.moveHandler(mDraggingHandler, dx, dy);
            } else if (mDraggingShape) {
                mPolygon.shiftBy(p.x - mLastX, p.y - mLastY);
            } else {
                double angle = MathUtils.getAngle(p.x, p.y, mPolygon.getBoundingBox().getCenter().x, mPolygon.getBoundingBox().getCenter().y);
                // The angle change is converted with Math.toDegrees before rotate: going from 0.5
                // to 0.6 radians turns the polygon by about 5.73 degrees.
                float angle2 = (float) Math.toDegrees(angle - mLastAngle);
                mPolygon.rotate(angle2);
                mLastAngle = angle;
            }
        }

        mLastX = p.x;
        mLastY = p.y;
        return true;
    }

    @Override
    public boolean handleUp(PointF p) {
        mDraggingShape = false;

        if (mInitialDrawing) {
            mPolygon.updateHandlers();
            mInitialDrawing = false;
        }

        mLastX = Float.MIN_VALUE;
        mLastY = Float.MIN_VALUE;
        mLastAngle = 0;

        mPolygon.updateHandlers();
        mDraggingHandler = null;
        return true;
    }

    @Override
    public void resetInternalState() {
        mPolygon.clear();
        mInitialDrawing = true;
    }

    public void draw(Canvas canvas) {
        // Handler squares are hidden while a handler is being dragged and during the first drag.
        if (mDraggingHandler == null && !mInitialDrawing) {
            for (BezierPoint p : mPolygon.mPoints) {
                canvas.drawRect(p.mHandler.mBb, PointHandler.sPaint);
            }
        }
        BoundingBox box = mPolygon.getBoundingBox();
        if (box != null && !mInitialDrawing) {
            box.draw(canvas);
        }
    }    

    @Override
    public void onDoubleTap(PointF p) {
        mPolygon.tryAddPoint(p);
    }
}
