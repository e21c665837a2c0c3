/*
 * Drag handler that scales a unit by how far its point moves from the unit's center, with the
 * point placed just outside the top-right corner of the box. Drag start records that distance and
 * a snapshot of all scales keyed by unit name. Each drag step multiplies the snapshot by the ratio
 * of current to start distance and applies it through the owning frame, then repositions slave
 * units.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.editor2.skeleton.MathUtils;

public class ScaleHandler extends AbstractHandler {
	
	private float mStartDistance;
	private Map<String, Float> mScales = new HashMap<String, Float>();
	
	public static Bitmap sHandlerBm;
	private UnitAssets.EdgeAsset mPivotAsset;
	
	public ScaleHandler(Unit ud) {
		super(ud.getOwnFrame());
		mControlled = ud;
		setName("scale_handler");
		init();
	}
	
	@Override
	public Bitmap getBitmap() {
		return sHandlerBm; 
	}

	@Override
	public void onFinishMove() {
		mControlled.onFinishMove();
		mControlled.calculateBoundingBox();
		updateBoundingBox();
		mControlled.setHandlersVisibility(true);
	}

	@Override
	public void onStartMove() {
		mControlled.onStartMove();

		float[] center = getControlledCenter();
		UPoint p = getBasePoint();
		mStartDistance = MathUtils.getLength(center[0], center[1], p.x, p.y);
		
		mScales = mControlled.getAllScales();
		
		mControlled.setHandlersVisibility(false);
	}
	
	@Override
	protected void translateControlledUnit(float dx, float dy) {
		float[] center = getControlledCenter();
		UPoint p = getBasePoint();
		float distance = MathUtils.getLength(center[0], center[1], p.x, p.y);
		// Example: a start distance of 50 and a current one of 75 give coef 1.5, so a stored scale
		// of 0.8 becomes 1.2. Scales always come from the snapshot, so successive steps do not
		// compound.
		float coef = distance / mStartDistance;

		Map<String, Float> newScales = new HashMap<String, Float>();
		for (Map.Entry<String, Float> entry : mScales.entrySet()) {
			newScales.put(entry.getKey(), entry.getValue() * coef);
		}
		Frame f = getOwnFrame();
		f.doScale(newScales);
		// also, reposition slaves
		for (Unit ud : mControlled.getAllSlaves()) {
			ud.adjustSlavePosition();
		}
	}

	
	@Override
	public void updateBoundingBox() {
		// handler's bb with respect of scale
		UPoint handler = getPoints().get(0);
		UPoint[] bb = mControlled.getBoundingBox();

		// 1.5 offset to make the gap between edge & handler less
		handler.x = bb[1].x + (DEF_OFFSET / sSceneMatrixMult / 1.5f);
		handler.y = bb[0].y - (DEF_OFFSET / sSceneMatrixMult / 1.5f);
		
		calculateBoundingBox();
	}
}
