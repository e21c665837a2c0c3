/*
 * Draws a speech bubble. For each edge it stretches a nine-patch background to the bubble's width
 * and height and draws the bubble's text layout on top. Both are placed at the edge start, scaled,
 * rotated by the edge angle and mapped through the scene matrix. Nine-patch drawables built from
 * asset bitmaps are kept in a static map keyed by edge and assets state, so all bubbles share
 * them. A bubble that is below full opacity and not moving is drawn into a single translucent
 * layer.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;

import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.ScrProps;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.UnitAssets;

public class SpeechBubbleDrawer extends AbstractDrawer{

	private SpeechBubble mSpeechBubble;
	private Matrix mTextMatrix = new Matrix();
	
	private Paint mAlphaPaint = new Paint();
	
	public SpeechBubbleDrawer(SpeechBubble speechBubble) {
		mSpeechBubble = speechBubble;
		// The base class helpers read mUnit, so it is pointed at the same bubble.
		mUnit = mSpeechBubble;
	}
	
	/**
	 * An edge key extended with the assets state, so the same edge asset in different states maps
	 * to separate cached drawables.
	 */
	private class ExtEdgeKey extends UnitAssets.EdgeKey {
		
		int state;
		
		ExtEdgeKey(UnitAssets.EdgeKey k) {
			super(k);
		}

		@Override
		public boolean equals(Object k) {
			
			boolean res = false;
			// Only exact ExtEdgeKey instances can be equal. Anything else, including null, gives
			// false.
			if (k == null || k.getClass() != ExtEdgeKey.class) {
				
			} else {
				ExtEdgeKey localKey = (ExtEdgeKey) k;
				res = super.equals(localKey) && localKey.state == this.state;
			}
			return res;
		}

		@Override
		public int hashCode() {
			return super.hashCode() + state * 9178193;
		}
	
	}	
	
	// cash for bitmap asset -> 9patch conversion
	private static Map<ExtEdgeKey, NinePatchDrawable> sLocalDrawableCash = new HashMap<ExtEdgeKey, NinePatchDrawable>();

	/**
	 * Wraps a bitmap in a nine-patch drawable built from the chunk stored in the bitmap.
	 */
	public static NinePatchDrawable create9Patch(Bitmap bmp) {
		byte[] chunk = bmp.getNinePatchChunk();
		NinePatch patch = new NinePatch(bmp, chunk, null);
		return new NinePatchDrawable(StickmanApp.sInstance.getResources(), patch);
	}
	
	private void drawText(Canvas canvas, ColorFilter colorFilter) {
		if (mSpeechBubble.mTextLayout == null) {
			return;
		}
		
		// The filter is set on the layout's own paint only for this draw and cleared afterwards,
		// because that paint persists between draws.
		mSpeechBubble.mTextLayout.getPaint().setColorFilter(colorFilter);
		mSpeechBubble.mTextLayout.draw(canvas);
		mSpeechBubble.mTextLayout.getPaint().setColorFilter(null);
		
	}
	
	@Override
	public ColorFilter addComplimentaryColorFilter() {
		// While the scene has an unlocked unit name, a bubble whose root master has a different
		// name is paled; with no unlocked name nothing is filtered. For example, with unlocked
		// name "a", a bubble under root "a" gets null and one under root "b" gets the pale filter.
		boolean lock = !TextUtils.isEmpty(mUnit.getScene().getUnlockedUnitName());
		boolean acstive = lock && mUnit.getRootMaster().getName().equals(mUnit.getScene().getUnlockedUnitName());
		
		return lock && !acstive ? GraphicUtils.sPaleFilter : null;
	}

	public void draw(Canvas canvas, ColorFilter colorFilter, Matrix scene, boolean rapid) {
		// The bubble is rebuilt before drawing. drawText still skips the text if the layout is
		// null.
		if (mSpeechBubble.mTextLayout == null) {
			// invalidated
			mSpeechBubble.update();
		}
		
		sOpsPaint.reset();
		sOpsPaint.setColorFilter(colorFilter);
		
		canvas.save();
		boolean useAlphaLayer = 
                (!mUnit.mIsMoving && mUnit.getAlpha() < 1f);
		
		// A layer over the bounding box lets the background and text be composited once at the
		// unit's alpha (alpha 0.5 gives 128), instead of each piece fading separately.
		if (useAlphaLayer) {
		    mAlphaPaint.setAlpha( (int) (256 * mUnit.getAlpha()) );
		    UPoint bb[] = mUnit.getBoundingBox();
		    canvas.saveLayer(bb[0].x, bb[0].y, bb[1].x, bb[1].y, mAlphaPaint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
		}

		for (UEdge e : mSpeechBubble.getEdges()) {
			UnitAssets.EdgeKey key = new UnitAssets.EdgeKey();
			key.start = e.mStart.getId();
			key.end = e.mEnd.getId();
			key.unitName = SceneHelper.removeNumber(mSpeechBubble.getName());
			key.flipped = mUnit.isFlipped();
			
			UnitAssets.EdgeAsset drawable = mSpeechBubble.getScene().getDrawable(key, mSpeechBubble.mAssetsState);
			
			int ox = (int) (drawable == null ? 0 : drawable.x_offset * mSpeechBubble.mScale);
			int oy = (int) (drawable == null ? 0 : drawable.y_offset * mSpeechBubble.mScale);
			
			mImgMatrix.reset();
			
			float angle = e.getAngle();

			// The text matrix copies the scaled and translated placement before rotation, so it
			// can add its own offset and then receive the same rotation and scene mapping.
			mImgMatrix.setScale(mSpeechBubble.mScale, mSpeechBubble.mScale);
			mImgMatrix.postTranslate(e.mStart.x+ox, e.mStart.y+oy);
			mTextMatrix.set(mImgMatrix);
			mImgMatrix.postRotate(angle, e.mStart.x, e.mStart.y);
			mImgMatrix.postConcat(scene);
			// setMatrix replaces the whole canvas matrix, which is why the scene matrix is
			// concatenated here by hand. The save above brings back the previous matrix at the
			// end.
			canvas.setMatrix(mImgMatrix);
			
			if (drawable != null) {
				ExtEdgeKey k = new ExtEdgeKey(key);
				k.state = mUnit.mAssetsState;
				NinePatchDrawable d = sLocalDrawableCash.get(k);
				// The first bubble that needs a given edge and state builds the drawable. Later
				// draws reuse it and set bounds and the filter on the shared instance each time.
				if (d == null) {
					d = create9Patch(drawable.bitmap);
					sLocalDrawableCash.put(k, d);
				}
				d.setBounds(new Rect(0, 0, mSpeechBubble.mWidth, mSpeechBubble.mHeight));
				d.setColorFilter(colorFilter);
				d.draw(canvas);
			}
			
			// draw text

			mTextMatrix.postTranslate(15, ScrProps.scale(7));
			// The text's shift of 15 by ScrProps.scale(7) is added after the scale, so mScale does
			// not multiply it. The text is then rotated about the edge start like the background.
			mTextMatrix.postRotate(angle, e.mStart.x, e.mStart.y);
			mTextMatrix.postConcat(scene);
			canvas.setMatrix(mTextMatrix);
			drawText(canvas, colorFilter);
		}
		// The alpha layer is popped first and the outer save second, the reverse of the order they
		// were pushed.
		if (useAlphaLayer) {
        	canvas.restore();
        }
		canvas.restore();
	}
	
	@Override
	public void update() {
	}

    @Override
    public void drawOverlay(Canvas canvas, Paint p) {}
}
