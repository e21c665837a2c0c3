/*
 * Draws an axis-aligned rectangle centred on the touch-down point, with the finger position as one
 * corner and the opposite corner mirrored through the centre. The down, move and up steps match
 * the oval tool: mCenter is set on down, the curve is rebuilt on each move, and on up the command
 * is deleted if its curve reports tooSmall.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class RectangleTool extends BezierTool {
	
	private PointF mCenter = null;
	
	/**
	 * Corners are the centre plus and minus the finger offset: a centre at (100,100) and a finger
	 * at (130,80) give dx 30 and dy -20, so the corners are (70,120), (130,120), (130,80) and
	 * (70,80).
	 */
	private void makeCenteredRectangle(PointF c, PointF p2) {
		// The point list is cleared so that each move replaces the rectangle rather than adding to
		// it.
		mCurve.mPoints.clear();
		float dx = p2.x - c.x;
		float dy = p2.y - c.y;
		mCurve.mPoints.add(new BezierPoint(c.x - dx, c.y - dy));
		mCurve.mPoints.add(new BezierPoint(c.x + dx, c.y - dy));
		mCurve.mPoints.add(new BezierPoint(c.x + dx, c.y + dy));
		mCurve.mPoints.add(new BezierPoint(c.x - dx, c.y + dy));
		mCurve.setClosed(true);
	}
	
	@Override
	public ToolsManager.TOOL getType() {
		return ToolsManager.TOOL.BEZIER;
	}

	@Override
	public boolean handleDown(PointF point) {
		createNewCommand();
		commitNewCommand();
		
		boolean result = false;
		
		if (mCommand != null && mCommand.mInitialDrawingMode) {
			commitUndo();
			
			mCenter = point;
			result = true;
			
		} else {
			result = super.handleDown(point);
		}
		return result;
	}

	@Override
	public boolean handleMove(PointF point) {
		boolean result = false;
		// Without a centre from handleDown there is nothing to size against, so the event goes to
		// BezierTool.
		if (mCommand != null && mCommand.mInitialDrawingMode && mCenter != null) {
			makeCenteredRectangle(mCenter, point);
			mCurve.updatePath(true);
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
			mCenter = null;
			mCommand.mInitialDrawingMode = false;
			if (mCommand.mCurve.tooSmall()) {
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
}
