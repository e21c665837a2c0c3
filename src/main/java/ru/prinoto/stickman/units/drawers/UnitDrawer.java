/*
 * Draws a unit by placing one asset bitmap per edge. Each bitmap is scaled by the unit's scale,
 * moved to the edge start plus the asset's offset, mirrored for flipped units when the asset has
 * no flipped version of its own, rotated by the edge angle and mapped through the scene matrix.
 * Transparency is applied either through a layer or directly on the paint. Outside rapid mode,
 * markers then show vacant master points or the base point.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import com.lansatro.commons.utils.GraphicUtils;

import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitAssets;

public class UnitDrawer extends AbstractDrawer {

	static int count = 0;
	
	private Scene mScene;

	
	public UnitDrawer(Unit unit) {
		mUnit = unit;
		// The scene is captured once here and used by the colour filter, while draw looks it up
		// from the unit again.
		mScene = mUnit.getScene();	
	}
	
	@Override
	public void update() {
	}


	/**
	 * While a unit is unlocked, every unit whose root master has a different name gets the pale
	 * filter. It returns null when no unit is unlocked.
	 */
	@Override
	public ColorFilter addComplimentaryColorFilter() {
		boolean lock = !TextUtils.isEmpty(mScene.getUnlockedUnitName());
		boolean active = lock && mUnit.getRootMaster().getName().equals(mScene.getUnlockedUnitName());
		
		return lock && !active ? GraphicUtils.sPaleFilter : null;
	}

	@Override
	public void draw(Canvas canvas, ColorFilter colorFilter, Matrix scene, boolean rapid) {	
        sOpsPaint.reset();
		sOpsPaint.setColorFilter(colorFilter);
		
        UPoint bb[] = mUnit.getBoundingBox();
        
        canvas.save();
        boolean useAlphaLayer = 
                (!mUnit.mIsMoving && mUnit.getAlpha() < 1f);
        boolean singleEdge = mUnit.getEdges().size() == 1;
        
        if (useAlphaLayer) {
            int alpha = (int) (256 * mUnit.getAlpha());
            // Several edge bitmaps can overlap, so they go into one layer that is faded as a
            // whole. Without it, overlapping parts would show through each other.
            if (!singleEdge) {
                sAlphaPaint.setAlpha(alpha);
                canvas.saveLayer(bb[0].x, bb[0].y, bb[1].x, bb[1].y, sAlphaPaint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            } else {
                // no need for multiple bitmaps
                sOpsPaint.setAlpha(alpha);
            }
        }

        // One key is reused for every edge, so each branch sets the fields it relies on. faceId is
        // set to -1 for plain edges in case an earlier head edge set it.
        UnitAssets.EdgeKey key = new UnitAssets.EdgeKey();
		for (UEdge e : mUnit.getEdges()) {
			// A head edge on a unit with a face is looked up by face id alone, after reset clears
			// the edge fields.
			if ("head".equals(e.mEnd.mSemanticName) && mUnit.mFaceId != -1) {
				key.reset();
				key.faceId = mUnit.mFaceId;
			} else { // simple edge
				key.unitName = SceneHelper.removeNumber(mUnit.getName());
				key.start = e.mStart.getId();
				key.end = e.mEnd.getId();
				key.flipped = mUnit.isFlipped();
                key.faceId = -1;
			}
			
			UnitAssets.EdgeAsset drawable = mUnit.getScene().getDrawable(key, mUnit.mAssetsState);
			int ox = (int) (drawable == null ? 0 : drawable.x_offset * mUnit.mScale);
			int oy = (int) (drawable == null ? 0 : drawable.y_offset * mUnit.mScale);
			
			mImgMatrix.reset();
			
			float angle = e.getAngle();
			
			// Mirroring uses a negative y scale, so the sign of the y offset flips too. For
			// example, with scale 1, oy 10 and a start at y 100, the bitmap's top row lands at y
			// 90 and later rows go upward.
			if (mUnit.isFlipped() && drawable != null && !drawable.nativeFlipped) {
				mImgMatrix.setScale(mUnit.mScale, -mUnit.mScale);
				mImgMatrix.postTranslate(e.mStart.x + ox, e.mStart.y - oy);
			} else {
				mImgMatrix.setScale(mUnit.mScale, mUnit.mScale);
				mImgMatrix.postTranslate(e.mStart.x + ox, e.mStart.y + oy);
			}
			mImgMatrix.postRotate(angle, e.mStart.x, e.mStart.y);
			mImgMatrix.postConcat(scene);
			// setMatrix replaces the whole canvas matrix for this edge. The restore below returns
			// the canvas to the caller's matrix.
			canvas.setMatrix(mImgMatrix);
			
			if (drawable != null) {
				canvas.drawBitmap(drawable.bitmap, 0, 0, sOpsPaint);
			}

		}
        if (useAlphaLayer) {
        	// A single edge had its alpha applied on sOpsPaint, so the paint is set back to
        	// opaque; otherwise the layer is popped.
        	if (singleEdge) {
        		sOpsPaint.setAlpha(255);
        	} else {
        		canvas.restore();
        	}
        }
        canvas.restore();
        
        sOpsPaint.reset();

		// Markers are drawn after the restore, in the canvas's earlier coordinates, with radius 25
		// and alpha 170. Vacant master points take precedence over the base point marker.
		if (!rapid) {
	        if (mUnit.mExposeMPoints && mUnit.mMasterPoints != null) {
	            sOpsPaint.setStyle(Paint.Style.FILL);
	            sOpsPaint.setColor(Color.parseColor("#56e8a4"));
	            sOpsPaint.setAlpha(170);

	            for (UPoint p : mUnit.mMasterPoints) {
	                if (p.isVacant())
	                    canvas.drawCircle(p.x, p.y, 25, sOpsPaint);
	            } 
	        } else if (mUnit.mExposeSPoint) {
	            sOpsPaint.setStyle(Paint.Style.FILL);
	            sOpsPaint.setColor(Color.parseColor("#ff5000"));
	            sOpsPaint.setAlpha(170);
	            canvas.drawCircle(mUnit.getBasePoint().x, mUnit.getBasePoint().y, 25, sOpsPaint);
	        }
	        sOpsPaint.setAlpha(255);
		}
		
	}
}
