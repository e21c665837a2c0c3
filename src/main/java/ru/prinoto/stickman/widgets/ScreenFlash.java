/*
 * Draws one animated circle at (mX, mY) as a short touch flash. ObjectAnimators drive radius and
 * alpha through the public setters of State, and onDraw paints the circle from those values. There
 * are three animator sets: blue shrinks while fading in, red grows while fading out, and orange
 * shrinks from three times the start size as a filled disc at full opacity. In each set the radius
 * animator also carries the listeners that redraw every frame and show the view only while it
 * runs. start sets the centre and paint, then launches one set.
 */
package ru.prinoto.stickman.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;

public class ScreenFlash extends ImageView {

    /**
     * Circle centre in this view's coordinates, set by start before each animation.
     */
    public int mX, mY;

    private Paint mPaint = new Paint();
    private Path mPath = new Path();

    /**
     * Both sizes pass through ScrProps.scale and are computed once when the class loads.
     */
    private static final int START_SIZE = ScrProps.scale(40);
    private static final int STROKE_SIZE = ScrProps.scale(5);

    /**
     * The target object for the animators. ObjectAnimator finds setRadius and setAlpha by
     * reflection from the property names "radius" and "alpha", so renaming those setters stops the
     * animation without a compile error.
     */
    private State mState = new State();

    private ObjectAnimator mAnimatorRadiusBlue;
    private ObjectAnimator mAnimatorRadiusRed;
    private ObjectAnimator mAnimatorRadiusOrange;
    
    private ObjectAnimator mAnimatorAlphaAppear;
    private ObjectAnimator mAnimatorAlphaDisappear;

    private AnimatorSet mBlueAnimator;
    private AnimatorSet mRedAnimator;
    private AnimatorSet mOrangeAnimator;

    
    /**
     * Only the radius animators carry this listener. Alpha changes are drawn on the same frames
     * because each set runs alpha and radius together.
     */
    private ValueAnimator.AnimatorUpdateListener mOnUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            invalidate();
        }
    };
    
    private Animator.AnimatorListener mOnStartEndListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            // The view is VISIBLE only while a radius animation runs and is GONE otherwise.
            ScreenFlash.this.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            ScreenFlash.this.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    public ScreenFlash(Context context) {
        super(context);
        init();
    }

    public ScreenFlash(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        // Animation composition:
        // 1) circle inner line radius decreases to 5 with accelerating
        // 2) same time fade-in effect (0-1)

        mAnimatorRadiusBlue = ObjectAnimator.ofFloat(mState, "radius", START_SIZE, 5).setDuration(600);
        // AccelerateInterpolator(2f) follows t to the fourth power, so at 300 ms only 1/16 of the
        // radius change has happened, and most of it comes near the end.
        mAnimatorRadiusBlue.setInterpolator(new AccelerateInterpolator(2f));

        mAnimatorAlphaAppear = ObjectAnimator.ofFloat(mState, "alpha", 0, 1).setDuration(600);
        mAnimatorAlphaAppear.setInterpolator(new AccelerateInterpolator(2f));

        mBlueAnimator = new AnimatorSet();
        mBlueAnimator.playTogether(mAnimatorRadiusBlue, mAnimatorAlphaAppear);

        mAnimatorRadiusBlue.addListener(mOnStartEndListener);
        mAnimatorRadiusBlue.addUpdateListener(mOnUpdateListener);

        // 3) circle inner line radius increases from 5 to START_SIZE
        // 4) same time fade-out effect (1-0)

        mAnimatorRadiusRed = ObjectAnimator.ofFloat(mState, "radius", 5, START_SIZE).setDuration(600);
        mAnimatorRadiusRed.setInterpolator(new AccelerateInterpolator(2f));

        mAnimatorAlphaDisappear = ObjectAnimator.ofFloat(mState, "alpha", 1, 0).setDuration(600);
        mAnimatorAlphaDisappear.setInterpolator(new AccelerateInterpolator(2f));

        mRedAnimator = new AnimatorSet();
        mRedAnimator.playTogether(mAnimatorRadiusRed, mAnimatorAlphaDisappear);

        mAnimatorRadiusRed.addListener(mOnStartEndListener);
        mAnimatorRadiusRed.addUpdateListener(mOnUpdateListener);

        // Orange animator


        mAnimatorRadiusOrange = ObjectAnimator.ofFloat(mState, "radius", START_SIZE*3, 5).setDuration(600);
        mAnimatorRadiusOrange.setInterpolator(new AccelerateInterpolator(2f));

        // This reassigns the field to the orange set's alpha animator; the red set still holds the
        // animator it was given above. Alpha stays at 1 for 1000 ms, but visibility follows the
        // 600 ms radius animator, so the view becomes GONE at 600 ms.
        mAnimatorAlphaDisappear = ObjectAnimator.ofFloat(mState, "alpha", 1, 1).setDuration(1000);
        mAnimatorAlphaDisappear.setInterpolator(new AccelerateInterpolator(2f));

        mOrangeAnimator = new AnimatorSet();
        mOrangeAnimator.playTogether(mAnimatorRadiusOrange, mAnimatorAlphaDisappear);

        mAnimatorRadiusOrange.addListener(mOnStartEndListener);
        mAnimatorRadiusOrange.addUpdateListener(mOnUpdateListener);

        // Keeps the overlay from taking focus or claiming clicks.
        setFocusable(false);
        setClickable(false);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        mPath.reset();
        // setColor in start resets alpha to opaque, so alpha has to be reapplied here after it on
        // every draw. A state alpha of 0.5 becomes 127.
        mPaint.setAlpha((int) (255 * mState.mAlpha));
        // The path is rebuilt on every draw from the current animated radius.
        mPath.addCircle(mX, mY, mState.mRadius, Path.Direction.CCW);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Stores the centre first so the first redraw already uses it. RED and BLUE draw a stroked
     * ring; ORANGE fills the circle, so its stroke width has no visible effect.
     */
    public void start(int x, int y, TYPE type) {
        mX = x;
        mY = y;

        switch (type) {
            case RED:
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(STROKE_SIZE);
                mPaint.setColor(Color.parseColor("#ff4f47"));
                mRedAnimator.start();
                break;

            case BLUE:
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(STROKE_SIZE);
                mPaint.setColor(Color.parseColor("#91cbff"));
                mBlueAnimator.start();
                break;

            case ORANGE:
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setStrokeWidth(STROKE_SIZE);
                mPaint.setColor(Color.parseColor("#0079ff"));
                mOrangeAnimator.start();
                break;

        }
    }

    public enum TYPE {
        BLUE,
        RED,
        ORANGE
    }

    /**
     * Public, with public setters, so the animators can reach them by reflection. It starts with
     * radius 0 and alpha 1.
     */
    public class State {
        float mRadius = 0;
        float mAlpha = 1;

        public void setAlpha(float alpha) {
            mAlpha = alpha;
        }

        public void setRadius(float radius) {
            mRadius = radius;
        }
    }
}
