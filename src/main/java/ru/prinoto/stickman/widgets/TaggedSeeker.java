/*
 * SeekBar that draws the text of its tag in bold grey near its right edge, on top of the normal
 * bar.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.lansatro.commons.utils.ScrProps;

public class TaggedSeeker extends SeekBar {

	private Paint mPaint;

	public TaggedSeeker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setTextSize(14);
		mPaint.setAntiAlias(true);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isInEditMode()) {
			// Outside the layout editor a tag must be set. The text ends 30 scaled px from the
			// right edge, and its baseline sits 5 scaled px below the vertical centre; the text
			// size of 14 is in raw pixels.
			String text = getTag().toString();
			Rect r = new Rect();
			mPaint.getTextBounds(text, 0, text.length(), r);
			int x = getWidth() - r.right - ScrProps.scale(30);
			int y = getHeight()/2 + ScrProps.scale(5);
			mPaint.setColor(Color.parseColor("#cccccc"));
			canvas.drawText(text, x, y, mPaint);
		}

	}

}
