/*
 * Base class for the animated tutorial pictures. getInstance maps a page name to one of the Page
 * subclasses and falls back to PageFaces for an unknown name. Each subclass decodes its bitmaps
 * with the shared options and draws them in onDraw, placed between a start and an end position by
 * mPos. The pager calls onPositionChanged to set mPos and redraw.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lansatro.commons.utils.EnvUtils;

public class MovingView extends ImageView {

	/**
	 * Scroll progress, used as the interpolation factor: 0 puts each bitmap at its start position
	 * and 1 at its end.
	 */
	protected float mPos = 0;
	
	BitmapFactory.Options mBmOptions = new BitmapFactory.Options();
	
	public MovingView(Context context) {
		super(context);
		// Phones decode bitmaps at half width and height (inSampleSize 2), and tablets at full
		// size. Subclass field initializers run after this constructor, so their decodes already
		// use this value.
		mBmOptions.inSampleSize = EnvUtils.isTablet() ? 1 : 2;
	}

	public MovingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBmOptions.inSampleSize = EnvUtils.isTablet() ? 1 : 2;
	}

	public static MovingView getInstance(FragmentActivity activity, String name) {
		if ("audio".equals(name)) {
			return new PageSound(activity);
		} else if ("faces".equals(name)){
			return new PageFaces(activity);
		} else if ("create_char".equals(name)) {
			return new PageChars(activity);
		} else if ("welcome".equals(name)) {
			return new PageWelcome(activity);
		} else if ("fluid".equals(name)) {
			return new PageFluid(activity);
		} else if ("share".equals(name)) {
			return new PageShare(activity);
		} else if ("start".equals(name)) {
			return new PageStart(activity);
		} else {
			return new PageFaces(activity);
		}
	}
	
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.GREEN);
	}
	
	/**
	 * Called from TutorialActivity's adapter with the page's scroll fraction; invalidate schedules
	 * onDraw with the new value.
	 */
	void onPositionChanged(float pos) {
		mPos = pos;
		invalidate();
	}
	
}
