package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import ru.prinoto.stickman.utils.Constants;

/** Crops a picture into a background of the scene size (setCropSize). */
public class BgCropper2 extends AbstractCropper {

    private static final String TAG = "BgCropper2";

    private static final float MARGIN = 0.9f;

    private int mCropW = 1, mCropH = 1;
    private RectF mFrame = new RectF();
    private Paint mDimPaint;
    private Paint mFramePaint;

    public BgCropper2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void init() {
        super.init();
        mDimPaint = new Paint();
        mDimPaint.setColor(Constants.DIM_COLOR);
        mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2);
    }

    /** The size of the resulting picture; the frame on screen keeps its proportions. */
    public void setCropSize(int w, int h) {
        mCropW = Math.max(1, w);
        mCropH = Math.max(1, h);
        reset();
    }

    private void updateFrame() {
        float k = Math.min(getWidth() * MARGIN / mCropW, getHeight() * MARGIN / mCropH);
        float fw = mCropW * k / 2;
        float fh = mCropH * k / 2;
        mFrame.set(mCenterX - fw, mCenterY - fh, mCenterX + fw, mCenterY + fh);
    }

    @Override
    protected float fitScale() {
        updateFrame();
        if (mBitmap == null || mFrame.width() <= 0) {
            return 1f;
        }
        // the picture covers the frame
        return Math.max(mFrame.width() / mBitmap.getWidth(), mFrame.height() / mBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), mFrame.top, mDimPaint);
        canvas.drawRect(0, mFrame.bottom, getWidth(), getHeight(), mDimPaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mDimPaint);
        canvas.drawRect(mFrame.right, mFrame.top, getWidth(), mFrame.bottom, mDimPaint);
        canvas.drawRect(mFrame, mFramePaint);
    }

    @Override
    public Bitmap crop() {
        Bitmap result = Bitmap.createBitmap(mCropW, mCropH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        c.drawColor(Color.WHITE);
        if (mBitmap != null && mFrame.width() > 0) {
            float k = mCropW / mFrame.width();
            c.scale(k, k);
            c.translate(-mFrame.left, -mFrame.top);
            c.drawBitmap(mBitmap, mMatrix, mImagePaint);
        }
        return result;
    }
}
