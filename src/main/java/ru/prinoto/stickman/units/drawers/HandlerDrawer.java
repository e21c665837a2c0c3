/*
 * Draws a handler unit as one bitmap centred on its first point, and draws its box and that point
 * when asked. It draws no skeleton and has nothing to update.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import ru.prinoto.stickman.units.AbstractHandler;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.utils.MatrixUtils;
import ru.prinoto.stickman.widgets.StickmanView;

public class HandlerDrawer extends AbstractDrawer {
	
	private AbstractHandler mHandlerUnit;
	protected Matrix mImgMatrix = new Matrix();
	
	public HandlerDrawer(AbstractHandler h) {
		mHandlerUnit = h;
	}



	@Override
	public void draw(Canvas canvas, ColorFilter colorFilter, Matrix scene,
			boolean rapid) {
		// Nothing is drawn while the handler is hidden or during rapid redraws.
		sOpsPaint.reset();
		if (!mHandlerUnit.mIsVisible || rapid) {
			return;
		}
		
		UPoint base = mHandlerUnit.getPoints().get(0);
		
		mImgMatrix.reset();
		// The scene's scale factor is stored in AbstractHandler.sSceneMatrixMult for other code
		// and divided out here. For example, with a factor of 2 a 64-pixel bitmap is scaled to 32
		// units and shifted back 16 on each axis from the base point, with both offsets taken from
		// the bitmap width.
		float scale = MatrixUtils.getMatrixMultiplier(scene);
		AbstractHandler.sSceneMatrixMult = scale;
		mImgMatrix.setScale(1.0f / scale, 1.0f / scale);
		
		Bitmap bmp = mHandlerUnit.getBitmap();
		
		float ox_n = base.x - (mHandlerUnit.getBitmap().getWidth()/scale) / 2;
		float oy_n = base.y - (mHandlerUnit.getBitmap().getWidth()/scale) / 2;
		mImgMatrix.postTranslate(ox_n, oy_n);
		
		canvas.drawBitmap(bmp, mImgMatrix, null);
	}



	@Override
	public void drawSkeleton(Canvas canvas, Paint p, boolean rapid, StickmanView view) {
	}

	@Override
	public void update() {
	}

	/**
	 * Unlike the base version, this draws the whole box as a rectangle plus a radius-10 circle at
	 * the first point, and it leaves the paint in stroke style.
	 */
	public void drawBoundingBox(Canvas canvas, Paint p) {
		p.setStyle(Paint.Style.STROKE);

		RectF bb = new RectF();
		UPoint[] bb_ = mHandlerUnit.getBoundingBox();
		bb.set(bb_[0].x, bb_[0].y, bb_[1].x, bb_[1].y);
		canvas.drawRect(bb, p);
		
		canvas.drawCircle(mHandlerUnit.getPoints().get(0).x, mHandlerUnit.getPoints().get(0).y, 10f, p);
	}


}
