/*
 * Draws one stickmen picture centred in the view. It ignores mPos, so it stays still while the
 * pager scrolls. The fluid page's moving demo is a separate PreviewWidget added by
 * TutorialActivity.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.lansatro.animation2.R;

class PageFluid extends MovingView {

	Bitmap mStickmans = BitmapFactory.decodeResource(getResources(), R.drawable.tut_white_stickmans, mBmOptions);

	public PageFluid(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		int startTop = (getHeight() - mStickmans.getHeight()) / 2;
		int startLeft = (getWidth() - mStickmans.getWidth()) / 2;
		canvas.drawBitmap(mStickmans, startLeft, startTop, null);
	}

}
