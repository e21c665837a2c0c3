/*
 * Draws three figures in a row on the robber's vertical centre: the robber centred in the left
 * half, the police touching its left side and the clown touching its right side. As mPos goes to
 * 1, the robber slides until its right edge meets the view's centre, and the police follows so
 * they stay touching.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.lansatro.animation2.R;

class PageWelcome extends MovingView {

	Bitmap mPolice = BitmapFactory.decodeResource(getResources(), R.drawable.tut_welcome_police, mBmOptions);
	Bitmap mRobber = BitmapFactory.decodeResource(getResources(), R.drawable.tut_welcome_rob, mBmOptions);
	Bitmap mClown = BitmapFactory.decodeResource(getResources(), R.drawable.tut_welcome_clown, mBmOptions);

	public PageWelcome(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The divisions are integer divisions done before conversion to float, so half pixels are
		// dropped.
		float startTop = (getHeight() - mRobber.getHeight()) / 2;
		
		float startLeftRobb = (getWidth() / 2 - mRobber.getWidth()) / 2;
		float startRight = startLeftRobb + mRobber.getWidth();
		float startLeftPolice = startLeftRobb - mPolice.getWidth();
		
		// Example: width 800 and robber width 100 give a robber start of 150 and an end of 300, so
		// at mPos 0.5 it is at 225.
		float endLeftRobb = getWidth() / 2 - mRobber.getWidth();
		// Used as the clown's left edge, so the clown ends one clown width right of the centre.
		float endRightClown = getWidth() / 2 + mClown.getWidth();
		float endLeftPolice = endLeftRobb - mPolice.getWidth();
		
		canvas.drawBitmap(mPolice, startLeftPolice + (endLeftPolice - startLeftPolice) * mPos, startTop, null);
		canvas.drawBitmap(mRobber, startLeftRobb + (endLeftRobb - startLeftRobb) * mPos, startTop, null);
		canvas.drawBitmap(mClown, startRight + (endRightClown - startRight) * mPos, startTop, null);
	}

}
