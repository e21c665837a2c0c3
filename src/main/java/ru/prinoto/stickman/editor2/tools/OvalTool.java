/*
 * Draws a circle centred on the touch-down point. Each move rebuilds the curve from that centre
 * and the current finger position as four points with control handles, and touch-up ends initial
 * drawing mode, deleting the command if its curve reports tooSmall. mCenter is set on down, read
 * on move and cleared on up, so a move without a preceding down in drawing mode goes to BezierTool
 * instead.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class OvalTool extends BezierTool {
	
	private PointF mCenter = null;
	
	/**
	 * The radius comes only from the horizontal offset: a centre at (100,100) and a finger at
	 * (150,300) give radius 50, and vertical movement is ignored. A finger left of the centre
	 * gives a negative radius, which mirrors the points.
	 */
	private void makeOval(BezierCurve c, PointF p1, PointF p2) {
		float radius = p2.x - p1.x;
		
		// Length of each control handle, proportional to the radius: a radius of 50 gives c1 of
		// about 27.6.
		float c1 = 0.551915024494f * radius * 1;
		
		// The points go top, right, bottom, left, and on each one mControl1 lies on the side of
		// the previous point and mControl2 on the side of the next, so the handles are tangent to
		// the circle.
		BezierPoint topBot = new BezierPoint(p1.x, p1.y - radius); 
		topBot.mControl1.set(topBot.x - c1, topBot.y);
		topBot.mControl2.set(topBot.x + c1, topBot.y);
		
		BezierPoint rightLeft = new BezierPoint(p1.x + radius, p1.y); 
		rightLeft.mControl1.set(rightLeft.x, rightLeft.y - c1);
		rightLeft.mControl2.set(rightLeft.x, rightLeft.y + c1);
		
		BezierPoint bottomTop = new BezierPoint(p1.x, p1.y + radius); 
		bottomTop.mControl1.set(bottomTop.x + c1, bottomTop.y);
		bottomTop.mControl2.set(bottomTop.x - c1, bottomTop.y);
		
		BezierPoint leftRight = new BezierPoint(p1.x - radius, p1.y); 
		leftRight.mControl1.set(leftRight.x, leftRight.y + c1);
		leftRight.mControl2.set(leftRight.x, leftRight.y - c1);
		
		// Clearing first makes each move replace the previous outline instead of adding to it.
		c.mPoints.clear();
		c.addPoint(topBot);
		c.addPoint(rightLeft);
		c.addPoint(bottomTop);
		c.addPoint(leftRight);
		c.setClosed(true);
	}
	
	@Override
	public ToolsManager.TOOL getType() {
		return ToolsManager.TOOL.OVAL;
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
		if (mCommand != null && mCommand.mInitialDrawingMode && mCenter != null) {
			makeOval(mCurve, mCenter, point);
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
			// A circle that tooSmall reports, for example from a tap with no drag, is deleted
			// instead of kept.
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
