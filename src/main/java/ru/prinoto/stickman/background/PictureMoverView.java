/*
 * Draws a bitmap through mMatrix, which is built from mMove, and lets the user drag it with one
 * finger and pinch-scale or twist-rotate it with two. onTouchEvent sends single-pointer events to
 * move, and two-pointer events to processMultitouch, which feeds finger angles to
 * ExtScaleGestureDetector and then passes the event on for pinch detection. Every change goes
 * through updateMatrix, which rebuilds mMatrix from mMove, optionally refreshes the inverse, and
 * calls the commit hook. After a pinch ends, mStopMoving blocks drag moves until the finger lifts,
 * so the remaining finger does not jump the picture.
 */
package ru.prinoto.stickman.background;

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

public class PictureMoverView extends ImageView {

	protected Bitmap mImage;
	
	/**
	 * In onScale, a scale inside (MIN_SCALE, MAX_SCALE] accepts any factor. At or beyond a limit,
	 * only factors pointing back into range apply, so a single step can overshoot a bound.
	 */
	protected static final float MIN_SCALE = 0.2f;
	protected static final float MAX_SCALE = 2.2f;
	
	protected float mCenterX;
	protected float mCenterY;
	//константы, на которые нужно дополнительно сдвигать изображение после трансформаций
	public float mConstantXOffset;
	public float mConstantYOffset;
	
	//множитель масштаба по умолчанию
	public float mDefaultMultiplier = 1;
	
	protected Matrix mMatrix = new Matrix();
	/**
	 * Maps screen points back to picture coordinates. It is refreshed only when updateMatrix gets
	 * true, so it lags behind mMatrix during continuous pinches and rotations.
	 */
	protected Matrix mInvertMatrix = new Matrix();
	protected PaintFlagsDrawFilter mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
	private ExtScaleGestureDetector mScaleGestureDetector;

	/**
	 * Изображение нельзя масштабировать.
	 * После установки флага:
	 * - изменение scale в интерфейсе происходить не будет
	 */
	public boolean mNoScaling = false;
	
	
	protected float mLastDownX = -1;
	protected float mLastDownY = -1;
	
	/**
	 * Set by onScaleEnd and cleared on ACTION_UP. While it is set, ACTION_MOVE does nothing.
	 */
	private boolean mStopMoving;
	
	Matrix mOpMatrix = new Matrix();
	private OnTransformListener mOnTransformListener;
	
	/**
	 * Reusable buffers for the two finger positions, converted to picture coordinates before
	 * angles are computed.
	 */
	private float[] mTouchPoint1 = new float[] {0, 0};
	private float[] mTouchPoint2 = new float[] {0, 0};
	
	protected boolean mMultitouchScaling = true;
	protected boolean mMultitouchRotating = true;
	
	public PictureMove mMove = new PictureMove();

	
	public PictureMoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleGestureDetector = new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());
	}

	public PictureMoverView(Context context) {
		super(context);
		mScaleGestureDetector = new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());
	}
	
	
	/**
	 * Returns radians in the range -π to π; callers convert to degrees.
	 */
	public static double getAngle(float x1, float y1, float x2, float y2) {
		return Math.atan2(y2 - y1, x2 - x1);
	}
	
	/**
	 * POINTER_DOWN records the starting angle, POINTER_UP snaps the rotation to the grid, and any
	 * other action rotates by the angle change. The pointer index lookups can throw
	 * IllegalArgumentException, which is ignored, so that event is dropped.
	 */
	private void processMultitouch(MotionEvent event) {
		try {
			mTouchPoint1[0] = event.getX(0);
			mTouchPoint1[1] = event.getY(0);
			mTouchPoint2[0] = event.getX(1);
			mTouchPoint2[1] = event.getY(1);
			
			mInvertMatrix.mapPoints(mTouchPoint1);
			mInvertMatrix.mapPoints(mTouchPoint2);
			
			boolean firstFinger = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
			boolean secondFinger = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN;
			if (secondFinger) {
				double angle = getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0], mTouchPoint2[1]);
				mScaleGestureDetector.onStartRotate((float) Math.toDegrees(angle));
			} else if (!firstFinger) {
				double angle = getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0], mTouchPoint2[1]);
				mScaleGestureDetector.onRotate((float) Math.toDegrees(angle));
			} else {
				mScaleGestureDetector.onEndRotate();
			}
			
			mScaleGestureDetector.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
			
		}
	}
	
	//hook for subclasses, called after the matrix has been updated
	public void commit() {};
	

	protected void init() {
		mCenterX = ScrProps.screenWidth / 2;
		mCenterY = ScrProps.screenHeight / 2;
	}
	
	
	protected void inverseTransform(float[] arr) {
		mInvertMatrix.mapPoints(arr);
	}

	
	public void move(float dx, float dy) {
		// Because translation is applied last in the matrix, these deltas are plain screen pixels
		// whatever the scale or rotation.
		mMove.translate[0] += dx;
		mMove.translate[1] += dy;
		updateMatrix(true);
		invalidate();
	}


	/**
	 * Wraps only once, which keeps results in [-180, 180] for inputs within (-540, 540). For
	 * example, 190 becomes -170.
	 */
	public float normalizeAngleDegrees(float rot) {
		if (rot > 180) {
			rot -= 360;
		} else if (rot < -180) {
			rot += 360;
		}
		return rot;
	} 

	@Override
	protected void onDraw(Canvas canvas) {
		if (mImage != null) {
			canvas.setDrawFilter(mPaintFilter);
			canvas.drawBitmap(mImage, mMatrix, null);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Three or more pointers are ignored entirely. The else branch handles a single pointer,
		// read through getX and getY, which use pointer index 0.
		if (event.getPointerCount() == 2) {
            processMultitouch(event);
        } else if (event.getPointerCount() <= 2) {
        	 float x, y;
        	 float[] touchPoint;
        	 x = event.getX();
        	 y = event.getY();
        	 touchPoint = new float[] {x, y};
        	 // getAction is not masked here, so pointer-up and pointer-down actions match no case.
        	 switch (event.getAction()) {
        		case MotionEvent.ACTION_DOWN:
        			mLastDownX = touchPoint[0];
        			mLastDownY = touchPoint[1];
        			
        			if (mOnTransformListener != null) {
	        			mOnTransformListener.onStart();
	        		}
         			break;
        		case MotionEvent.ACTION_MOVE:
        			if (!mStopMoving) {
        				move(touchPoint[0] - mLastDownX, touchPoint[1] - mLastDownY);
        				
        				if (mOnTransformListener != null) {
        					mOnTransformListener.onProgress(mMove);
        				}
        				
        				// The anchor is reset after each move, so every ACTION_MOVE applies only
        				// the distance since the previous event.
        				mLastDownX = touchPoint[0];
        				mLastDownY = touchPoint[1];
        			} else {
        				return true;
        			}
        			break;
        		case MotionEvent.ACTION_UP:
        			mStopMoving = false;
        			
        			// -1 marks that no drag is in progress.
        			mLastDownX = -1;
        			mLastDownY = -1;
        			
        			if (mOnTransformListener != null) {
	        			mOnTransformListener.onFinish(mMove);
	        		}
        			break;
        	 }
        	 invalidate();
        }
		return true;
	}
	
 
	public void reset() {
		// Resets to the identity move (scale 1, no rotation or translation) and rebuilds both
		// matrices.
		updateMatrix(new PictureMove());
	}
	
	
	public void rotate(float rotate) {
		mMove.rotate = rotate;
		updateMatrix(true);
		invalidate();
	}
	
	
	public void scale(float scale) {
		mMove.scale = scale;
		updateMatrix(true);
		invalidate();
	}
	
	
	public void setOnTransformListener(OnTransformListener onTransformListener) {
		mOnTransformListener = onTransformListener;
	}

	public void updateMatrix(PictureMove move) {
		mMove.set(move);
		updateMatrix(true);
	}
	
	
	/**
	 * Passing false skips inverting the matrix during high-rate gesture updates. Touch points
	 * mapped in processMultitouch then use the inverse from the last call that passed true.
	 */
	public void updateMatrix(boolean required) {
		mMove.setMoveToMatrix(mMatrix);
		if (required) {
			mMatrix.invert(mInvertMatrix);
		}
		commit();
	}
	
	
	protected class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

		/**
		 * Set in onScaleBegin and cleared in onScaleEnd. The null check in onScale covers scale
		 * events that arrive without a begin.
		 */
		float[] mPinchCenter;
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mNoScaling) return true;
			
			// The square root damps pinching. For example, a detector factor of 1.21 scales the
			// picture by 1.1.
			float sx = (float) Math.sqrt(detector.getScaleFactor());
	        

			boolean scaleIsLegal = mMove.scale <= MAX_SCALE && mMove.scale > MIN_SCALE;
			// For example, at scale 2.3, a factor of 1.1 is rejected while 0.9 is applied, giving
			// 2.07.
			boolean scaleIsSmall = mMove.scale <= MIN_SCALE && sx > 1;
			boolean scaleIsLarge = mMove.scale >= MAX_SCALE && sx < 1;

        	if ((scaleIsLegal || scaleIsSmall || scaleIsLarge) &&
        		mMultitouchScaling) {
	        	if (mPinchCenter == null) {
					mPinchCenter = new float[] { 
							detector.getFocusX(), 
							detector.getFocusY() 
					};
	        	}
        		
				float[] xy = {mPinchCenter[0], mPinchCenter[1]};
				Matrix mtx = new Matrix();
				mOpMatrix.invert(mtx);
				mtx.mapPoints(xy);
				
				mMove.scale *= sx;
				updateMatrix(false);
				invalidate();
				
				if (mOnTransformListener != null) {
					mOnTransformListener.onProgress(mMove);
				}
        	}

	        return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mPinchCenter = new float[] { 
					detector.getFocusX(), 
					detector.getFocusY() 
			};
			
	        return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Blocks the finger that stays down after a pinch from dragging the picture until
			// ACTION_UP.
			mStopMoving = true;
			mPinchCenter = null;
			updateMatrix(true);
			
			if (mOnTransformListener != null) {
				mOnTransformListener.onScale(mMove.scale);
			}
		}
	}
	
	private class ExtScaleGestureDetector extends ScaleGestureDetector {
		float mCurrAngle = 0;

		/**
		 * Step in degrees that serves both as the snapping grid in onEndRotate and as the dead
		 * zone in onRotate.
		 */
		float GRID_STEP = 6;

		public ExtScaleGestureDetector(Context context,
				OnScaleGestureListener listener) {
			super(context, listener);
		}
		
		public void onEndRotate() {
			// Rounds to the nearest multiple of GRID_STEP for positive angles. For example, 14 has
			// remainder 2, giving delta -2 and a result of 12; 17 has remainder 5, giving delta 1
			// and a result of 18.
			float delta = mMove.rotate % GRID_STEP < GRID_STEP / 2 ? 
					- mMove.rotate % GRID_STEP : GRID_STEP - mMove.rotate % GRID_STEP; 
					
			mMove.rotate += delta;
			updateMatrix(true);
			
			if (mOnTransformListener != null) {
				mOnTransformListener.onRotate(mMove.rotate);
			}
		}

		void onRotate(float angle) {
			if (mMultitouchRotating) {
				// mCurrAngle is not updated for small changes, so slow twists build up until they
				// reach 6 degrees from the last applied angle, and then the whole difference is
				// applied at once.
				if (Math.abs(angle - mCurrAngle) < GRID_STEP) {
					return;
				}
				mMove.rotate += angle - mCurrAngle;
				// Normalizing absorbs the 360-degree jump that atan2 produces when the finger line
				// crosses ±180.
				mMove.rotate = normalizeAngleDegrees(mMove.rotate);
				
				mCurrAngle = angle;
				updateMatrix(false);
				invalidate();
				
				if (mOnTransformListener != null) {
					mOnTransformListener.onProgress(mMove);
				}
			}
		}

		public void onStartRotate(float angle) {
			// Stores the reference angle so the first onRotate measures its change from where the
			// second finger landed.
			mCurrAngle = angle;
		}
	}
	
	public interface OnTransformListener {
		abstract void onRotate(float angle);
		abstract void onTranslate(float[] pt);
		abstract void onStart();
		abstract void onProgress(PictureMove move);
		abstract void onFinish(PictureMove move);
		abstract void onScale(float scale);
	}
	
}
