/*
 * Stand-in (small working replacement) for com.viewpagerindicator.CirclePageIndicator (Jake Wharton's
 * ViewPagerIndicator), which is not served. One circle per page, the current page filled, with the
 * library's default look. It watches the pager's current page on each frame instead of taking the
 * pager's single r7 OnPageChangeListener from the app.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

public class CirclePageIndicator extends View {
    private static final String TAG = "CirclePageIndicator";

    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private int mDrawnPage = -1;

    private final ViewTreeObserver.OnPreDrawListener mPageWatcher = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (mViewPager != null && mViewPager.getCurrentItem() != mDrawnPage) {
                invalidate();
            }
            return true;
        }
    };

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(0xFFDDDDDD);
        mPaintStroke.setStrokeWidth(density);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(0xFFFFFFFF);
    }

    public void setViewPager(ViewPager view) {
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        requestLayout();
        invalidate();
    }

    private int count() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = count();
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(0, count - 1) * mRadius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = count();
        if (count == 0) {
            return;
        }
        mDrawnPage = mViewPager.getCurrentItem();
        float step = 3 * mRadius;
        float cy = getPaddingTop() + mRadius;
        float x0 = getPaddingLeft() + mRadius
                + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f - (count * step) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = x0 + i * step;
            if (i == mDrawnPage) {
                canvas.drawCircle(cx, cy, mRadius, mPaintFill);
            }
            canvas.drawCircle(cx, cy, mRadius - mPaintStroke.getStrokeWidth() / 2f, mPaintStroke);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(mPageWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(mPageWatcher);
        super.onDetachedFromWindow();
    }
}
