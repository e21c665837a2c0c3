package ru.prinoto.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.skeleton.MathUtils;
import ru.prinoto.stickman.editor2.tools.points.BezierControl;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.DraggablePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

/**
 * Pen tool: taps add points (a drag pulls out their controls), then points, controls,
 * segments and the whole curve can be dragged; a double tap adds or deletes a point
 */
public class BezierTool extends BaseTool {

    // colours and width of new curves, changed by the colour tools
    public static int DEFAULT_FILL_COLOR = Color.WHITE;
    public static int DEFAULT_STROKE_COLOR = Color.BLACK;
    public static float DEFAULT_STROKE_WIDTH = 4;

    private static final Paint sControlsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BezierCurve mCurve;

    // drag a segment by its middle
    public boolean mAllowCatchingCurves = true;
    // drag the whole curve
    public boolean mAllowMoving = true;
    // close the curve when its first point is reached
    public boolean mAllowClosing = true;
    // touches away from the curve don't start another one
    public boolean mSingleCurveMode = false;

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.BEZIER;
    }

    @Override
    public BaseCommand createNewCommand() {
        BezierCommand command = new BezierCommand(new BezierCurve());
        mCommand = command;
        mCurve = command.mCurve;
        return command;
    }

    @Override
    public void startEditCommand(BaseCommand command) {
        if (command instanceof BezierCommand) {
            mCommand = (BezierCommand) command;
            mCurve = mCommand.mCurve;
            mCurve.updatePath(true);
            mCurve.updateHandlers();
        }
    }

    @Override
    public void resetState() {
        super.resetState();
        mCurve = null;
    }

    /**
     * Closes the curve when the point has reached its first point (the point itself is dropped)
     * @return true if closed
     */
    public boolean maybeClose(BezierPoint point) {
        if (!mAllowClosing || mCurve == null || mCurve.isClosed() || mCurve.mPoints.size() < 3) {
            return false;
        }
        BezierPoint first = mCurve.getFirstPoint();
        if (point == first || !mCurve.areClose(first, point)) {
            return false;
        }
        mCurve.mPoints.remove(point);
        mCurve.setClosed(true);
        mCurve.updatePath(true);
        return true;
    }

    @Override
    public boolean handleDown(PointF p) {
        mLastX = p.x;
        mLastY = p.y;

        if (mCommand == null) {
            if (mSingleCurveMode) {
                return false;
            }
            createNewCommand();
            commitNewCommand();
        }

        if (mCommand.mInitialDrawingMode) {
            commitUndo();
            BezierPoint first = mCurve.getFirstPoint();
            if (mAllowClosing && mCurve.mPoints.size() > 2 && first.mHandler.mBb.contains(p.x, p.y)) {
                mCurve.setClosed(true);
                mCommand.mInitialDrawingMode = false;
            } else {
                BezierPoint point = new BezierPoint(p.x, p.y);
                mCurve.addPoint(point);
                // a drag right after the tap pulls out the controls
                mDraggingHandler = point.mControl2.mHandler;
            }
            mCurve.updatePath(true);
            return true;
        }

        PointHandler handler = mCurve.findHandlerAtPoint(p);
        if (handler == null && mAllowCatchingCurves) {
            handler = mCurve.catchCurve(p);
        }
        if (handler != null) {
            commitUndo();
            mDraggingHandler = handler;
            return true;
        }

        if (mAllowMoving && mCurve.containsExact(p.x, p.y)) {
            commitUndo();
            mDraggingShape = true;
            return true;
        }

        if (mSingleCurveMode) {
            return false;
        }

        // a touch away from the curve finishes it and starts the next one
        CommandsManager.sInstance.deleteTrivialCommands();
        createNewCommand();
        commitNewCommand();
        return handleDown(p);
    }

    @Override
    public boolean handleMove(PointF p) {
        float dx = p.x - mLastX;
        float dy = p.y - mLastY;
        mLastX = p.x;
        mLastY = p.y;

        if (mCurve == null) {
            return false;
        }

        if (mDraggingHandler != null) {
            DraggablePoint point = mDraggingHandler.getPoint();
            if (mCommand.mInitialDrawingMode && point instanceof BezierControl) {
                // controls of a new point stay symmetric
                BezierPoint master = ((BezierControl) point).getMaster();
                master.mControl2.set(p.x, p.y);
                master.mControl1.set(2 * master.x - p.x, 2 * master.y - p.y);
                master.updateHandlers();
                mCurve.updatePath(false);
            } else {
                if (point.mXPinned) {
                    dx = 0;
                }
                if (point.mYPinned) {
                    dy = 0;
                }
                mCurve.moveHandler(mDraggingHandler, dx, dy);
            }
            return true;
        }

        if (mDraggingShape) {
            mCurve.shiftBy(dx, dy);
            return true;
        }
        return false;
    }

    @Override
    public boolean handleUp(PointF p) {
        mDraggingHandler = null;
        mDraggingShape = false;
        mLastX = Float.MIN_VALUE;
        mLastY = Float.MIN_VALUE;

        if (mCurve == null) {
            return false;
        }
        mCurve.updatePath(true);
        mCurve.updateHandlers();
        return true;
    }

    @Override
    public void onDoubleTap(PointF p) {
        if (mCurve == null || mCommand.mInitialDrawingMode) {
            return;
        }

        BezierPoint hit = null;
        for (BezierPoint bp : mCurve.mPoints) {
            if (bp.mHandler.mBb.contains(p.x, p.y)) {
                hit = bp;
                break;
            }
        }

        if (hit != null) {
            // pinned points stay
            if (!hit.mXPinned && !hit.mYPinned && mCurve.mPoints.size() > 2) {
                commitUndo();
                mCurve.deletePoint(hit);
            }
        } else {
            BezierCurve.BezierPosition pos = mCurve.findClosestPosition(p);
            if (pos != null && MathUtils.getLength(p, pos.point) < mCurve.getFirstPoint().mHandler.getSize()) {
                commitUndo();
                mCurve.splitAt(pos.segment, pos.t);
            }
        }
        mCurve.updatePath(true);
        mCurve.updateHandlers();
    }

    @Override
    public void draw(Canvas canvas) {
        if (mCommand == null) {
            return;
        }

        if (mDrawShape) {
            mCommand.run(canvas, null);
        }

        if (mDrawControls && mCurve != null) {
            float scale = CommandsManager.sInstance.getScaleFactor();
            sControlsPaint.setColor(mCurve.mControlsColor);
            sControlsPaint.setStrokeWidth(2 / scale);
            for (BezierPoint bp : mCurve.mPoints) {
                if (!bp.isSharp()) {
                    canvas.drawLine(bp.mControl1.x, bp.mControl1.y, bp.mControl2.x, bp.mControl2.y, sControlsPaint);
                    canvas.drawCircle(bp.mControl1.x, bp.mControl1.y, 8 / scale, sControlsPaint);
                    canvas.drawCircle(bp.mControl2.x, bp.mControl2.y, 8 / scale, sControlsPaint);
                }
                canvas.drawRect(bp.mHandler.mBb, PointHandler.sPaint);
            }
        }
    }
}
