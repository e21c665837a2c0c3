/*
 * An image view that draws a strip of frame bars, 50 pixels apart, and a label with the speed of
 * one highlighted frame. slice builds the grid from pivot points, reading each bar's speed off the
 * straight lines between neighbouring pivots. setGrid turns that grid into vertical bar lines.
 * hlIndex picks a frame and sets a horizontal offset that puts its bar at the view's center, and
 * onDraw applies that offset while drawing inside a band around the vertical middle.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import ru.prinoto.stickman.editor2.skeleton.MathUtils;

public class VariableSpeed extends ImageView {

    public GridPoint[] mGrid;
    public List<PointF> mSlices;
    /**
     * -1 means no frame is highlighted.
     */
    public int mHlFrameIndex = -1;

    /**
     * Horizontal shift applied in onDraw; hlIndex sets it.
     */
    public float X_OFFSET = 0;

    private Paint mPaint;
    /**
     * Endpoints for drawLines, four floats per grid point: x, top, x, bottom.
     */
    private float[] mVBars;

    private static final int BG_SHADE = Color.parseColor("#55111111");

    private static final String mStringFormat = StaticContextHolder.mCtx.getString(R.string.varspeed_text);

    public static class GridPoint {
        public int index;
        /**
         * transient keeps this out of serialization; slice computes it from the index.
         */
        public transient float barX;
        public float speed = 1.0f;
    }

    public VariableSpeed(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(3);
        mPaint.setTextSize(26);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }


    static GridPoint[] slice(VariableSpeedFragment.PivotPoint[] shape, int height) {
        final int WIDTH = 25 * 2;
        // One grid point per index up to the last pivot's index; with a last index of 3 there are
        // four points at x 0, 50, 100 and 150.
        GridPoint[] result = new GridPoint[shape[shape.length - 1].index + 1];

        for (int i = 0; i < result.length; i++) {
            result[i] = new GridPoint();
            result[i].index = i;
            result[i].barX = i * WIDTH;
        }

        List<float[]> pairs = new LinkedList<>();

        // Each pair of neighbouring pivots becomes a pixel segment from its bar x and speed y to
        // the next pivot's bar x and speed y.
        for (int i = 0; i < shape.length - 1; i++) {
            VariableSpeedFragment.PivotPoint p = shape[i];
            VariableSpeedFragment.PivotPoint pn = shape[i + 1];
            pairs.add(new float[]{result[p.index].barX, VariableSpeedFragment.speedToY(p.speedValue, height), result[pn.index].barX, VariableSpeedFragment.speedToY(pn.speedValue, height)});
        }

        List<PointF> slices = new LinkedList<>();
        int gridIndex = 0;
        for (float[] pair : pairs) {
            double a = MathUtils.getAngle(pair[0], pair[1], pair[2], pair[3]);
            // Points are sampled at bar centers (barX + 25) while they lie before the segment's
            // end, and gridIndex carries over between segments, so each point is set at most once.
            // Points whose center is at or past the last pivot's bar keep the default speed 1.0.
            while (result[gridIndex].barX + WIDTH/2 < pair[2]) {
                float x = result[gridIndex].barX + WIDTH/2;
                // y is extended from the segment start by (x - x0) * tan(a) and truncated to int
                // before it is converted back to a speed.
                int y0 = (int) (pair[1] + (int) ((x - pair[0]) * Math.tan(a)));
                int y = y0;
                slices.add(new PointF(x, y));
                result[gridIndex].speed = VariableSpeedFragment.yToSpeed(y0, height);
                gridIndex++;
            }
        }

        return result;
    }


    public int centerX() {
        return getWidth()/2;
    }

    public GridPoint[] getGrid() {
        return mGrid;
    }


    public float hlIndex(int index) {
        mHlFrameIndex = index;

        if (mGrid == null)
            return 0;

        // Bar width comes from the first two points, so at least two are needed. Example: width
        // 400, bar width 50 and index 3 give X_OFFSET = 200 - 150 = 50, which puts bar 3 at x 200,
        // the center. The return value is the change from the old offset.
        float barWidth = mGrid[1].barX - mGrid[0].barX;
        float oldX = X_OFFSET;
        X_OFFSET = getWidth()/2 - index * barWidth;
        float dx = X_OFFSET - oldX;
        return dx;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(X_OFFSET, 0);
        canvas.drawColor(BG_SHADE);
        int cut = ScrProps.scale(60);
        // Drawing is clipped to a band of 60 scaled pixels around the vertical middle, unbounded
        // in x because the canvas is translated.
        canvas.clipRect(-Integer.MAX_VALUE, getHeight()/2 - cut/2, Integer.MAX_VALUE, getHeight()/2 + cut/2);

        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(4);

        if (mVBars != null) {
            canvas.drawLines(mVBars, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);

        // The highlight fills from bar i's top to bar i+1's bottom (offsets 4i, 4i+1, 4i+6, 4i+7);
        // the bound check requires bar i+1 to exist, so the last bar gets no rectangle.
        if (mHlFrameIndex != -1 && mVBars != null && mHlFrameIndex * 4 + 7 < mVBars.length)
            canvas.drawRect(mVBars[mHlFrameIndex * 4], mVBars[mHlFrameIndex * 4 + 1], mVBars[mHlFrameIndex * 4 + 6], mVBars[mHlFrameIndex * 4 + 7], mPaint);

        String s = "";
        if (mGrid != null && mHlFrameIndex > -1 && mHlFrameIndex < mGrid.length) {
            GridPoint point = mGrid[mHlFrameIndex];
            // Frame numbers are passed one-based, and the percent is the inverse of the speed:
            // speed 2.0 shows 50 and speed 0.5 shows 200.
            s = String.format(Locale.getDefault(), mStringFormat,
                    mHlFrameIndex + 1, mHlFrameIndex + 2,
                    (int) (1.0f / point.speed * 100)) + "%";
        }
        float w = mPaint.measureText(s);

        // The canvas is restored before the label, so the label is neither shifted by X_OFFSET nor
        // clipped to the band.
        canvas.restore();

        // draw the speed label
        mPaint.setTextSize(40);
        mPaint.setAlpha(128);
        canvas.drawText(s, centerX() - w/2, 3 * getHeight()/4f + 100, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event is consumed.
        return true;
    }

    public void setGrid(GridPoint[] grid) {
        mGrid = grid;

        // Bars take the current view height, so calling this before layout gives lines of zero
        // length.
        mVBars = new float[mGrid.length * 4];
        for (int i = 0; i < mGrid.length; i++) {
            mVBars[i * 4] = mGrid[i].barX;
            mVBars[i * 4 + 1] = 0;
            mVBars[i * 4 + 2] = mGrid[i].barX;
            mVBars[i * 4 + 3] = getHeight();
        }

        invalidate();
    }
}
