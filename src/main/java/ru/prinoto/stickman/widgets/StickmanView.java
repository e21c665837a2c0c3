/*
 * Draws the current frame of a scene and turns touches into edits of its units. onDraw layers the
 * background, grid, shading outside the scene bounds, a previous-frame onion skin and the units,
 * and outside preview it adds skeletons, the camera rectangle and handlers. On one finger,
 * handleCommonTouchDown picks a unit point, a handler or the empty scene. Later moves either drag
 * the captured point in each instance among the active frames through move, or pan the view, and
 * ACTION_UP ends the drag in onUpAction. Two fingers go to processMultitouch and the pinch
 * listener. mActiveUnit, mCaptured and mSelectedPoint carry the selection between these calls.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.newvp.R;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.background.PictureMove;
import ru.prinoto.stickman.units.AbstractHandler;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.editor2.skeleton.MathUtils;
import ru.prinoto.stickman.utils.MatrixUtils;

public class StickmanView extends NavigableView {

    /**
     * Both colours are read from app resources when the class loads, so StickmanApp.sInstance must
     * already be set before the view class is first used.
     */
    private static final int GRID_LIGHT_COLOR = StickmanApp.sInstance.getResources().getColor(R.color.light_grey);
    private static final int GRID_DARK_COLOR = StickmanApp.sInstance.getResources().getColor(R.color.light_grey);
    private static final int PANE_COLOR = Color.parseColor("#e7e7e7");
    /**
     * Radius in scene units, because touch coordinates are inverse-transformed before the distance
     * test in handleCommonTouchDown; a nearest point farther than this from the touch is not
     * captured.
     */
    public static final int CAPTURE_RAD = 50;

    public static final int REQUEST_EDIT_ITEM = 42;

    private static final int BOUND_FRAME_COLOR = Color.parseColor("#919191");

    private PaintFlagsDrawFilter mPaintFilter;
    private ExtScaleGestureDetector mScaleGestureDetector;

    /**
     * Last captured point. Unlike mCaptured it outlives ACTION_UP, so getActiveUnit can still
     * resolve a slave unit and onFrameChanged can re-find the point in the new frame.
     */
    public UPoint mSelectedPoint;
    /**
     * Selected unit or handler; when it is a handler, getActiveUnit reports the handler's owner
     * instead.
     */
    private Unit mActiveUnit;
    /**
     * Point being dragged, in scene coordinates, or null between drags; for handler drags it is
     * the handler's base point. Handlers are not drawn while it is set.
     */
    private UPoint mCaptured;
    /**
     * Set when a pinch ends so that MOVE events from the finger left on screen are ignored until
     * ACTION_UP clears it; without it the remaining finger would drag or pan right after zooming.
     */
    private boolean mStopMoving;
    private OnItemsChangedListener mOnItemChangedListener;
    /**
     * Scene-space position of the blue touch marker that onDraw draws while mShowMarker is set.
     */
    private PointF mPointer = new PointF(50,50);

    private GestureDetector mGestureDetector;
    /**
     * Pan anchor in scene coordinates. When both are -1, ACTION_MOVE does not pan, which is how
     * point captures switch panning off.
     */
    private float mLastX = -1;
    private float mLastY = -1;

    /**
     * Reused holders for the two finger positions, mapped into scene coordinates on each
     * multitouch event.
     */
    private UPoint mTouchPoint1 = new UPoint(0,0);
    private UPoint mTouchPoint2 = new UPoint(0,0);
    /**
     * True from a second finger going down until it lifts; suppresses the touch marker.
     */
    private boolean mMultitouchAction = false;

    /**
     * Distance from the finger to the captured point at touch down, subtracted on every move so
     * the point keeps its offset instead of jumping under the finger. Pressing at (105, 200) on a
     * point at (100, 190) stores (5, 10); a move to (125, 230) then places the point at (120,
     * 220).
     */
    private float[] mTouchOffset = new float[]{0,0};

    private Paint mPaint = new Paint();
    private Paint mColorPaint = new Paint();
    private RectF mPoolRectf = new RectF();


    private Path mViewportPath = new Path();

    protected Scene mScene;


    private boolean mIsPreview = false;
    public boolean mIsItemPreview = false;
    public boolean mDrawBound = true;
    public boolean mDrawBoundFrame = true;
    public boolean mBoldBoundFrame = false;

    private boolean mShowMarker = false;

    public boolean mUseHandlers = true;
    public boolean mAllowSceneMovements = true;
    public boolean mNoBackground = false;
    public boolean mClipMovieArea = false;
    public boolean mApplyCamera = false;

    public boolean mAllowGestures = true;

    public StickmanView(Context context) {
        super(context);
        init();
    }


    public StickmanView(Context context, boolean preview) {
        super(context);
        mIsPreview = preview;
        init();
    }

    public StickmanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Renders one library item to a bitmap the size of the default scene. The item is instantiated
     * at the origin of a new last frame, a preview view with no bound and multiplier 1 draws it,
     * and the item's full name is written at (20, 20). The offsets are zeroed after setScene
     * because setScene recentres them from the screen size. setMatrix(null) drops the scene
     * transform so the text lands in bitmap pixels.
     */
    public static Bitmap makeItemScreenshot(Context ctx, Manifest.Item item) {
        Scene scene = SceneManager.getInstance().getDefaultScene();
        scene.addFrame();
        scene.ffToEnd();
        scene.instantiateItem(item, new UPoint(0, 0), scene.currentFrame());
        StickmanView stickmanView = new StickmanView(ctx, true);
        stickmanView.mDrawBound = false;
        stickmanView.mDefaultMultiplier = 1.f;
        Bitmap resultBitmap = Bitmap.createBitmap(scene.mSize.w, scene.mSize.h, Bitmap.Config.ARGB_8888);
        stickmanView.setScene(scene);
        stickmanView.mConstantXOffset = 0;
        stickmanView.mConstantYOffset = 0;
        Canvas canvas = new Canvas(resultBitmap);
        stickmanView.onDraw(canvas);

        Paint paint = new Paint();
        paint.setTextSize(20);
        paint.setColor(Color.BLACK);
        canvas.setMatrix(null);
        canvas.drawText(item.makeFullName(), 20f, 20f, paint);

        return resultBitmap;
    }

    public void setDrawBound(boolean drawBound) {
        mDrawBound = drawBound;
    }

    public boolean hasActiveUnit() {
        return null != mActiveUnit;
    }

    /**
     * Drags the captured point to (newX, newY) in every instance, among the active frames, of the
     * unit being edited; that unit is the controlled unit when a handler is active. Called from
     * ACTION_MOVE while mCaptured is set, and needs mActiveUnit as well.
     */
    private void move(float newX, float newY) {

        String name = mActiveUnit.isHandler() ? mActiveUnit.getControlled().getName() : mActiveUnit.getName();

        List<Unit> units = mScene.getInstancesFromActiveFrames(name);

        for (Unit u : units) {
            // ======================================================
            // moving handler
            if (mActiveUnit.isHandler()) {
                final AbstractHandler handler;
                // The handler kind follows the active handler's name; any name other than the
                // scale or rotate one falls back to the move handler.
                if ("scale_handler".equals(mActiveUnit.getName())) {
                    handler = u.getScaleHandler();
                } else if ("rotate_handler".equals(mActiveUnit.getName())) {
                    handler = u.getRotateHandler();
                } else {
                    handler = u.getMoveHandler();
                }

                // this is tricky, we use global selected point, but new units created from frames differs
                handler.setBasePoint(new UPoint(mCaptured));


                Unit ownerUnit = u;
                UPoint masterPoint = handler.getBasePoint();
                Frame frameInstance = ownerUnit.getOwnFrame();

                // Each instance has its own handler objects, so copying mCaptured gives every one
                // the same starting base point before its own frame moves it.
                frameInstance.move(masterPoint, newX, newY);


            // ======================================================
            } else {
                // find the same point in the frame of unit u
                UPoint masterPoint = u.findPointById(mCaptured.getId());

                // move it
                u.getOwnFrame().move(masterPoint, newX, newY);
            }
        }

        // Handler drags move copies of mCaptured, so mCaptured itself is advanced here; the next
        // call copies this new position into each instance's handler again.
        if (mActiveUnit.isHandler()) {
            mCaptured.x = newX;
            mCaptured.y = newY;
        }

        // The marker follows the captured point, not the finger, so it shows where the point
        // landed after the touch offset.
        mPointer.set(mCaptured.x, mCaptured.y);
        invalidate();
    }


    /**
     * Pinch listener. With no unit to zoom, it rescales the scene view around the pinch centre
     * relative to the matrix saved at the start; with a unit, it scales that unit.
     */
    private class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        float[] mCenter;
        Unit mUnitToZoom;
        Matrix mStartScaleMatrix;

        // Called when a scale gesture starts.
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            mUnitToZoom = ((ExtScaleGestureDetector) detector).mUnitToZoom;
            // Snapshot of the view matrix at pinch start; each onScale call hands it to
            // simpleScale together with the target scale.
            mStartScaleMatrix = new Matrix(mMatrix);
            mCenter = new float[] {detector.getFocusX(), detector.getFocusY()};

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // The square root damps the pinch: a detector factor of 1.21 becomes 1.1.
            float factor = (float) Math.sqrt(detector.getScaleFactor());

            if (mUnitToZoom == null) {

                // Zoom is allowed strictly inside the limits, or beyond a limit when the step
                // heads back inside: below MIN_ZOOM only growing factors pass, above MAX_ZOOM only
                // shrinking ones.
                boolean isNormalScale = mScaleKoeff < MAX_ZOOM && mScaleKoeff > MIN_ZOOM;
                boolean isStuckedAtMin = mScaleKoeff < MIN_ZOOM && factor > 1;
                boolean isStuckedAtMax = mScaleKoeff > MAX_ZOOM && factor < 1;

                if (isNormalScale || isStuckedAtMin || isStuckedAtMax) {

                    if (mCenter == null) {
                        mCenter = new float[] {detector.getFocusX(), detector.getFocusY()};
                    } else {
                        mCenter[0] = detector.getFocusX();
                        mCenter[1] = detector.getFocusY();
                    }

                    // The focus arrives in screen pixels; mInvertMatrix maps it into scene
                    // coordinates before it is used as the scaling centre.
                    mInvertMatrix.mapPoints(mCenter);

                    simpleScale(factor * mScaleKoeff, mCenter, mStartScaleMatrix);

                }

            } else {
                mUnitToZoom.scaleBy(factor, true);
                invalidate();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // mStopMoving blocks the leftover single finger until ACTION_UP, and the current
            // frame's bounding boxes are refreshed because a zoomed unit may have changed size.
            mStopMoving = true;
            mCenter = null;
            mStartScaleMatrix = null;
            ((ExtScaleGestureDetector) detector).mUnitToZoom = null;
            mUnitToZoom = null;
            mScene.currentFrame().updateBoundingBoxes();
        }
    }


    /**
     * Scale detector that also carries the unit targeted by a two-finger gesture, plus the state
     * for incremental rotation and two-finger shifting.
     */
    private class ExtScaleGestureDetector extends ScaleGestureDetector {

        float mCurrAngle = 0f;
        float mStartX1, mStartY1, mStartX2, mStartY2;
        Unit mUnitToZoom;

        public ExtScaleGestureDetector(Context context,
                OnScaleGestureListener listener) {
            super(context, listener);
        }

        public void onStartRotate(float angle) {
            mCurrAngle = angle;
        }

        /**
         * Rotates mUnitToZoom about its centre by the change since the last angle, then stores the
         * new angle, so a move from 30 to 45 degrees rotates by 15. Needs mUnitToZoom to be set.
         */
        void onRotate(float angle) {
            UPoint upCenter = mUnitToZoom.getCenter();
            mUnitToZoom.rotateUnit(angle - mCurrAngle, upCenter.x, upCenter.y);
            mCurrAngle = angle;
            invalidate();
        }

        public void onStartShift(float x1, float y1, float x2, float y2) {
            mStartX1 = x1;
            mStartX2 = x2;
            mStartY1 = y1;
            mStartY2 = y2;
        }

        /**
         * Pans the scene when both fingers moved in about the same direction since the anchors,
         * meaning the dot product of their displacements reaches 200. If both move (15, 10), the
         * product is 225 + 100 = 325, the scene shifts by (22.5, 15), 1.5 times the first finger's
         * move, and the anchors reset. Fingers moving apart give a negative product; the anchors
         * then stay, so movement accumulates. Returns whether a shift happened.
         */
        public boolean onShift(float x1, float y1, float x2, float y2) {
            boolean res = false;
            final float minDif = 200;
            float[] v1 = {x1 - mStartX1, y1 - mStartY1};
            float[] v2 = {x2 - mStartX2, y2 - mStartY2};

            float dot = v1[0] * v2[0] + v1[1] * v2[1];
            if (!(dot < minDif)) {
                shift(v1[0] * 1.5f , v1[1] * 1.5f);
                res = true;
                mStartX1 = x1;
                mStartX2 = x2;
                mStartY1 = y1;
                mStartY2 = y2;
            }

            return res;
        }

    };

    /**
     * Tap gestures from the platform detector; an event it reports as handled is not processed
     * further by onTouchEvent.
     */
    class SceneGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // The properties screen opens only when the setting allows it, a unit is selected, the
            // selection is not a handler, and the view belongs to MainActivity2.
            if (StickmanApp.getSettings().mUseDoubleClick && hasActiveUnit()
                    && !(mActiveUnit instanceof AbstractHandler)) {
                if (getContext() instanceof MainActivity2) {
                    ((MainActivity2) getContext()).showProps();
                }
            }
            // Returning true makes the detector report the double tap as handled, so onTouchEvent
            // skips its own processing for it.
            return true;
        }
    };

    /**
     * isGhost asks each drawer for onion-skin style skeletons.
     */
    private void drawSkeletons(Canvas c, Frame f, boolean isGhost) {
        for (Unit unit : f.getUnits()) {
            unit.getDrawer().drawSkeleton(c, mPaint, isGhost, this);
        }
    }


    /**
     * Draws the bounding box of the selected unit in dark grey; nothing is drawn without a
     * selection.
     */
    private void drawBoundingBox(Canvas c, Frame f) {

        mPaint.setColor(Color.DKGRAY);

        if (mActiveUnit != null) {
            mActiveUnit.getDrawer().drawBoundingBox(c, mPaint);
        }
    }


    public Scene getScene() {
        return mScene;
    }

    /**
     * Outlines, as a dashed line, where the frame's camera move places the scene rectangle: the
     * move matrix is inverted and applied to the corners. The width is divided by the view's zoom
     * multiplier so the line keeps about 8 pixels on screen at any zoom.
     */
    private void drawCameraRectangle(Frame f, Canvas c, boolean dark) {

        f.mCameraMove.setMoveToMatrix(mOpsMatrix);
        mOpsMatrix.invert(mOpsMatrix);

        // The starting corner repeats at the end so both drawLines calls can share one array. From
        // offset 2 they read the pairs (w,0)-(w,h) and (0,h)-(0,0).
        float[] points = {
                0,0, mScene.mSize.w, 0,
                mScene.mSize.w, mScene.mSize.h,
                0, mScene.mSize.h,
                0,0
        };
        mOpsMatrix.mapPoints(points);

        mPaint.setStrokeWidth(8 / MatrixUtils.getMatrixMultiplier(mMatrix));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setPathEffect(new DashPathEffect(new float[]{10f,20f}, 0));
        mPaint.setColor(Color.parseColor(dark ? "#555555" : "#1c5ea3"));

        // top and bottom edges
        c.drawLines(points, 0, 8, mPaint);
        // right and left edges
        c.drawLines(points, 2, 8, mPaint);
        mPaint.setPathEffect(null);

    }

    /**
     * Draws one frame back to front: background, grid, bound shading, onion skin of the previous
     * frame, units, then the editing overlays. Later layers cover earlier ones, so reordering
     * these blocks changes what is visible.
     */
    private void drawFrame(Frame f, Canvas c, Matrix m) {

        if ((StickmanApp.getSettings().mShowBg || mIsPreview) && !mNoBackground) {
            // The background gets the pale filter whenever the scene has a non-empty unlocked unit
            // name.
            BackgroundData.BgDrawer.draw(f.getBg(), c, f.mBgMove, mScene,
                    TextUtils.isEmpty(mScene.getUnlockedUnitName()) ? null : GraphicUtils.sPaleFilter,
                            mScene.currentFrame().mCameraMove);
        }

        if (StickmanApp.getSettings().mShowGrid && !mIsPreview) {
            drawGrid(c);
        }

        if (mDrawBound) {
            drawBound(c, false);
        }


        // onion skin of the previous frame
        if (!mIsPreview && !mScene.isStart()
                && !StickmanApp.AppSettings.ONION_MODES[2].equals(StickmanApp.getSettings().mOnion)) {

            // There is no onion skin on the first frame, in preview, or in the third onion mode.
            // Otherwise the previous frame appears as ghost skeletons when a unit is unlocked or
            // the first mode is chosen, and as grey-filtered units in the remaining cases.
            if (!TextUtils.isEmpty(mScene.getUnlockedUnitName()) || (StickmanApp.AppSettings.ONION_MODES[0].equals(StickmanApp.getSettings().mOnion))) {
                drawSkeletons(c, mScene.getPreviousFrame(), true);
            } else {
                for (Unit unit : mScene.getPreviousFrame().getUnits()) {
                    unit.getDrawer().draw(c, GraphicUtils.sPlainGrayFilter, m, true);
                }
            }
        }

        for (Unit unit : f.getUnits()) {
            // Units the scene reports as locked are drawn with the pale filter.
            unit.getDrawer().draw(c, mScene.isUnitLocked(unit) ? GraphicUtils.sPaleFilter : null, m, mIsPreview);
        }

        // Everything below is editing overlay and is left out of previews and of bitmaps from
        // makeBitmapFromCurrentFrame.
        if (!mIsPreview) {
            drawSkeletons(c, f, false);

            if (StickmanApp.getSettings().mShowCamera && !f.mCameraMove.isZero()) {
                mScene.getIndexOf(f);
                drawCameraRectangle(f, c, false);
            }

            if (mUseHandlers) {

                // Handlers belong to the root master of the resolved selection and are hidden
                // while mCaptured is set, that is, during a drag.
                Unit u = getActiveUnit() == null ? null : getActiveUnit().getRootMaster();

                if (u != null && u.hasHandlers()  && mCaptured == null) {
                    u.getScaleHandler().getDrawer().draw(c, null, mMatrix, mIsPreview);
                    u.getMoveHandler().getDrawer().draw(c, null, mMatrix, mIsPreview);
                    u.getRotateHandler().getDrawer().draw(c, null, mMatrix, mIsPreview);
                }
            }
        }
    }

    /**
     * The canvas starts from the base matrix from resetMatrix and is either clipped to the scene
     * area or filled with the pane colour. The frame is then drawn under the view matrix or, when
     * mApplyCamera is set, under a matrix built from the current frame's camera move.
     */
    @Override
    public void onDraw(Canvas canvas) {

        if (mScene != null) {
            canvas.setMatrix(resetMatrix());

            canvas.setDrawFilter(mPaintFilter);

            if (mClipMovieArea) {
                mPoolRectf.set(0,0, mViewport[0], mViewport[1]);
                canvas.clipRect(mPoolRectf);
            } else if (!mIsPreview){
                canvas.drawPaint(mColorPaint);
            }

            Matrix m;

            if (!mApplyCamera) {
                m = mMatrix;
            } else {
                mOpsMatrix.reset();
                PictureMove cameraMove = mScene.currentFrame().mCameraMove;
                // Camera scale and translation are multiplied by sceneScale, and the constant
                // offsets are added. With sceneScale 2, camera scale 1.5, translate (10, 0) and
                // offsets (40, 0), the scale is 3 and the x shift is 40 + 2·10 = 60.
                mOpsMatrix.setScale(cameraMove.scale * sceneScale(), cameraMove.scale * sceneScale());
                mOpsMatrix.postRotate(cameraMove.rotate);
                mOpsMatrix.postTranslate(mConstantXOffset + sceneScale() * cameraMove.translate[0],
                                mConstantYOffset + sceneScale() * cameraMove.translate[1]);
                m = mOpsMatrix;
            }

            // save and restore keep the scene transform from reaching the bold frame, which is
            // drawn in the base coordinates set at the start.
            canvas.save();
            canvas.setMatrix(m);

            drawFrame(mScene.currentFrame(), canvas, m);

            if (!mIsPreview && mShowMarker && !mMultitouchAction) {
                // Radius and stroke are divided by the zoom multiplier so the marker keeps the
                // same on-screen size at any zoom.
                float mmult = MatrixUtils.getMatrixMultiplier(mMatrix);
                mPaint.setColor(Color.BLUE);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(4/mmult);
                canvas.drawCircle(mPointer.x, mPointer.y, 10/mmult, mPaint);
                mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mPaint.setStrokeWidth(1);
            }

            canvas.restore();

            if (mBoldBoundFrame) {
                drawBound(canvas, true);
            }
        }
    }

    @Override
    protected SceneSize getSceneSize() {
        return mScene.mSize;
    }

    /**
     * The spacing is the viewport width split into 20 columns on tablets and 10 otherwise,
     * truncated to an integer, and rows use the same spacing. For an 800 by 480 viewport on a
     * phone the spacing is 80, giving nine vertical lines at 80 to 720 and six horizontal ones at
     * 80 to 480, the last on the bottom edge. Every fourth line takes the dark colour.
     */
    private void drawGrid(Canvas c) {

        int lines = EnvUtils.isTablet() ? 20 : 10;
        int inc = (int) (mViewport[0] / lines);
        int max = (int) (mViewport[1] / inc);

        mPaint.setAlpha(100);

        for (int i=1; i < lines; i++) {
            mPaint.setColor(i % 4 == 0 ? GRID_DARK_COLOR : GRID_LIGHT_COLOR);
            c.drawLine(inc * i, 0, inc * i, mViewport[1], mPaint);
        }

        for (int i=1; i <= max; i++) {
            mPaint.setColor(i % 4 == 0 ? GRID_DARK_COLOR : GRID_LIGHT_COLOR);
            c.drawLine(0, inc * i, mViewport[0], inc * i, mPaint);
        }

        mPaint.setAlpha(255);
    }

    /**
     * Renders the current frame through its camera into a scene-sized bitmap. The camera
     * transform, zero offsets, a multiplier scaled by percent and preview mode apply only during
     * the draw, and the saved values come back afterwards. Preview mode ends up off even if it was
     * on before the call, because it is not saved.
     */
    public Bitmap makeBitmapFromCurrentFrame(float percent) {
        Bitmap resultBitmap = Bitmap.createBitmap(mScene.mSize.w, mScene.mSize.h, Bitmap.Config.ARGB_8888);

        boolean oldApplyCamera = mApplyCamera;
        int oldXOffset = mConstantXOffset;
        int oldYOffset = mConstantYOffset;
        mApplyCamera = true;
        mConstantXOffset = 0;
        mConstantYOffset = 0;
        float oldMultiplier = mDefaultMultiplier;
        mDefaultMultiplier *= percent;

        Canvas canvas = new Canvas(resultBitmap);

        setPreviewMode(true);
        onDraw(canvas);
        setPreviewMode(false);

        mDefaultMultiplier = oldMultiplier;
        mApplyCamera = oldApplyCamera;
        mConstantXOffset = oldXOffset;
        mConstantYOffset = oldYOffset;

        return resultBitmap;
    }

    /**
     * Resolves what the selection stands for: nothing, the owner of a selected handler, the slave
     * unit of the selected point when it has one, or otherwise the active unit itself. Listeners
     * and handler drawing use this instead of mActiveUnit.
     */
    public Unit getActiveUnit() {
        return mActiveUnit == null
                ? null
                : mActiveUnit instanceof AbstractHandler
                    ? ((AbstractHandler) mActiveUnit).getOwner()
                    : mSelectedPoint == null
                    ? mActiveUnit
                    : mSelectedPoint.hasSlave()
                            ? mSelectedPoint.getSlave()
                            : mActiveUnit;
    }


    private void removeAllHandlers() {
        for (Unit u : mScene.currentFrame().getUnits()) {
            u.removeHandlers();
        }
    }

    /**
     * Makes su the selection. Handlers are first removed from every unit of the current frame, so
     * in that frame only the new selection carries them. A null su instead clears the capture and
     * all selections in the frame. The listener receives the resolved getActiveUnit, not su.
     */
    public void selectUnit(Unit su) {

        removeAllHandlers();

        mActiveUnit = su;

        if (mActiveUnit != null) {
            mActiveUnit.select();

            if (mCaptured != null) {
                // During a capture, the frame's master points and the unit's slave point are
                // exposed when a straying unit's base point or the handler of a straying unit is
                // grabbed. onUpAction hides them again and then tries to attach.
                boolean exposeSlaveP = mActiveUnit.isStraying() && mCaptured.isBase();
                boolean exposeMasterP = mActiveUnit.isHandler() && mActiveUnit.getControlled().isStraying();

                if (exposeSlaveP || exposeMasterP) {
                    mScene.currentFrame().exposeMPoints(true);
                    mActiveUnit.exposeSlavePoint(true);
                }
            }

            // An enslaved unit's handlers are placed on its root master, the same unit drawFrame
            // asks for handlers.
            if (mActiveUnit.isEnslaved()) {
                mActiveUnit.getRootMaster().ensureHandlers();
            } else {
                mActiveUnit.ensureHandlers();
            }

            if (mOnItemChangedListener != null) {
                mOnItemChangedListener.onSelected(getActiveUnit());
            }
        } else {
            mCaptured = null;
            mScene.currentFrame().unselectAll();
            if (mOnItemChangedListener != null) {
                mOnItemChangedListener.onSelected(null);
            }
        }

        invalidate();
    }

    /**
     * Replaces the detector and its listener, dropping any unit target and pinch state held by the
     * old ones.
     */
    public void resetScaleGestureDetector() {
        mScaleGestureDetector = new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());
    }

    /**
     * Decides what a touch at pressPoint, in scene coordinates, grabs. The priority is: a point of
     * the selected or unlocked structure within CAPTURE_RAD; then the move, rotate and scale
     * handlers of the selection's root master; then any nearest point within CAPTURE_RAD unless a
     * unit is unlocked; otherwise the empty scene, which clears the selection and anchors panning.
     * So points of the current structure win over handlers, and handlers win over other units'
     * points.
     */
    private void handleCommonTouchDown(float[] pressPoint) {
        UPoint p = new UPoint(pressPoint[0], pressPoint[1]);
        UPoint nearestPoint = mScene.currentFrame().findNearestPoint(pressPoint[0], pressPoint[1]);

        // no point at all
        if (nearestPoint == null) {
            // With no point in the frame the touch can only pan, so the anchor is set and all
            // selection state is cleared.
            mScene.currentFrame().selectPoint(null);
            mSelectedPoint = null;
            mCaptured = null;
            mLastX = pressPoint[0];
            mLastY = pressPoint[1];
            selectUnit(null);
            return;
        }

        // A non-empty unlocked unit name puts the view in multi-edit mode, where a point is
        // grabbed only if it belongs to the selected or the unlocked structure.
        boolean selectMultiEdit = !TextUtils.isEmpty(mScene.getUnlockedUnitName());

        // take the connected points of the active or the unlocked unit
        List<Unit> pointsToSearchIn = new LinkedList<Unit>();

        if (null != mActiveUnit && mActiveUnit.doesBelongToStructure(nearestPoint)) {
            pointsToSearchIn.addAll(mActiveUnit.getAllConnected());
        } else if (selectMultiEdit) {
            Unit unlockedUnit = mScene.currentFrame().findUnitByExactName(mScene.getUnlockedUnitName());
            if (unlockedUnit != null && unlockedUnit.doesBelongToStructure(nearestPoint)) {
                pointsToSearchIn.addAll(unlockedUnit.getAllConnected());
            }
        }



        // start moving a point
        if (!pointsToSearchIn.isEmpty()
                && MathUtils.getLength(pressPoint[0], pressPoint[1], nearestPoint.x, nearestPoint.y) < CAPTURE_RAD) {

            // The anchor is cleared so ACTION_MOVE drags the point instead of panning; onStartMove
            // then writes undo and prepares every instance.
            mLastX = -1;
            mLastY = -1;
            mTouchOffset[0] = pressPoint[0] - nearestPoint.x;
            mTouchOffset[1] = pressPoint[1] - nearestPoint.y;
            mScene.currentFrame().selectPoint(nearestPoint);
            mCaptured = nearestPoint;
            mSelectedPoint = mCaptured;
            selectUnit(mCaptured.getHostUnit());
            onStartMove();

        } else {
            Unit master = mActiveUnit == null ? null : mActiveUnit.getRootMaster();

            // start moving a handler
            if (mUseHandlers && master != null && master.hasHandlers()) {

                // Handlers are tested in move, rotate, scale order and the first containing the
                // touch wins; its base point becomes mCaptured.
                for (AbstractHandler h : new AbstractHandler[]{
                        master.getMoveHandler(),
                        master.getRotateHandler(),
                        master.getScaleHandler()}) {
                    if (h.isPointInside(p)) {
                        mCaptured = h.getBasePoint();
                        selectUnit(h);
                        onStartMove();

                        mLastX = pressPoint[0];
                        mLastY = pressPoint[1];
                        return;
                    }
                }
            }

            // start moving a unit
            if (!selectMultiEdit
                        && MathUtils.getLength(pressPoint[0], pressPoint[1], nearestPoint.x, nearestPoint.y) < CAPTURE_RAD) {

                mLastX = -1;
                mLastY = -1;
                mTouchOffset[0] = pressPoint[0] - nearestPoint.x;
                mTouchOffset[1] = pressPoint[1] - nearestPoint.y;
                mScene.currentFrame().selectPoint(nearestPoint);
                mCaptured = nearestPoint;
                mSelectedPoint = mCaptured;
                selectUnit(mCaptured.getHostUnit());
                onStartMove();

            // scene, nothing else
            } else {
                // An empty area or a point out of reach deselects and records the touch as the pan
                // anchor.
                selectUnit(null);
                mLastX = pressPoint[0];
                mLastY = pressPoint[1];
                mSelectedPoint = null;
                mCaptured = null;
                mScene.currentFrame().selectPoint(null);
            }
        }
    }

    /**
     * Prepares a drag. One undo snapshot is written before anything moves, so a whole drag undoes
     * as one step. Then every instance of the edited unit among the active frames gets handlers,
     * which move relies on, and start notifications for the unit and the matching handler. Needs
     * mActiveUnit to be set.
     */
    public void onStartMove() {
        getScene().writeUndo();
        String targetName = mActiveUnit.isHandler() ? mActiveUnit.getControlled().getName() : mActiveUnit.getName();
        List<Unit> units = mScene.getInstancesFromActiveFrames(targetName);

        for (Unit u : units) {
            u.ensureHandlers();
            u.onStartMove();

            if (mActiveUnit.isHandler()) {
                if ("rotate_handler".equals(mActiveUnit.getName())) {
                    u.getRotateHandler().onStartMove();
                } else if ("scale_handler".equals(mActiveUnit.getName())) {
                    u.getScaleHandler().onStartMove();
                } else if ("move_handler".equals(mActiveUnit.getName())) {
                    u.getMoveHandler().onStartMove();
                }
            }
        }

    }

    /**
     * Preview views return false, leaving the event unconsumed. Otherwise the gesture detector
     * gets the first look, two-pointer events go to multitouch handling, three or more are
     * dropped, and single-pointer events are mapped into scene coordinates and dispatched by
     * action. Every non-preview event is reported as consumed so the view keeps receiving the rest
     * of the gesture.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        if (mIsPreview) {
            return false;
        }

        if (mAllowGestures && mGestureDetector.onTouchEvent(event)) {
        } else if ((event.getPointerCount() == 2)) {
            processMultitouch(event);
        } else if (event.getPointerCount() > 2) {
            // more than two pointers are ignored
        } else {

            float[] pressPoint = {event.getX(), event.getY()};
            inverseTransform(pressPoint);
            boolean invalidate = true;

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    handleCommonTouchDown(pressPoint);

                    break;

                //=================== MOVE =======================//
                case MotionEvent.ACTION_MOVE:

                    // After a pinch, the leftover finger's moves are ignored until it lifts.
                    if (mStopMoving) {
                        return true;
                    }

                    mPointer.x = pressPoint[0];
                    mPointer.y = pressPoint[1];

                    // A capture takes precedence over panning. move invalidates by itself, so the
                    // redraw at the end is skipped.
                    if (mCaptured != null) {
                        move(pressPoint[0] - mTouchOffset[0], pressPoint[1] - mTouchOffset[1]);
                        invalidate = false;
                    } else if ((mLastX != -1 || mLastY != -1) && mAllowSceneMovements) {
                        shift(pressPoint[0] - mLastX, pressPoint[1] - mLastY);
                    }

                    mShowMarker = true;

                    break;
                //==================== UP =========================//
                case MotionEvent.ACTION_UP:
                    // Order matters on ACTION_UP: onUpAction reads mCaptured before it is cleared
                    // below, and a handler selection is turned back into its controlled unit
                    // before the listener reports the finished move.
                    mStopMoving = false;
                    onUpAction();
                    mTouchOffset[0] = 0;
                    mTouchOffset[1] = 0;
                    if (mActiveUnit != null) {
                        if (mActiveUnit.isHandler()) {
                            selectUnit(mActiveUnit.getControlled());
                        }
                        mActiveUnit.onFinishMove();

                        if (mOnItemChangedListener != null) {
                            mOnItemChangedListener.onBoneMoved(mActiveUnit, mCaptured, 0, 0);
                        }
                    }
                    mCaptured = null;

                    mPointer.set(pressPoint[0],pressPoint[1]);
                    mShowMarker = false;

                    // Refreshes the shared handler multiplier from the current zoom, as init does,
                    // after any zooming during the gesture.
                    AbstractHandler.sSceneMatrixMult = MatrixUtils.getMatrixMultiplier(mMatrix);
                    break;
            }

            if (invalidate) {
                invalidate();
            }
        }

        return true;
    }


    @Override
    protected void init() {
        super.init();
        if (!isInEditMode()) {
            // The draw filter adds bitmap filtering to the paints used while onDraw runs.
            mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
            mPaint.setAntiAlias(true);
            // Detectors are built only for editing views; preview views return from onTouchEvent
            // before using them. The preview constructor sets mIsPreview before init so this test
            // sees it.
            if (!mIsPreview) {
                mGestureDetector = new GestureDetector(getContext(),
                        new SceneGestureListener());
                mScaleGestureDetector = new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());
            }

            mColorPaint.setColor(PANE_COLOR);
            AbstractHandler.sSceneMatrixMult = MatrixUtils.getMatrixMultiplier(mMatrix);
        }
    }

    public void setOnSelectedListener(OnItemsChangedListener listener) {
        mOnItemChangedListener = listener;
    }

    /**
     * Editing callbacks: a finished move, a selection change carrying the resolved unit or null,
     * and a change in a unit's presence forwarded from onItemPresenceChanged.
     */
    public interface OnItemsChangedListener {
        public void onBoneMoved(Unit u, UPoint p, float oX, float oY);
        public void onSelected(Unit item);
        public void onUnitPresenceChanged(Unit u, boolean present);
    }

    /**
     * Carries the selection over when the current frame changes. The unit selected in frame number
     * frame is matched by name in the current frame, and the selected point by host name and id.
     * Both happen before selectUnit, so the listener resolves slaves against the new frame.
     * Without a match the selection becomes null. The active range then collapses to lastX.
     */
    public void onFrameChanged(int frame, int lastX) {

        Frame selectFrame = mScene.getFrameByIndex(frame);
        Unit selected = selectFrame.getSelected();

        // if we have selected item in selectFrame, ensure we are selection item in currentFrame too!
        if (selected != null) {
            selected.removeHandlers();
            Unit toSelect = mScene.currentFrame().findUnitByExactName(selected.getName());
            if (mSelectedPoint != null) {
                mSelectedPoint = mScene.currentFrame().findPoint(mSelectedPoint.getHostUnit().getName(), mSelectedPoint.getId());
            }
            selectUnit(toSelect);
            mScene.currentFrame().exposeMPoints(false);
            mScene.currentFrame().exposeSPoint(false);
        } else {
            selectUnit(null);
            mSelectedPoint = null;
        }
        mScene.currentFrame().updateBoundingBoxes();
        mScene.setActiveRange(lastX, lastX);
        invalidate();
    }

    /**
     * Shades the area outside the scene rectangle, then draws its outline when mDrawBoundFrame is
     * set or, outside preview, the background is solid. thick selects the width-6 blue frame
     * instead of the width-1 grey one.
     */
    private void drawBound(Canvas c, boolean thick) {

        mPaint.setColor(PANE_COLOR);
        mPaint.setAlpha(220);
        mPaint.setStyle(Paint.Style.FILL);

        // shade everything outside of the viewport
            mViewportPath.reset();
            // Four rectangles cover the outside without overlapping, so the alpha does not stack:
            // one above the scene across the full width, then right, left, and below between the
            // side bands, each reaching 4086 units out.
            mViewportPath.addRect(-4086, -4086, 4086, 0, Path.Direction.CW);
            mViewportPath.addRect(mViewport[0], 0, 4086, 4086, Path.Direction.CW);
            mViewportPath.addRect(-4086, 0, 0, 4086, Path.Direction.CW);
            mViewportPath.addRect(0, mViewport[1], mViewport[0], 4086, Path.Direction.CW);
            c.drawPath(mViewportPath, mPaint);

            // rectangle
            mPaint.setAlpha(255);

            boolean solidFrame = mDrawBoundFrame;
            solidFrame = solidFrame || (!mIsPreview && BackgroundData.isSolid(mScene.currentFrame().getBg()));
            if (solidFrame) {
                mPaint.setColor(thick ? Color.parseColor("#1c5ea3") :BOUND_FRAME_COLOR);
                mPaint.setStrokeWidth(thick ? 6 : 1);
                mPaint.setStrokeCap(Paint.Cap.SQUARE);
                mPaint.setStyle(Paint.Style.STROKE);
                c.drawLine(0, 0, mViewport[0], 0, mPaint);
                c.drawLine(mViewport[0], 0, mViewport[0], mViewport[1], mPaint);
                c.drawLine(mViewport[0], mViewport[1], 0, mViewport[1], mPaint);
                c.drawLine(0, mViewport[1], 0, 0, mPaint);
            }

    }

    /**
     * Centres the scene on screen at the default multiplier and makes the viewport the scene size.
     * A 1080-wide screen with an 800-wide scene at multiplier 1 gives an x offset of 140. A scene
     * wider than the screen gives a negative offset, which fitSceneIntoScreen checks.
     */
    public void updateViewportProps() {
        if (mScene != null) {
            mConstantXOffset = (int) ((ScrProps.screenWidth - mScene.mSize.w * mDefaultMultiplier) / 2);
            mConstantYOffset = (int) ((ScrProps.screenHeight - mScene.mSize.h * mDefaultMultiplier) / 2);
            mViewport = new float[] {mScene.mSize.w, mScene.mSize.h};
            resetViewport();
        }
    }

    public void onItemPresenceChanged(Unit item, boolean b) {
        if (mOnItemChangedListener != null) {
            mOnItemChangedListener.onUnitPresenceChanged(item, b);
        }
    }

    /**
     * Most other methods read mScene, so this comes first; it also recomputes the offsets and the
     * viewport.
     */
    public void setScene(Scene scene) {
        mScene = scene;
        updateViewportProps();
    }

    /**
     * Drops the selection when the selected unit belongs to a frame other than the current one.
     */
    public void update() {
        if (mActiveUnit != null && mActiveUnit.getOwnFrame() != mScene.currentFrame()) {
            selectUnit(null);

            mCaptured = null;
        }

        invalidate();
    }

    /**
     * Completes a drag. The scene finishes the move of mCaptured, exposed points are hidden again,
     * and a straying unit tries to attach in each instance among the active frames. One successful
     * attach in any frame counts; it vibrates if enabled, clears the unlocked unit and selects a
     * root master.
     */
    private void onUpAction() {

        mScene.finishMove(mCaptured);
        mScene.currentFrame().exposeMPoints(false);
        mScene.currentFrame().exposeSPoint(false);

        if (mActiveUnit != null && mActiveUnit.isStraying()) {
            Unit src = mActiveUnit.isHandler() ? mActiveUnit.getControlled() : mActiveUnit;
            List<Unit> units = mScene.getInstancesFromActiveFrames(src.getName());

            Unit root_u = null;
            boolean attached = false;
            for (Unit u : units) {
                root_u = u;
                attached |= root_u.attemptAttach();
            }
            if (attached) {

                if (StickmanApp.getSettings().mVibrate) {
                    StickmanApp.vibrate(30);
                }

                mScene.setUnlockedUnitName(null);
                Unit toSelect = mActiveUnit.isHandler() ? mActiveUnit.getRootMaster() : mActiveUnit.getControlled().getRootMaster();
                selectUnit(toSelect);
            }
        }
    }

    public void setPreviewMode(boolean preview) {
        mIsPreview = preview;
        resetViewport();
    }

    /**
     * Acts only when a centred offset is negative, that is, when the scene exceeds the screen at
     * the default multiplier. The zoom becomes the screen height over the scaled scene height,
     * 1920 / 2400 = 0.8 for a 2400-high scene at multiplier 1. The x offset recentres with the new
     * scale, and the y offset pins the scene to the top.
     */
    public void fitSceneIntoScreen() {
        if (mConstantXOffset < 0 || mConstantYOffset < 0) {
            mScaleKoeff = ScrProps.screenHeight / (mDefaultMultiplier * mScene.mSize.h);
            mConstantXOffset = (int) ((ScrProps.screenWidth - sceneScale() * mScene.mSize.w) / 2);
            mConstantYOffset = 0;
        }
    }

    /**
     * Falls back to the previous unit when selectNext leaves no selection.
     */
    public void selectAnother() {

        selectNext();
        // no next unit, fall back to the previous one
        if (mActiveUnit == null) {
            selectPrev();
        }
    }

    /**
     * Two-finger handling, skipped when scene movements are off. When the second finger goes down,
     * it settles the unit to transform, null for a scene gesture, and records either that unit's
     * start angle or the finger positions for shifting. When the second finger lifts, it finishes
     * the unit move. Other events rotate a target unit. Each event is then passed to the scale
     * detector for pinch zoom.
     */
    private void processMultitouch(MotionEvent event) {
        if (mAllowSceneMovements) {
            try {

                mTouchPoint1.x = event.getX(0);
                mTouchPoint1.y = event.getY(0);
                mTouchPoint2.x = event.getX(1);
                mTouchPoint2.y = event.getY(1);

                // Finger positions arrive in screen pixels; mInvertMatrix converts them to scene
                // coordinates, the units that rotation and shifting work in.
                MatrixUtils.translatePoint(mInvertMatrix, mTouchPoint1);
                MatrixUtils.translatePoint(mInvertMatrix, mTouchPoint2);

                boolean pointerUp =
                        (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
                boolean pointerDown =
                        (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN;

                if (pointerDown) {
                    final boolean allowUnitMultitouch = false;

                    if (mSelectedPoint != null) {
                        // Refreshes the selected unit's bounding box before any hit test on the
                        // units.
                        mSelectedPoint.getHostUnit().updateBoundingBox();
                    }

                    // attempt to find unit to transform

                    mScaleGestureDetector.mUnitToZoom = null;

                    if (!allowUnitMultitouch) {
                        mScaleGestureDetector.mUnitToZoom = null;
                    } else {

                        Frame currentFrame = mScene.currentFrame();

                        Unit u1 = currentFrame.findUnitContainingPoint(mTouchPoint1, null, false);
                        if (u1 != null && u1.isEnslaved()) { u1 = u1.getRootMaster(); }


                        Unit u2 = currentFrame.findUnitContainingPoint(mTouchPoint2, null, false);
                        if (u2 != null && u2.isEnslaved()) { u2 = u2.getRootMaster(); }

                        if ((u1 != null && u2 == null)
                                || (u1 == u2)) {
                            mScaleGestureDetector.mUnitToZoom = u1;

                            selectUnit(u1);

                            if (mActiveUnit != null) {
                                onStartMove();
                            }
                        } else if (u2 != null && u1 == null) {

                            mScaleGestureDetector.mUnitToZoom = u2;

                            selectUnit(u2);

                            if (mActiveUnit != null) {
                                onStartMove();
                            }
                        } else {
                            mScaleGestureDetector.mUnitToZoom = null;
                        }
                    }


                    // A target unit starts rotating from the current angle between the fingers and
                    // gets an undo snapshot; otherwise the finger positions become the shift
                    // anchors.
                    if (mScaleGestureDetector.mUnitToZoom != null) {
                        double angleRad = MathUtils.getAngle(mTouchPoint1.x, mTouchPoint1.y, mTouchPoint2.x, mTouchPoint2.y);
                        mScaleGestureDetector.onStartRotate((float) Math.toDegrees(angleRad));
                        getScene().writeUndo();
                    } else {
                        mScaleGestureDetector.onStartShift(mTouchPoint1.x, mTouchPoint1.y, mTouchPoint2.x, mTouchPoint2.y);
                    }
                    mMultitouchAction = true;
                } else if (pointerUp) {
                    if (mActiveUnit != null) { mActiveUnit.onFinishMove(); }
                    mScaleGestureDetector.mUnitToZoom = null;
                    mMultitouchAction = false;
                } else {

                    // touch move
                    if (mScaleGestureDetector.mUnitToZoom != null) {
                        double angleRad = MathUtils.getAngle(mTouchPoint1.x, mTouchPoint1.y, mTouchPoint2.x, mTouchPoint2.y);
                        mScaleGestureDetector.onRotate((float) Math.toDegrees(angleRad));
                    }
                }


                // Runs after the rotation and shift bookkeeping above, so onScaleBegin picks up
                // the unit chosen for this gesture.
                mScaleGestureDetector.onTouchEvent(event);
            } catch (IllegalArgumentException e) {
                // Pointer lookups such as getX(1) throw IllegalArgumentException on a bad index;
                // the event is then dropped after its stack trace is printed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Selects the frame's unit after the current one; selectAnother treats an empty resulting
     * selection as having no next unit.
     */
    public void selectNext () {
        Unit unit = mScene.currentFrame().getNextUnit(mActiveUnit);
        selectUnit(unit);
        invalidate();
    }

    public void selectPrev () {
        Unit unit = mScene.currentFrame().getPrevUnit(mActiveUnit);
        selectUnit(unit);
        invalidate();
    }

    /**
     * Unlocks the root master of the named unit for editing and selects it; an unknown name clears
     * the unlocked unit. The unlocked name limits which points touches can grab, and drawFrame
     * uses it for the pale background and the onion-skin choice.
     */
    public void lockOnUnit(String name) {
        Unit u = mScene.currentFrame().findUnitByExactName(name);
        if (u != null) {
            mScene.setUnlockedUnitName(u.getRootMaster().getName());
            selectByName(u.getRootMaster().getName());
        } else {
            mScene.setUnlockedUnitName(null);
        }
        invalidate();
    }

    /**
     * Selects the first unit in the current frame whose name equals name, or clears the selection
     * when none does; name must not be null.
     */
    public void selectByName(String name) {
        Unit u = null;
        for (Unit cu : mScene.currentFrame().getUnits()) {
            if (name.equals(cu.getName())) {
                u = cu;
                break;
            }
        }
        selectUnit(u);
    }

}
