/*
 * Provides a crop view that shows a face-shaped alpha mask over the image. setMaskId places the
 * mask around mCenterX/mCenterY and builds a path covering everything outside it. onDraw and crop
 * both read these fields, so setMaskId must run before either. crop re-runs onDraw offscreen with
 * the mask paint invisible, then cuts the result with the mask and lays the top bitmap over it.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import ru.prinoto.stickman.utils.Constants;

public class FaceCropper2 extends AbstractCropper {
	
	private Bitmap mMask;
	private Bitmap mTop;
	private float mMaskOffsetX;
	private float mMaskOffsetY;
	private Paint mMaskPaint;
	private Path mClipPath;
	
	public FaceCropper2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Returns cropped image
	 */
	@Override
	public Bitmap crop() {
		Bitmap result = Bitmap.createBitmap(mMask.getWidth(), mMask.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas mTemp = new Canvas(result);
		Matrix m = new Matrix();
		// Shifts drawing so the mask's top-left corner lands at the origin of the mask-sized
		// result.
		m.setTranslate(-mMaskOffsetX, -mMaskOffsetY);
		mTemp.setMatrix(m);		
		
		Paint paint = mMaskPaint;
		// mMaskPaint is shared with onDraw, so alpha 0 hides the outer darkening and the mask
		// there. A visible alpha is restored afterwards.
		paint.setAlpha(0);
		onDraw(mTemp);
		paint.setAlpha(0x80);
				
		int width = mMask.getWidth();
		int height = mMask.getHeight();

		Bitmap resultBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(resultBitmap);

		int sc = mCanvas.saveLayer(0, 0, width, height, null,
				Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
						| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
						| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
						| Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		paint = new Paint();

		mCanvas.drawBitmap(result, 0, 0, paint);

		// DST_OUT keeps rendered pixels only where the mask is transparent, scaled by one minus
		// the mask alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		mCanvas.drawBitmap(mMask, 0, 0, paint);

		paint.setXfermode(null);
		
		if (mTop != null) {
			mCanvas.drawBitmap(mTop, 0, 0, paint);
		}

		mCanvas.restoreToCount(sc);	
		
		return resultBitmap;
	}

	@Override
	protected void init() {
		if (isInEditMode()) 
			return;
		super.init();
		
		mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMaskPaint.setColor(Color.BLACK);
		mMaskPaint.setAlpha(0x96);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawn even in edit mode, before the early return.
		canvas.drawColor(Constants.DIM_COLOR);
		if (isInEditMode()) 
			return;
		
		super.onDraw(canvas);
		canvas.drawPath(mClipPath, mMaskPaint);
		
		canvas.drawBitmap(mMask, mMaskOffsetX, mMaskOffsetY, mMaskPaint);
		if (mTop != null) {
			canvas.drawBitmap(mTop, mMaskOffsetX, mMaskOffsetY, mImagePaint);
		}
	}
	
	/**
	 * Sets custom mask and top layer
	 */
	public void setMaskAndTop(Bitmap mask, Bitmap top) {
		mMask = mask;
		mTop = top;
		init();
	}
	
	/**
	 * Sets mask by resource id
	 */
	public void setMaskId(int id) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mMask = BitmapFactory.decodeResource(getResources(), id, opt);
		// Keeps only the alpha channel, so drawing with mMaskPaint tints the mask black at that
		// paint's alpha.
		mMask = mMask.extractAlpha();
		
		int maskW = mMask.getWidth();
		int maskH = mMask.getHeight();
		// A 200x300 mask with its center at (400,500) gives offset (300,400): centered
		// horizontally, with its top third above center.
		mMaskOffsetX = mCenterX - maskW/2;
		mMaskOffsetY = mCenterY - maskH/3;
		
		// create clipping path
		mClipPath = new Path();
		mClipPath.moveTo(mMaskOffsetX, mMaskOffsetY);
		mClipPath.lineTo(mMaskOffsetX + maskW, mMaskOffsetY);
		mClipPath.lineTo(mMaskOffsetX + maskW, mMaskOffsetY + maskH);
		mClipPath.lineTo(mMaskOffsetX, mMaskOffsetY + maskH);
		mClipPath.close();
		// The inverse fill covers everything outside the mask rectangle, darkening only the
		// surroundings.
		mClipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
	}
}
