/*
 * Keeps a rectangle outline, itself a Path, around a Shape's path, with a scale handle and a
 * rotate handle, and turns handle drags into scale and rotate calls on that shape. update rebuilds
 * all cached state from the shape's current path: the rectangle grown by the stroke width, its
 * center, the outline and both handle positions. The hit tests and draw only read that state, so
 * update must run after the shape changes and before they are used. handleRescaling and
 * handleRotating change the shape and then call update themselves.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import ru.prinoto.stickman.editor2.tools.points.DraggablePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.utils.Constants;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class BoundingBox extends Path  {

    /**
     * Handle offsets in canvas units. The scale handle sits this far right of and above the
     * top-right corner, and the rotate handle this far right of the right edge at mid height.
     */
    public static final int SCALE_HANDLER_DIST = 30;
    public static final int ROTATE_HANDLER_DIST = 90;
    public static final int PADDING = 20;
    public static final int HANDLER_RAD = (int)(35);
    private static int SCALE_COLOR = Color.parseColor("#2f74ff");
    private static int ROT_COLOR = Color.parseColor("#ff9100");
    /**
     * Both paints are static, so every box shares them; draw sets color and stroke width again on
     * each call before using them.
     */
    private static Paint sHandlersPaint = new Paint();
    private static Paint sPaint = new Paint();
    static {
        sHandlersPaint.setStyle(Paint.Style.FILL);
        sHandlersPaint.setAntiAlias(true);

        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setStrokeWidth(5);
        sPaint.setColor(Color.YELLOW);
    }

    public DraggablePoint mScalePoint = new DraggablePoint();
    public DraggablePoint mRotatingPoint = new DraggablePoint();
    public PointF mCenter = new PointF();
    public PointF mPivot = new PointF();

    /**
     * Starts empty, so contains returns false until update has run.
     */
    private RectF mRectBb = new RectF();
    private Shape mControlledShape;


    public BoundingBox(Shape controlledShape) {
        mControlledShape = controlledShape;
    }

    public PointHandler checkRotatingHandler(PointF point) {
        // Hits are tested against the handler's own box mBb, not a circle of HANDLER_RAD. Null
        // means the point missed the handle.
        if (mRotatingPoint.mHandler.mBb.contains(point.x, point.y)) {
            return mRotatingPoint.mHandler;
        }
        return null;
    }

    public PointHandler checkScalingHandler(PointF point) {

        if (mScalePoint.mHandler.mBb.contains(point.x, point.y)) {
            return mScalePoint.mHandler;
        }
        return null;
    }

    public boolean contains(PointF point) {
        return mRectBb.contains(point.x, point.y);
    }

    public boolean contains(float x, float y) {
        return mRectBb.contains(x, y);
    }


    public void draw(Canvas canvas) {
        // Sizes are divided by the view zoom so they look the same on screen. At zoom 2 the
        // outline is 2 units wide and the handles have radius 17.5.
        float scale = CommandsManager.sInstance.getScaleFactor();
        sPaint.setStrokeWidth(4 / scale);
        canvas.drawPath(this, sPaint);
        sHandlersPaint.setColor(SCALE_COLOR);
        canvas.drawCircle(mScalePoint.x, mScalePoint.y, HANDLER_RAD / scale, sHandlersPaint);
        sHandlersPaint.setColor(ROT_COLOR);
        canvas.drawCircle(mRotatingPoint.x, mRotatingPoint.y, HANDLER_RAD / scale, sHandlersPaint);
    }

    public PointHandler findHandlerAtPoint(PointF point) {
        if (mScalePoint.mHandler.mBb.contains(point.x, point.y)) {
            return mScalePoint.mHandler;
        }
        return null;
    }

    public PointF getCenter() {
        return mCenter;
    }

    public float getHeight() {
        return mRectBb.height();
    }

    /**
     * Returns new PointF copies of the corners in the order top-left, top-right, bottom-right,
     * bottom-left.
     */
    public PointF[] getPointsForRotation() {
        return new PointF[] {
                new PointF(mRectBb.left, mRectBb.top),
                new PointF(mRectBb.right, mRectBb.top),
                new PointF(mRectBb.right, mRectBb.bottom),
                new PointF(mRectBb.left, mRectBb.bottom),
        };
    }

    public float getWidth() {
        return mRectBb.width();
    }

    public boolean handleRescaling(float dx, float dy) {

        // Each factor is the ratio of the handle's new to old offset from the center: handle x
        // 130, center x 100 and dx 15 give 45 / 30 = 1.5. The scale handle lies right of and above
        // the center, so dragging right or up grows the shape.
        float scaleX1 = (mScalePoint.x + dx - mCenter.x) / (mScalePoint.x - mCenter.x);
        float scaleY1 = (mScalePoint.y + dy - mCenter.y) / (mScalePoint.y - mCenter.y);
        mControlledShape.scale(scaleX1, Constants.KEEP_RATIO ? scaleX1 : scaleY1);
        if (Constants.SCALE_BORDER) {
            // The stroke follows the geometric mean of both factors. The new width is kept only
            // when strictly between 5 and 30; otherwise, or when the product is negative and the
            // square root is NaN, the old width stays.
            float scale = (float)(mControlledShape.mStrokeWidth * Math.sqrt(scaleX1 * scaleY1));
            if (scale < 30f && scale > 5f) {
                mControlledShape.mStrokeWidth = scale;
            }
        }
        update();
        return true;
    }

    public boolean handleRotating(float r) {
        mControlledShape.rotate(r);
        update();
        return true;
    }


    /**
     * Includes the stroke width; both handle methods in this class use this variant.
     */
    public RectF update() {

        return update(true);
    }

    /**
     * Uses the path's control-point bounds (computeBounds with exact false). Bounds 0..100 on both
     * axes with stroke width 5 give the rectangle -5..105 and center (50, 50). The scale handle
     * then goes to (135, -35) and the rotate handle to (195, 50).
     */
    public RectF update(boolean includeStroke) {

        mControlledShape.mPath.computeBounds(mRectBb, false);
         if (includeStroke) {
              mRectBb.bottom += mControlledShape.mStrokeWidth;
              mRectBb.top -= mControlledShape.mStrokeWidth;
              mRectBb.right += mControlledShape.mStrokeWidth;
              mRectBb.left -= mControlledShape.mStrokeWidth;
         }
        mCenter.x = mRectBb.centerX();
        mCenter.y = mRectBb.centerY();

        // Cleared first so the outline holds only the current rectangle.
        reset();
        addRect(mRectBb, Direction.CCW);

        mScalePoint.set(mRectBb.right + SCALE_HANDLER_DIST, mRectBb.top - SCALE_HANDLER_DIST);
        // Set before updateHandlers so the recomputed handler uses it.
        mScalePoint.mHandler.mExtraSize = true;
        mScalePoint.updateHandlers();

        mRotatingPoint.set(mRectBb.right + ROTATE_HANDLER_DIST, mRectBb.centerY());
        mRotatingPoint.mHandler.mExtraSize = true;
        mRotatingPoint.updateHandlers();

        // The field itself is returned, not a copy, so the next update overwrites what callers
        // hold.
        return mRectBb;
    }
}
