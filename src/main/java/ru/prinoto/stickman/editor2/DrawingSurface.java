package ru.prinoto.stickman.editor2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import ru.prinoto.stickman.editor2.tools.BaseTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.vector.CommandsManager;
import ru.prinoto.stickman.editor2.vector.ManagerTools;
import ru.prinoto.stickman.editor2.vector.State;
import ru.prinoto.stickman.editor2.vector.VectorBone;
import ru.prinoto.stickman.editor2.widget2.NavigableSurfaceView;

/**
 * Shows the vector commands (CommandsManager) and passes the touches, in model coordinates,
 * to the current tool. A drag the tool doesn't take pans the canvas, two fingers zoom.
 */
public class DrawingSurface extends NavigableSurfaceView {

    private static final String TAG = "DrawingSurface";

    public interface OnTouch {
        void onUp();
    }

    // a drag the tool doesn't take moves the canvas
    public boolean mMovingCanvas = true;
    // no two-finger zoom
    public boolean mNoMultitouch = false;
    // canvas area and the bone guide under the drawing
    public boolean mDrawBackground = true;
    public OnTouch mOnTouchListener;
    // length of the bone guide
    public int mEdgeLength = VectorBone.DEFAULT_LEN;

    private final DrawingSurfaceListener mListener = new DrawingSurfaceListener();
    private final GestureDetector mGestures;
    private final Paint mBgPaint = new Paint();
    private final Paint mGuidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean mPanning = false;
    private float mLastX, mLastY;
    private float mPinchDist = 0;
    private float mPinchScale = 1f;
    private float[] mPinchCenter = new float[2];
    private Matrix mSavedMatrix = new Matrix();

    public DrawingSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // the drawing goes over the views below
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);

        mListener.mSurface = this;
        mGestures = new GestureDetector(context, mListener);

        mBgPaint.setColor(Color.WHITE);
        mGuidePaint.setColor(Color.GRAY);
        mGuidePaint.setStrokeWidth(3);

        if (State.sInstance.mPureStack == null) {
            State.sInstance.initPureStack();
        }
    }

    /**
     * The model is shown 1:1 (other views draw over the same coordinates)
     */
    @Override
    protected float getMultiplier() {
        return 1f;
    }

    /**
     * Moves the view by exactly dx, dy (keeps it in step with the views it is laid over);
     * the user's panning goes through the base, which keeps the canvas in reach
     */
    @Override
    public void shift(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
        mMatrix.invert(mInvertMatrix);
        invalidate();
    }

    public PointF toModel(float x, float y) {
        float[] p = new float[] {x, y};
        inverseTransform(p);
        return new PointF(p[0], p[1]);
    }

    /**
     * Start and end of the bone guide, in canvas coordinates
     */
    public Point[] edgeDrawingPoints() {
        int[] size = CommandsManager.sInstance.getCanvasSize();
        int x = size[0] / 2;
        int top = (size[1] - mEdgeLength) / 2;
        return new Point[] {new Point(x, top), new Point(x, top + mEdgeLength)};
    }

    /**
     * The drawing cut to the bounds of its commands
     */
    public Bitmap crop() {
        Bitmap screen = ManagerTools.screenshot();
        RectF bb = CommandsManager.sInstance.calculateJoinedBB();
        if (bb == null || bb.width() < 1 || bb.height() < 1) {
            return screen;
        }
        return Bitmap.createBitmap(screen, (int) bb.left, (int) bb.top, (int) bb.width(), (int) bb.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CommandsManager cm = CommandsManager.sInstance;
        if (cm.mCommandDrawer.mPrimaryBitmap == null) {
            return;
        }

        canvas.save();
        canvas.concat(mMatrix);
        int[] size = cm.getCanvasSize();
        if (mDrawBackground) {
            canvas.drawRect(0, 0, size[0], size[1], mBgPaint);
        }
        // the drawer's bitmaps start clean every frame, so moved shapes leave no trace
        cm.redraw();
        cm.draw(canvas);
        if (mDrawBackground) {
            Point[] edge = edgeDrawingPoints();
            canvas.drawLine(edge[0].x, edge[0].y, edge[1].x, edge[1].y, mGuidePaint);
        }
        canvas.restore();
    }

    private static float spacing(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1);
        float dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        mGestures.onTouchEvent(e);
        BaseTool tool = ToolsManager.getCurrentTool();
        PointF p = toModel(e.getX(), e.getY());

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPinchDist = 0;
                mPanning = !tool.handleDown(p) && mMovingCanvas;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (!mNoMultitouch && mPinchDist == 0) {
                    // the second finger ends the tool's drag and starts zooming
                    if (!mPanning) {
                        tool.handleUp(p);
                    }
                    mPanning = false;
                    mPinchDist = Math.max(spacing(e), 1);
                    mPinchScale = mScaleKoeff;
                    mSavedMatrix.set(mMatrix);
                    mPinchCenter[0] = (e.getX(0) + e.getX(1)) / 2;
                    mPinchCenter[1] = (e.getY(0) + e.getY(1)) / 2;
                    inverseTransform(mPinchCenter);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mPinchDist > 0) {
                    if (e.getPointerCount() > 1) {
                        float scale = mPinchScale * spacing(e) / mPinchDist;
                        scale = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale));
                        simpleScale(scale, mPinchCenter, mSavedMatrix);
                        CommandsManager.sInstance.setScaleFactor(mScaleKoeff);
                    }
                } else if (mPanning) {
                    super.shift(e.getX() - mLastX, e.getY() - mLastY);
                } else {
                    tool.handleMove(p);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPinchDist == 0 && !mPanning) {
                    tool.handleUp(p);
                }
                mPinchDist = 0;
                mPanning = false;
                if (mOnTouchListener != null) {
                    mOnTouchListener.onUp();
                }
                Log.d(TAG, "touch up at " + p);
                break;
        }

        mLastX = e.getX();
        mLastY = e.getY();
        invalidate();
        return true;
    }
}
