package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A picture the user moves (one finger), scales and rotates (two fingers) under a crop frame.
 * Subclasses draw the frame and cut the result in crop(); they call init() from their constructors.
 */
public abstract class AbstractCropper extends View {

    private static final String TAG = "AbstractCropper";

    public interface OnTransformListener {
        void onScale(float scale);
        void onRotate(float angle);
    }

    protected Bitmap mBitmap;
    protected Paint mImagePaint;
    protected Matrix mMatrix = new Matrix();
    protected float mCenterX, mCenterY;

    /** scale relative to the fitted size, rotation in degrees, offset of the picture centre */
    protected float mScale = 1f;
    protected float mAngle = 0f;
    protected float mTransX, mTransY;
    /** the picture scale at which it fills the crop frame */
    protected float mFitScale = 1f;

    private OnTransformListener mListener;
    private float mLastX, mLastY;
    private float mStartDist, mStartAngle, mStartScale, mStartRotation;

    public AbstractCropper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void init() {
        mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mCenterX = getWidth() / 2f;
        mCenterY = getHeight() / 2f;
    }

    /** The picture under the frame, cut out. */
    public abstract Bitmap crop();

    /** The scale at which the picture fills the frame; 1 if there is no frame. */
    protected float fitScale() {
        return 1f;
    }

    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        reset();
    }

    public void setOnTransformListener(OnTransformListener listener) {
        mListener = listener;
    }

    /** Sets the scale relative to the fitted size. */
    public void scale(float scale) {
        mScale = scale;
        updateMatrix();
    }

    protected void reset() {
        mScale = 1f;
        mAngle = 0f;
        mTransX = 0;
        mTransY = 0;
        mFitScale = fitScale();
        updateMatrix();
    }

    protected void updateMatrix() {
        mMatrix.reset();
        if (mBitmap != null) {
            mMatrix.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
            mMatrix.postScale(mFitScale * mScale, mFitScale * mScale);
            mMatrix.postRotate(mAngle);
            mMatrix.postTranslate(mCenterX + mTransX, mCenterY + mTransY);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenterX = w / 2f;
        mCenterY = h / 2f;
        mFitScale = fitScale();
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, mMatrix, mImagePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastX = event.getX();
            mLastY = event.getY();
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            if (event.getPointerCount() == 2) {
                mStartDist = distance(event);
                mStartAngle = angle(event);
                mStartScale = mScale;
                mStartRotation = mAngle;
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // go on dragging with the finger that stays
            int stays = event.getActionIndex() == 0 ? 1 : 0;
            mLastX = event.getX(stays);
            mLastY = event.getY(stays);
            break;
        case MotionEvent.ACTION_MOVE:
            if (event.getPointerCount() >= 2) {
                if (mStartDist > 0) {
                    mScale = mStartScale * distance(event) / mStartDist;
                    mAngle = mStartRotation + angle(event) - mStartAngle;
                    if (mListener != null) {
                        mListener.onScale(mScale);
                        mListener.onRotate(mAngle);
                    }
                }
            } else {
                mTransX += event.getX() - mLastX;
                mTransY += event.getY() - mLastY;
                mLastX = event.getX();
                mLastY = event.getY();
            }
            updateMatrix();
            break;
        }
        return true;
    }

    private static float distance(MotionEvent e) {
        float dx = e.getX(1) - e.getX(0);
        float dy = e.getY(1) - e.getY(0);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static float angle(MotionEvent e) {
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }
}
