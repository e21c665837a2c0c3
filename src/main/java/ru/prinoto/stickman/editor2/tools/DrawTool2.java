/*
 * Records a freehand stroke into a FreehandLine2 held by a FreeHandCommand while the command is in
 * initial drawing mode, and passes every touch to BezierTool once that mode is off. A press adds a
 * START point, moves add points spaced more than THRESHOLD apart, and the release adds an END
 * point, may close and smooth the line, then leaves drawing mode and starts a fresh command.
 * setCommand keeps mCommand, mCurve and mFreeLine pointing at the same curve, and the handlers
 * rely on that.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.PointF;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.CommandManagerImplementation;
import ru.prinoto.stickman.editor2.commands.FreeHandCommand;
import ru.prinoto.stickman.editor2.skeleton.MathUtils;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.FreehandLine2;

public class DrawTool2 extends BezierTool {

    /**
     * Minimum distance between kept stroke points: ten units passed through ScrProps.scale.
     */
    static final float THRESHOLD = ScrProps.scale(10);
    FreehandLine2 mFreeLine;

    public DrawTool2() {
    }

    /**
     * The cast requires the command's curve to be a FreehandLine2; any other curve throws
     * ClassCastException here.
     */
    public void setCommand(FreeHandCommand fhline) {
        mCommand = fhline;
        mFreeLine = (FreehandLine2) fhline.mCurve;
        mCurve = fhline.mCurve;
    }

    @Override
    public BaseCommand createNewCommand() {
        FreeHandCommand fhline = new FreeHandCommand(new FreehandLine2());
        setCommand(fhline);
        return fhline;
    }

    @Override
    public boolean handleDown(PointF point) {
        if (mCommand.mInitialDrawingMode) {
            BezierPoint bez = new BezierPoint(point, false);
            bez.mProp = BezierPoint.PROP.START;
            mFreeLine.addPoint(bez);
            return true;
        }
        return super.handleDown(point);
    }

    @Override
    public boolean handleMove(PointF point) {
        if (mCommand.mInitialDrawingMode) {
            BezierPoint bez = new BezierPoint(point, false);
            // The empty check keeps get(size - 1) from failing when a move arrives before any
            // point exists. Otherwise a point within THRESHOLD of the last one is dropped, so with
            // a THRESHOLD of 20 a finger 15 away adds nothing.
            if ((mFreeLine.mPoints.size() == 0 || MathUtils.getLength(point, mFreeLine.mPoints.get(mFreeLine.mPoints.size() - 1)) > THRESHOLD)) {
                mFreeLine.addPoint(bez);
                mFreeLine.updatePath(false);
            }
            return true;
        }
        return super.handleMove(point);
    }

    @Override
    public boolean handleUp(PointF point) {
        if (mCommand.mInitialDrawingMode) {
            final BezierPoint end = new BezierPoint(point, false);
            end.mProp = BezierPoint.PROP.END;
            mFreeLine.addPoint(end);

            maybeClose(end);

            // Smoothing runs only with five or more points, counting the START and END points.
            if (mFreeLine.mPoints.size() > 4) {
                mFreeLine.smooth();
            }
            mFreeLine.updatePath(false);

            // The finished line leaves drawing mode and trivial commands are pruned before the new
            // command replaces mCommand and mFreeLine.
            mCommand.mInitialDrawingMode = false;
            CommandManagerImplementation.sInstance.deleteTrivialCommands();
            // получим команду чтобы работать дальше
            createNewCommand();
            commitNewCommand();
            return true;
        }

        return super.handleUp(point);
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.BEZIER;
    }

    @Override
    public void startEditCommand(BaseCommand fhline) {
        setCommand((FreeHandCommand) fhline);
    }

    @Override
    public void onDoubleTap(PointF point) {
        super.onDoubleTap(point);
    }
}
