/*
 * Slides a dinosaur picture right by half the view width. At the same time a parts-frame picture
 * moves from just left of the dinosaur's starting centre to the left edge. Both pictures are
 * centred vertically.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.lansatro.animation2.R;

class PageChars extends MovingView {

	Bitmap mDinoFrame = BitmapFactory.decodeResource(getResources(), R.drawable.tut_frames_parts, mBmOptions);
	Bitmap mDino = BitmapFactory.decodeResource(getResources(), R.drawable.tut_chars_dino, mBmOptions);

	public PageChars(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		int startTop = (getHeight() - mDino.getHeight()) / 2;
		// Example: width 800 and dino width 200 give startLeft 200 and endLeft 600, so at mPos 0.5
		// the dino is drawn at x 400.
		int startLeft = getWidth() / 2 - mDino.getWidth();
		int endLeft = startLeft + getWidth() / 2;
		canvas.drawBitmap(mDino, startLeft + (endLeft - startLeft) * mPos, startTop, null);
		
		startTop = (getHeight() - mDinoFrame.getHeight()) / 2;
		// This uses the dino's start, not the frame's. With startLeft 200 and a frame width of 150
		// the frame starts at 100+200-150 = 150 and moves to 0.
		startLeft = mDino.getWidth() / 2 + startLeft - mDinoFrame.getWidth();
		endLeft = 0;
		canvas.drawBitmap(mDinoFrame, startLeft + (endLeft - startLeft) * mPos, startTop, null);
	}

}
