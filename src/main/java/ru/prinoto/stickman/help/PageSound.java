/*
 * Places a monster picture above its shadow, with the pair centred vertically and both pictures
 * centred in the left half. As mPos rises, the monster moves right by two thirds of the width and
 * up until it is fully above the top edge. The shadow moves right by half the width and down to
 * the bottom edge.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.lansatro.animation2.R;

class PageSound extends MovingView {

	Bitmap mMonster = BitmapFactory.decodeResource(getResources(), R.drawable.tut_sound_monster, mBmOptions);
	Bitmap mShadow = BitmapFactory.decodeResource(getResources(), R.drawable.tut_sound_shadow, mBmOptions);;

	public PageSound(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// The combined height centres the monster and shadow as one block.
		int sumh = mMonster.getHeight() + mShadow.getHeight();
		
			int targetLeft = (getWidth() / 2 - mMonster.getWidth()) / 2;
			int endX = targetLeft + getWidth() * 2 / 3;
			int targetTop = (getHeight() - sumh) / 2;
			// A negative top equal to the height puts the monster just out of view at mPos 1.
			int endY = -mMonster.getHeight();
			canvas.drawBitmap(mMonster, targetLeft + (endX - targetLeft) * mPos, targetTop + (endY - targetTop) * mPos, null);
			
			//shadow
			targetLeft = (getWidth() / 2 - mShadow.getWidth()) / 2;
			endX = targetLeft + getWidth() / 2;
			// The shadow starts 10 px below the bottom of the centred block. Example: view height
			// 1000 with sumh 400 gives 300+400+10 = 710, which moves to 1000 at mPos 1.
			targetTop = (getHeight() - sumh) / 2 + sumh + 10;
			canvas.drawBitmap(mShadow, targetLeft + (endX - targetLeft) * mPos, targetTop + (getHeight() - targetTop) * mPos, null);

	}	
}
