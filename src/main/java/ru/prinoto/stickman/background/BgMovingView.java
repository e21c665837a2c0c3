/*
 * Draws the current frame's background of mScene, scaled by mDefaultMultiplier and shifted by the
 * constant offsets, with mMove passed to the drawer; it draws nothing until mScene is set.
 */
package ru.prinoto.stickman.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Scene;

public class BgMovingView  extends PictureMoverView {
	
	public BgMovingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.WHITE);
	}
	
	public Scene mScene;

	/**
	 * Empty override, so committing a move does nothing here.
	 */
	@Override
	public void commit() {
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    if (mScene != null) {
            canvas.drawColor(Color.WHITE);

            mOpMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);
            mOpMatrix.postTranslate(mConstantXOffset, mConstantYOffset);

            canvas.setMatrix(mOpMatrix);
            BackgroundData.BgDrawer.draw(mScene.currentFrame().getBg(), canvas, mMove, mScene, null, null);

        }

	}

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The bitmap is only stored; onDraw paints from mScene and does not read mImage.
        mImage = bm;
        invalidate();
    }
}
