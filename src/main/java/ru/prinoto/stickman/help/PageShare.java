/*
 * Draws a phone picture centred in the left half of the view. A hearts picture rises from near the
 * phone's top to two heart heights above the view as mPos goes from 0 to 1. The hearts are drawn
 * first, so the phone covers them.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.lansatro.animation2.R;

class PageShare extends MovingView {

	Bitmap mPhone = BitmapFactory.decodeResource(getResources(), R.drawable.tut_share_screen, mBmOptions);
	Bitmap mHearts = BitmapFactory.decodeResource(getResources(), R.drawable.tut_share_hearts, mBmOptions);

	public PageShare(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		int startTop = (getHeight() - mPhone.getHeight()) / 2;
		int startLeft = (getWidth() / 2 - mPhone.getWidth()) / 2;
		
		int heartsStartLeft = (getWidth() / 2 - mHearts.getWidth()) / 2;
		// Example: phone top 300 and hearts height 80 give a start of 340 and an end of -160. At
		// mPos 0.5 the hearts are drawn at 90.
		int hStartTop = (startTop + mHearts.getHeight() / 2);
		int hEndTop = -mHearts.getHeight() * 2;
		canvas.drawBitmap(mHearts, heartsStartLeft, hStartTop + (hEndTop - hStartTop) * mPos, null);
		
		canvas.drawBitmap(mPhone, startLeft, startTop, null);
	}

}
