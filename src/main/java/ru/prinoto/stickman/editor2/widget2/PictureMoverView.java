/*
 * Draws one bitmap through mMatrix and turns touches into changes of a Movement: one finger moves
 * it, and two fingers rotate and pinch-scale it together. Every change goes through
 * updateMatrix(), which has mMove write itself into mMatrix, re-inverts it when asked, and calls
 * the subclass's commit(). The listener gets onStart on the first touch, per-step differences
 * during a gesture, final values when rotation or pinch ends, and the whole Movement when the last
 * finger lifts. mStopMoving is set when a pinch ends and blocks single-finger moves until
 * ACTION_UP.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;

/**
 * View, который рисует одну картинку принимает touch события и сообщает о
 * преобразованиях в слушатель
 */
public abstract class PictureMoverView extends ImageView {

    /**
     * A pinch past either limit is refused, but a step back toward the range is still accepted.
     */
    protected static final float MAX_SCALE = 2.2f;
    protected static final float MIN_SCALE = 0.2f;

    protected float mCenterX;
    protected float mCenterY;

    protected float mConstantXOffset;
    protected float mConstantYOffset;

    public float mDefaultMultiplier = 1f;

    public Matrix mMatrix = new Matrix();
    protected Matrix mInvertMatrix = new Matrix();

    /**
     * Turns on bitmap filtering for the canvas in onDraw() without clearing any paint flags.
     */
    protected PaintFlagsDrawFilter mPaintFilter = new PaintFlagsDrawFilter(0,
            Paint.FILTER_BITMAP_FLAG);
    protected Paint mImagePaint = new Paint();
    protected Bitmap mImage;

    /**
     * Последние касания
     */
    protected float mLastDownX = -1;
    protected float mLastDownY = -1;
    /**
     * Reused per event; converted to canvas coordinates before the angle is measured.
     */
    private float[] mTouchPoint1 = new float[]{0, 0};
    private float[] mTouchPoint2 = new float[]{0, 0};

    /**
     * When false, the pinch or rotation is still tracked, but that part of the transform is not
     * applied.
     */
    protected boolean mMultitouchScaling = true;
    protected boolean mMultitouchRotating = true;

    /**
     * The image's current transform, changed in place by every gesture and public to other code.
     */
    public Movement mMove = new Movement();

    // для обработки событий
    private OnTransformListener mOnTransformListener;
    /**
     * getContext() is usable here because field initialisers run after the super constructor.
     */
    private ExtScaleGestureDetector mScaleGestureDetector = new ExtScaleGestureDetector(getContext(),
            new SceneScaleGestureListener());

    private boolean mStopMoving;

    public interface OnTransformListener {
        void onFinish(Movement movement);
        void onStart();
        void onRotate(float newAngle);
        void onRotateDif(float angleDif);
        void onScaleDif(float scaleDif);
        void onScale(float scale);
        void onMoveDif(float[] dif);
    }

    public PictureMoverView(Context context){
        super(context);
    }

    public PictureMoverView(Context context, AttributeSet atr){
        super(context, atr);
    }

    /**
     * Runs after every matrix update, including each step of a gesture.
     */
    public abstract void commit();

    protected void init() {
        mCenterX = ScrProps.screenWidth / 2;
        mCenterY = ScrProps.screenHeight / 2;
    }

    /**
     * Преобразовать координаты view в координаты канваса
     */
    protected void inverseTransform(float[] point) {
        mInvertMatrix.mapPoints(point);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until mImage is set.
        if (mImage != null) {
            canvas.setDrawFilter(mPaintFilter);
            canvas.drawBitmap(mImage, mMatrix, mImagePaint);
        }
    }

    public void rotate(float newAngle) {
        // Absolute angle; unlike scale() and move(), no listener call is made.
        mMove.rotate = newAngle;
        updateMatrix(true);
        invalidate();
    }

    public float normalizeAngleDegrees(float degAngle) {
        // Wraps by a single 360: 190 gives −170 and −200 gives 160. Only inputs within ±540 end up
        // in [−180, 180].
        if (degAngle > 180) {
            degAngle -= 360;
        }
        else if ( degAngle < -180) {
            degAngle += 360;
        }
        return degAngle;
    }

    public void scale(float newScale) {
        if (mOnTransformListener != null) {
            // The ratio is taken before mMove.scale changes: going from 1.5 to 3 reports 2.
            mOnTransformListener.onScaleDif(newScale / mMove.scale);
        }
        mMove.scale = newScale;
        updateMatrix(true);
        invalidate();
    }

    public void move(float xOff, float yOff) {
        if (mOnTransformListener != null) {
            mOnTransformListener.onMoveDif(new float[]{xOff, yOff});
        }

        // Offsets are view pixels added to the stored translation.
        mMove.translate[0] += xOff;
        mMove.translate[1] += yOff;

        updateMatrix(true);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointers = event.getPointerCount();

        // Exactly two pointers go to multitouch. The next branch therefore handles a single
        // pointer, and three or more pointers are ignored but still consumed.
        if (pointers == 2) { // двумя пальцами скейлим или поворачиваем
            processMultitouch(event);
        }
        else if (pointers <= 2) { // не обрабатываем больше двух пальцев
            float[] touchCoord = new float[]{event.getX(),event.getY()};

            switch (event.getAction()) {
                case (MotionEvent.ACTION_DOWN):
                    mLastDownX = touchCoord[0];
                    mLastDownY = touchCoord[1];

                    if (mOnTransformListener != null) {
                        mOnTransformListener.onStart();
                    }
                    break;

                case (MotionEvent.ACTION_UP):
                    mStopMoving = false;
                    mLastDownX = -1;
                    mLastDownY = -1;

                    if (mOnTransformListener != null) {
                        mOnTransformListener.onFinish(mMove);
                    }
                    break;

                case (MotionEvent.ACTION_MOVE):
                    // After a pinch ends one finger often remains. Its moves are ignored so the
                    // image does not jump by the distance from the last single-finger position.
                    if (mStopMoving) {
                        return true;
                    }

                    // Delta from the previous event, not from the first touch, so move() adds
                    // increments.
                    float xOff = touchCoord[0] - mLastDownX;
                    float yOff = touchCoord[1] - mLastDownY;

                    move(xOff, yOff);

                    mLastDownX = touchCoord[0];
                    mLastDownY = touchCoord[1];

                    break;
            }

            invalidate();
        }

        return true;
    }

    private void processMultitouch(MotionEvent event) {
        try {
            mTouchPoint1[0] = event.getX(0);
            mTouchPoint1[1] = event.getY(0);
            mTouchPoint2[0] = event.getX(1);
            mTouchPoint2[1] = event.getY(1);

            // During rotate and pinch steps updateMatrix(false) leaves mInvertMatrix as it was at
            // the gesture's start. The angle is therefore measured in a frame the rotation being
            // applied does not skew.
            mInvertMatrix.mapPoints(mTouchPoint1);
            mInvertMatrix.mapPoints(mTouchPoint2);

            final int pointerDownMask = 5; // ACTION_POINTER_DOWN
            final int pointerUpMask = 6; // ACTION_POINTER_UP
            // Masking with 255 strips the pointer index from the action.
            boolean twoTouchStart = (event.getAction() & 255) == pointerDownMask;
            boolean twoTouchEnd = (event.getAction() & 255) == pointerUpMask;

            // следим за углом между двумя точками, чтобы поворачивать картинку (одновременно делаем скейл)
            if (twoTouchStart) {
                double angleRad = getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0],
                        mTouchPoint2[1]);
                float baseRotate = (float) Math.toDegrees(angleRad);
                mScaleGestureDetector.onStartRotate(baseRotate);
            }
            else if (!twoTouchEnd) {
                double angleRad = getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0],
                        mTouchPoint2[1]);
                mScaleGestureDetector.onRotate((float)Math.toDegrees(angleRad));
            }
            else {
                // Either finger lifting ends the rotation and reports its final angle.
                mScaleGestureDetector.onEndRotate();
            }

            // The scale detector sees the same event after the rotation step, so pinch and
            // rotation apply together.
            mScaleGestureDetector.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // sometimes error
        }
    }

    private class ExtScaleGestureDetector extends ScaleGestureDetector {

        /**
         * Last measured angle in degrees; rotation is applied as the change from it. A start at 30
         * followed by 45 adds 15.
         */
        float mCurrAngle = 0;

        public ExtScaleGestureDetector(Context context, OnScaleGestureListener listener) {
            super(context, listener);
        }

        void onRotate(float newAngle) {
            if (mMultitouchRotating) {
                // atan2 jumps at ±180: with rotate 0, mCurrAngle 175 and newAngle −175, the
                // difference is −350, and normalising gives a net rotate of 10. The listener still
                // receives −350.
                float angleDif = newAngle - mCurrAngle;

                if (mOnTransformListener != null) {
                    mOnTransformListener.onRotateDif(angleDif);
                }

                mMove.rotate += angleDif;
                mMove.rotate = normalizeAngleDegrees(mMove.rotate);

                mCurrAngle = newAngle;

                // false keeps the inverse from the gesture start (see processMultitouch).
                updateMatrix(false);
                invalidate();
            }
        }

        public void onEndRotate() {
            // Re-inverts the matrix now that rotation has stopped.
            updateMatrix(true);

            if (mOnTransformListener != null) {
                mOnTransformListener.onRotate(mMove.rotate);
            }
        }

        public void onStartRotate(float rotate) {
            mCurrAngle = rotate;
        }

    }

    protected class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        float[] mPinchCenter;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleDif;

            // The square root halves the pinch's effect in log terms: a factor of 1.21 scales by
            // 1.1.
            scaleDif = (float) Math.sqrt(detector.getScaleFactor());

            // In the range (MIN_SCALE, MAX_SCALE] any step is allowed. Outside it, only steps back
            // toward it pass: at 2.3 a factor of 0.95 is applied, but 1.05 is not.
            boolean allowScale = mMove.scale <= MAX_SCALE && mMove.scale> MIN_SCALE;
            boolean continueMinScale = mMove.scale <= MIN_SCALE && scaleDif > 1;
            boolean continueMaxScale = mMove.scale >= MAX_SCALE && scaleDif < 1;

            if ((allowScale || continueMinScale || continueMaxScale) && mMultitouchScaling) {
                if (mPinchCenter == null) {
                    mPinchCenter = new float[]{detector.getFocusX(), detector.getFocusY()};
                }

                if (mOnTransformListener != null) {
                    mOnTransformListener.onScaleDif(scaleDif);
                }

                mMove.scale *= scaleDif;

                updateMatrix(false);
                invalidate();
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mPinchCenter = new float[]{detector.getFocusX(), detector.getFocusY()};
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Blocks single-finger moves until the last finger lifts.
            mStopMoving = true;
            mPinchCenter = null;
            updateMatrix(true);

            if (mOnTransformListener != null) {
                mOnTransformListener.onScale(mMove.scale);
            }
        }

    }

    /**
     * наложить текущие преобразования на матрицу и пересчитать инвертную
     */
    public void updateMatrix(Movement move) {
        // Loads move into mMove through set(), then rebuilds the matrix and its inverse.
        mMove.set(move);
        updateMatrix(true);
    }

    public void updateMatrix(boolean matrixTransformFactor) {
        mMove.applyToMatrix(mMatrix);
        // Callers pass false during a gesture so inverse mapping stays fixed; every other path
        // passes true.
        if (matrixTransformFactor) {
            mMatrix.invert(mInvertMatrix);
        }
        commit();
    }

    public static double getAngle(float obj1_x, float obj1_y, float obj2_x, float obj2_y) {
        // Angle in radians from point 1 to point 2, in (−π, π]; (0,0) to (0,1) gives π/2.
        return Math.atan2(obj2_y - obj1_y, obj2_x - obj1_x);
    }

    public void setOnTransformListener(OnTransformListener listener) {
        mOnTransformListener = listener;
    }
}
