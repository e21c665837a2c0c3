/*
 * Draws one picture centred vertically, with its left edge at a quarter of the spare width. It
 * ignores mPos, so it stays still while paging.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.lansatro.animation2.R;

class PageStart extends MovingView {

	Bitmap mOscar = BitmapFactory.decodeResource(getResources(), R.drawable.tut_start_oscar, mBmOptions);

	public PageStart(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		int startTop = (getHeight() - mOscar.getHeight()) / 2;
		int startLeft = (getWidth() - mOscar.getWidth()) / 4;
		canvas.drawBitmap(mOscar, startLeft, startTop, null);
	}

}
