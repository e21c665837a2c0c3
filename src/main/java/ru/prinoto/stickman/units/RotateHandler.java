/*
 * Drag handler that rotates a unit around its center, with its point placed just outside the
 * top-left corner of the unit's box. At drag start it stores the difference between the angle of
 * the unit's first edge and the angle from the center to the handler point. On each drag step the
 * unit is rotated so this stored difference holds again, which makes the unit follow the handler.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import ru.prinoto.stickman.editor2.skeleton.MathUtils;

public class RotateHandler extends AbstractHandler {

	public static Bitmap sHandlerBm;
	
	private float mConstAngleDiff;
	
	private Matrix mRotMatrix = new Matrix();
	
	public RotateHandler(Unit ud) {
		super(ud.getOwnFrame());
		mControlled = ud;
		setName("rotate_handler");
		init();
	}
	
	@Override
	public Bitmap getBitmap() {
		return sHandlerBm;
	}

	@Override
	public void onFinishMove() {
		mControlled.onFinishMove();
		updateBoundingBox();
		mControlled.setHandlersVisibility(true);
	}

	@Override
	public void onStartMove() {
		mControlled.onStartMove();
		
		float[] center = getControlledCenter();
		UPoint basePoint = getBasePoint();
		float fi1 = (float) MathUtils.getAngle(center[0], center[1], basePoint.x, basePoint.y);
		
		UEdge mouseDown = mControlled.getEdges().get(0);
		float fi2 = (float) MathUtils.getAngle(mouseDown.mStart.x, mouseDown.mStart.y, mouseDown.mEnd.x, mouseDown.mEnd.y);
		
		// Angles are in radians, as the difference is later passed through Math.toDegrees.
		mConstAngleDiff = fi2 - fi1;
		
		mControlled.setHandlersVisibility(false);
	}

	@Override
	protected void translateControlledUnit(float dx, float dy) {
		UPoint basePoint = getBasePoint();
		mRotMatrix.reset();
		
		float[] center = getControlledCenter();

		float fi1 = (float) MathUtils.getAngle(center[0], center[1], basePoint.x, basePoint.y);
		UEdge p = mControlled.getEdges().get(0);
		double fi2 = MathUtils.getAngle(p.mStart.x, p.mStart.y, p.mEnd.x, p.mEnd.y);

		// Example: the stored difference is 0.5, the handler angle is now 0.2 and the edge is
		// still at 0.5, so the unit turns by 0.5 - 0.3 = 0.2 rad, about 11.5 degrees. dx and dy
		// are not used.
		float angleToRotate = (float) Math.toDegrees(mConstAngleDiff - (fi2 - fi1));
		mControlled.rotateUnit(angleToRotate, center[0], center[1]);
	}

	@Override
	public void updateBoundingBox() {
		UPoint delta = getPoints().get(0);
		UPoint topLeft = mControlled.getBoundingBox()[0];

		// 1.5 offset to make the gap between edge & handler less
		delta.x = topLeft.x - (DEF_OFFSET / sSceneMatrixMult / 1.5f);
		delta.y = topLeft.y - (DEF_OFFSET / sSceneMatrixMult / 1.5f);
		
		calculateBoundingBox();
	}
}
