/*
 * Turns a drag into a freehand shape. Touch-down creates and commits a new FreeHandCommand whose
 * curve is a FreehandLine2, moves append points that are far enough apart, and touch-up adds an
 * end point, smooths long strokes and leaves initial drawing mode. Once mInitialDrawingMode is
 * false, every event falls through to BezierTool for point editing. setCommand points mCommand,
 * mFreeLine and mCurve at the same curve, so it has to run before any handler reads mFreeLine.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.PointF;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.FreeHandCommand;
import ru.prinoto.stickman.editor2.skeleton.MathUtils;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.FreehandLine2;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class FreeHandTool extends BezierTool {
	
	private FreehandLine2 mFreeLine;
	/**
	 * Minimum distance between the last kept point and a new move point, passed through
	 * ScrProps.scale so it follows the screen scaling.
	 */
	private static final float THRESHOLD = ScrProps.scale(10.0f);

	@Override
	public ToolsManager.TOOL getType() {
		return ToolsManager.TOOL.BEZIER;
	}
	
	@Override
	public BaseCommand createNewCommand() {
		FreeHandCommand res = new FreeHandCommand(new FreehandLine2());
		setCommand(res);
		return res;
	}

	@Override
	public boolean handleDown(PointF point) {
		createNewCommand();
		commitNewCommand();
		
		boolean result = false;
		
		if (mCommand != null && mCommand.mInitialDrawingMode) {
			// Records an undo state before the first point is added, so the whole stroke can be
			// undone as one step.
			commitUndo();
			
			BezierPoint cp = new BezierPoint(point, false);
			cp.mProp = BezierPoint.PROP.START;
			mFreeLine.addPoint(cp);	
			result = true;
			
		} else {
			result = super.handleDown(point);
		}
		
		return result;
	}

	@Override
	public boolean handleMove(PointF point) {
		boolean result = false;
		if (mCommand != null && mCommand.mInitialDrawingMode) {
			BezierPoint cp = new BezierPoint(point, false);
			// optimize by threshold
			if (mFreeLine.mPoints.size() == 0 || MathUtils.getLength(point, mFreeLine.mPoints.get(mFreeLine.mPoints.size() - 1)) > THRESHOLD) {
				mFreeLine.addPoint(cp);	
				mFreeLine.updatePath(false);
			}
			
			
			result = true;
		} else {
			result = super.handleMove(point);
		}
		return result;
	}

	@Override
	public boolean handleUp(PointF point) {
		boolean result = false;
		if (mCommand != null && mCommand.mInitialDrawingMode) {
			BezierPoint cp = new BezierPoint(point, false);
			cp.mProp = BezierPoint.PROP.END;
			mFreeLine.addPoint(cp);	
			
			maybeClose(cp);
			
			// Smoothing runs only when the stroke has more than 8 points, so short taps and
			// strokes keep their raw points.
			if (mFreeLine.mPoints.size() > 8) {
				mFreeLine.smooth();
			}
			mFreeLine.updatePath(false);
			mCommand.mInitialDrawingMode = false;
			
			// A stroke that isTrivial reports is removed from the command list, leaving nothing on
			// the canvas.
			if (mCommand.isTrivial()) {
				CommandsManager.sInstance.deleteCommand(mCommand);
			}
			
			ToolsManager.getCurrentTool().resetState();
			
			result = true;
		} else {
			result = super.handleUp(point);
		}
		return result;
	}

	@Override
	public void onDoubleTap(PointF point) {
		super.onDoubleTap(point);
	}

	/**
	 * The cast throws ClassCastException if the command's curve is not a FreehandLine2, so only
	 * freehand commands may be passed here or to startEditCommand.
	 */
	public void setCommand(FreeHandCommand command) {
		mCommand = command;
		mFreeLine = (FreehandLine2) mCommand.mCurve;
		mCurve = mCommand.mCurve;
	}

	@Override
	public void startEditCommand(BaseCommand command) {
		setCommand((FreeHandCommand) command);
	}
}
