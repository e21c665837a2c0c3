/*
 * Moves a police face from the left of the quarter line towards the three-quarter line while it
 * sinks 100 px. A second face moves from the quarter line until its right edge meets the
 * three-quarter line, and it stays 50 px below the vertical centre throughout.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.lansatro.animation2.R;

class PageFaces extends MovingView {

	Bitmap mRoma = BitmapFactory.decodeResource(getResources(), R.drawable.tut_faces_roma, mBmOptions);
	Bitmap mPolice = BitmapFactory.decodeResource(getResources(), R.drawable.tut_faces_police, mBmOptions);

	public PageFaces(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int right = getWidth() / 4 * 3;
		
		int startTop = (getHeight() - mPolice.getHeight()) / 2;
		// Example: width 800 and police width 100 give a start of 200-100-50 = 50 and an end of
		// 600-50 = 550.
		int startLeft = getWidth() / 2 / 2 - mPolice.getWidth() - 50;
		int endLeft = right - mPolice.getWidth() / 2;
		// The vertical term reduces to startTop + 100 * mPos.
		canvas.drawBitmap(mPolice, startLeft + (endLeft - startLeft) * mPos, startTop + (startTop + 100 - startTop) * mPos, null);
		
		startTop = (getHeight() - mPolice.getHeight()) / 2;
		startLeft = getWidth() / 2 / 2;
		endLeft = right - mRoma.getWidth();
		canvas.drawBitmap(mRoma, startLeft + (endLeft - startLeft) * mPos, startTop + 50, null);
	}

}
