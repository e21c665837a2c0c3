/*
 * Drag handler that moves a whole unit: its single point sits centered just below the unit's
 * bounding box, and dragging shifts the unit by the drag delta. The unit's handlers are hidden
 * during the drag and shown again, repositioned, when it ends.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;

public class MoveHandler extends AbstractHandler {
	
	public static Bitmap sHandlerBm;
	
	public MoveHandler(Unit ud) {
		super(ud.getOwnFrame());
		mControlled = ud;
		setName("move_handler");
		init();
	}
	
	@Override
	public Bitmap getBitmap() {
		return sHandlerBm; 
	}

	@Override
	public void onFinishMove() {
		mControlled.onFinishMove();
		// The unit's box is recomputed first because updateBoundingBox places the handler from it.
		mControlled.calculateBoundingBox();
		updateBoundingBox();
		mControlled.setHandlersVisibility(true);
	}

	@Override
	public void onStartMove() {
		mControlled.onStartMove();
		mControlled.setHandlersVisibility(false);
	}

	@Override
	protected void translateControlledUnit(float dx, float dy) {
		mControlled.shift(dx, dy, true);
	}

	@Override
	public void updateBoundingBox() {
		// handler's bb with respect of scale
		UPoint handler = getPoints().get(0);
		UPoint[] bb = mControlled.getBoundingBox();
		handler.x = (bb[1].x + bb[0].x )/ 2.0f;
		handler.y = bb[1].y + (DEF_OFFSET / sSceneMatrixMult );
		
		calculateBoundingBox();
	}
}
