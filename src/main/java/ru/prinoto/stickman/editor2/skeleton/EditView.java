/*
 * Shows the current stick-figure unit for editing. It draws each edge's bitmap, then the skeleton
 * lines and nodes, over a tiled checker background, and turns touches into point drags, panning or
 * pinch zoom. onTouchEvent sends multi-finger input to the scale detector and single-finger input
 * to free-edge handling while the unit holds unattached free edges, otherwise to point editing.
 * Both single-finger paths map the pointer through inverseTransform, then share mCaptured,
 * mTouchOffset and the mLastX/mLastY pan anchor: these are set on ACTION_DOWN, read on ACTION_MOVE
 * and cleared on ACTION_UP. makeThumb reuses onDraw in preview mode to render a square thumbnail.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import ru.prinoto.stickman.editor2.widget2.NavigableView;

public class EditView extends NavigableView {

    /**
     * Distance in scene units (pointer coordinates after inverseTransform) within which a touch
     * grabs a point or free-edge end. It is also the margin added on every side of a free edge's
     * box when hit-testing.
     */
    public static final int CAPTURE_RAD = 60;
    /**
     * Sizes in screen pixels. Drawing divides them by the matrix scale, so markers keep the same
     * on-screen size at any zoom.
     */
    private static final int EXPOSE_RADIUS = 30;
    private static final int NODE_RADIUS = 8;
    private static final int NODE_RADIUS_ACTIVE = 12;
    private static final int COLOR_NODE_SLAVE = Color.parseColor("#ff2600");
    private static final int COLOR_NODE_MASTER = Color.parseColor("#88e20d");
    public static final int COLOR_NODE_COMMON = Color.parseColor("#00b2ff");
    private static final int COLOR_NODE_INVISIBLE = Color.parseColor("#999999");
    private static final int COLOR_NODE_ACTIVE = Color.parseColor("#ffaf3b");

    private static final int COLOR_UNEDITABLE_SKEL = Color.parseColor("#909090");
    private static final int COLOR_HEAD_SKEL = Color.parseColor("#ef00a0");

    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Scene-space bottom-right corner of the checker background: screen size divided by the
     * default multiplier, plus 5.
     */
    private float[] mBorderBottomRight;

    /**
     * Told about selection changes by selectPoint and resetSelection; onSelected fires only for
     * non-base points.
     */
    public static interface SelectedCallback {
        public void onSelected(EditPoint selected);
        public void onUnselected();
    }

    /*
     * -- Processing
     */

    // set after a pinch gesture so the remaining pointer doesn't move anything until release
    private boolean mStopMoving;

    // captured point
    private EditPoint mCaptured;
    
    /**
     * Pointer minus the grabbed anchor at touch-down, subtracted on each move so the grabbed item
     * keeps its position under the finger instead of jumping to it.
     */
    private float[] mTouchOffset = new float[] {0, 0}; 
    /**
     * A value of -1 in both means there is no pan anchor, and moves then do not shift the view.
     */
    private float mLastX = -1;
    private float mLastY = -1;

    /**
     * The free edge being dragged in attaching mode, kept apart from the unit's active edge.
     */
    private EditEdge mActiveFreeEdge;
    private EditEdge mActiveUnitEdge;
    private EditPoint mSelectedPoint;
    private SelectedCallback mSelectedCallback;

    private PaintFlagsDrawFilter mPaintFilter;
    private Paint mPaint;
    private Paint mBgPaint;
    private Paint mGrayscalePaint;
    private Canvas mCanvas;
    
    private Shader mBG;
    
    private boolean mExposeVacantPoints = false;

    private boolean mPreviewMode = false;

    private boolean mClickAttachMode = false;
    
    /**
     * When true, captured points are still selected, but no undo is written, drags do not move
     * them and the skeleton is drawn gray.
     */
    public boolean mEditBitmapsOnly = false;

    /**
     * Set whenever a point is captured; nothing in this class clears it.
     */
    public boolean mTweaked = false;

    public EditView(final Context context) {
        super(context);
        init();
    }

    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void init() {
        super.init();
        // Must come before mBorderBottomRight and screenCenter use it; getMultiplier is overridden
        // below to return a square root.
        mDefaultMultiplier = getMultiplier();

        mCanvas = new Canvas();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
        mPaint.setColor(Color.RED);

        mBgPaint = new Paint();
        
        mGrayscalePaint = new Paint();
        mGrayscalePaint.setAntiAlias(true);
        mGrayscalePaint.setStyle(Paint.Style.STROKE);
        mGrayscalePaint.setStrokeWidth(3);
        mGrayscalePaint.setColor(Color.RED);
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns every colour drawn with this paint into gray.
        cm.setSaturation(0);
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
        mGrayscalePaint.setColorFilter(cf);
        
        mScaleGestureDetector = new ScaleGestureDetector(
                getContext(), new SceneScaleGestureListener());

        mBorderBottomRight = new float[] {ScrProps.screenWidth / mDefaultMultiplier + 5, ScrProps.screenHeight / mDefaultMultiplier + 5};

        // Adds bitmap filtering to every draw on a canvas using this filter, so scaled edge
        // bitmaps are smoothed.
        mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);

        updateSettings();

        // The checker tile repeats in both directions to fill whatever rectangle mBgPaint draws.
        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.checkers_weak);
        mBgPaint.setShader(new BitmapShader(bg, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }


    /**
     * Attaching mode lasts as long as the unit holds at least one free edge, and it switches
     * onTouchEvent's routing.
     */
    public boolean isAttachingMode() {
        return unit().mFreeEdges.size() != 0;
    }

    public EditEdge getActiveEdge() {
        return mActiveUnitEdge;
    }

    public EditPoint getSelectedPoint() {
        return mSelectedPoint;
    }

    public void writeUndo() {
        UnitDrawingScene.getInstance().writeUndo();
    }

    public void updateSettings() {
    }

    public EditUnit unit() {
        return UnitDrawingScene.getInstance().unit();
    }


    /**
     * Reads the horizontal scale entry as the zoom. At zoom 2, NODE_RADIUS 8 becomes 4 scene
     * units, which is still 8 pixels on screen.
     */
    static private float getMatrixMultiplier(Matrix mtx) {
        float[] matrixValues = new float[9];
        mtx.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    private void processPointEditingTouch(MotionEvent event) {
        float[] pointerLoc = new float[]{event.getX(), event.getY()};
        inverseTransform(pointerLoc);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleCommonTouchDown(pointerLoc);
                break;

            case MotionEvent.ACTION_MOVE:
                // Set when a pinch ends, so the finger still down cannot drag anything until
                // ACTION_UP.
                if(mStopMoving) {
                    return;
                }

                // With nothing captured, a move pans by the distance from the anchor. A capture
                // sets the anchor to -1, so a captured point in bitmap-only mode leaves both the
                // point and the view still.
                if(mCaptured == null || mEditBitmapsOnly) {
                    if (mLastX != -1 || mLastY != -1) {
                        shift(pointerLoc[0] - mLastX, pointerLoc[1] - mLastY);
                    }
                } else {
                    // Touching at (105,100) on a point at (100,100) gives offset (5,0). Moving the
                    // finger to (125,110) then places the point at (120,110).
                    moveSelected(pointerLoc[0] - mTouchOffset[0], pointerLoc[1] - mTouchOffset[1]);
                }
                break;

            // Capture and offset are dropped, but the selection stays, so the point remains
            // highlighted.
            case MotionEvent.ACTION_UP:
                mStopMoving = false;
                mCaptured = null;

                mTouchOffset[0] = 0;
                mTouchOffset[1] = 0;
                break;
        }

        invalidate();
    }


    /**
     * Captures the nearest point if it lies strictly inside CAPTURE_RAD; 59 units away captures,
     * 60 does not. Otherwise it clears the selection and stores a pan anchor. With no points it
     * returns at once, and any earlier anchor is kept.
     */
    private void handleCommonTouchDown(float[] pointerLoc) {
        EditPoint point = findNearestPoint(pointerLoc[0], pointerLoc[1]);

        if(point == null) {
            return;
        }

        if(MathUtils.getLength(pointerLoc[0], pointerLoc[1], point.x, point.y) < CAPTURE_RAD) {
            mTweaked = true;

            mLastX = -1;
            mLastY = -1;

            mTouchOffset[0] = pointerLoc[0] - point.x;
            mTouchOffset[1] = pointerLoc[1] - point.y;
            mCaptured = point;
            // The undo snapshot is taken before the drag starts, so one undo restores the point's
            // position before the drag.
            if(!mEditBitmapsOnly) {
                writeUndo();
            }
            // selectPoint also updates the active edge from the captured point.
            selectPoint(mCaptured);
        } else {
            setActiveEdge(null);
            mCaptured = null;
            selectPoint(null);

            mLastX = pointerLoc[0];
            mLastY = pointerLoc[1];
        }
    }

    public void editSelectedPoint() {
        if(mSelectedPoint != null) {
            EditPointDialog diag = new EditPointDialog(getContext(), mSelectedPoint);
            diag.show();
        }
    }

    public boolean hasSelected() {
        return mSelectedPoint != null || mActiveUnitEdge != null;
    }

    /**
     * Keeps the view's active edge and the unit's in step.
     */
    public void setActiveEdge(EditEdge edge) {
        mActiveUnitEdge = edge;
        unit().mActiveEdge = edge;
    }

    /**
     * Clears the pan anchor as well, so the next move after a reset cannot pan from a stale
     * position.
     */
    public void reset() {
        UnitDrawingScene.getInstance().reset();
        resetSelection();

        mLastX = -1;
        mLastY = -1;

        invalidate();
    }

    public void setOnSelectedCallback(SelectedCallback callback) {
        mSelectedCallback = callback;
    }

    /**
     * Turning the mode on shows the vacant-point markers, and turning it off hides them.
     */
    public void setOnClickAttachMode(boolean clickAttachMode) {
        mClickAttachMode = clickAttachMode;
        toggleVacantPoints(clickAttachMode);
    }

    public void toggleVacantPoints(boolean expose) {
        mExposeVacantPoints = expose;
        invalidate();
    }

    /**
     * The point is stored even when it is null or a base point; the callback then gets
     * onUnselected. The active edge always becomes unit().getUpperEdgeOf(point), null included.
     */
    public void selectPoint(EditPoint point) {
        mSelectedPoint = point;

        if(mSelectedCallback != null) {
            if(point != null && !point.isBase()) {
                mSelectedCallback.onSelected(mSelectedPoint);
            } else {
                mSelectedCallback.onUnselected();
            }
        }

        setActiveEdge(unit().getUpperEdgeOf(point));
    }

    public void resetSelection() {
        mCaptured = null;
        mSelectedPoint = null;

        mActiveUnitEdge = null;
        mActiveFreeEdge = null;

        if(mSelectedCallback != null) {
            mSelectedCallback.onUnselected();
        }

        invalidate();
    }

    public void deleteSelected() {
        // Null and base points are never deleted. The undo snapshot is written before the point is
        // removed.
        if(isPointDeletable(mSelectedPoint)) {
            writeUndo();
            unit().deletePoint(mSelectedPoint);
            resetSelection();
        }
    }

    public void moveSelected(float x, float y) {
        if(mSelectedPoint != null) {
            // The move is handed to the unit returned by the captured point's getOwnUnit().
            mCaptured.getOwnUnit().move(mCaptured, x, y);
        }
    }

    public void moveUnitToCenter() {
        float[] center = screenCenter();

        // First shifts the base point to the origin, then to the screen centre. A base at (40,70)
        // with centre (180,320) moves by (-40,-70), then by (180,320), ending at (180,320).
        unit().moveWhole(-unit().getBasePoint().x, -unit().getBasePoint().y);
        unit().moveWhole(center[0], center[1]);
        unit().updateAssets();
        invalidate();
    }

    private boolean isPointDeletable(EditPoint p) {
        return p != null && !p.isBase();
    }

    /**
     * Screen centre in scene units at the default zoom: a 1080-pixel width with multiplier 1.5
     * gives x = 360.
     */
    private float[] screenCenter() {
        return new float[] {
              ScrProps.screenWidth / (2 * mDefaultMultiplier),
              ScrProps.screenHeight / (2 * mDefaultMultiplier)
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing in the layout editor, where the scene singleton is not set up.
        if (isInEditMode()) {
            return;
        }

        canvas.setDrawFilter(mPaintFilter);
        canvas.setMatrix(mMatrix);

        // Preview mode leaves out the background, skeleton and markers, so only the edge bitmaps
        // are drawn, as makeThumb needs.
        if (!mPreviewMode) {
            canvas.drawColor(Color.parseColor("#f2f2f2"));
            canvas.drawRect(0, 0, mBorderBottomRight[0], mBorderBottomRight[1], mBgPaint);
        }

        drawUnit(canvas);

        if (mPreviewMode) {
            return;
        }

        drawUnitSkeleton(canvas);

        if (mExposeVacantPoints) {
            drawVacantPoints(canvas);
        }
    }

    private void drawVacantPoints(Canvas canvas) {
        // Each point in the unit gets a translucent green disc (alpha 196 of 255). The shared
        // paint is left filled and translucent afterwards.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#51be00"));
        mPaint.setAlpha(196);

        for (EditPoint p : unit().mPoints) {
            canvas.drawCircle(p.x, p.y, EXPOSE_RADIUS / getMatrixMultiplier(mMatrix), mPaint);
        }
    }

    void drawUnit(Canvas canvas) {
        // Alpha is put back to opaque because drawVacantPoints leaves the shared paint at 196.
        mPaint.setAlpha(255);
        for (EditEdge edge : unit().mEdges) {
            // Only the first picture's bitmap is drawn, placed by the edge's matrix; edges without
            // a bitmap are skipped.
            Bitmap b = edge.mPicture.first().mBitmap;
            if (b != null) {
                canvas.drawBitmap(b, edge.matrix(), mPaint);
            }
        }
    }

    public void drawUnitSkeleton(Canvas canvas) {
        // draw edges
        for(EditEdge e : unit().mEdges) {
            // Colour order: gray in bitmap-only mode, then pink for edges ending at a point named
            // "head", otherwise the common blue.
            mPaint.setColor(mEditBitmapsOnly ? COLOR_UNEDITABLE_SKEL : "head".equals(e.mEnd.mSemanticName) ? COLOR_HEAD_SKEL : COLOR_NODE_COMMON);
            // Six screen pixels wide at any zoom.
            mPaint.setStrokeWidth(6 / getMatrixMultiplier(mMatrix));
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(e.mStart.x, e.mStart.y, e.mEnd.x, e.mEnd.y, mPaint);
        }

        // draw points
        for(EditPoint p : unit().mPoints) {
            boolean active = p == mSelectedPoint;
            // Colour order: bitmap-only gray, selected orange, fixed gray, then mAttachable 0, 1
            // or 2. Any other value keeps the colour set by the previous draw.
            if (mEditBitmapsOnly) {
                mPaint.setColor(COLOR_UNEDITABLE_SKEL);
            } else if (active) {
                mPaint.setColor(COLOR_NODE_ACTIVE);
            } else if (p.mFixed) {
                mPaint.setColor(COLOR_NODE_INVISIBLE);
            } else {
                switch (p.mAttachable) {
                    case 0:
                        mPaint.setColor(COLOR_NODE_COMMON);
                        break;
                    case 1:
                        mPaint.setColor(COLOR_NODE_MASTER);
                        break;
                    case 2:
                        mPaint.setColor(COLOR_NODE_SLAVE);
                        break;
                }
            }

            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(p.x, p.y,
                    (active ? NODE_RADIUS_ACTIVE : NODE_RADIUS) / getMatrixMultiplier(mMatrix), mPaint);

            // draw circle
            if (p.isBase()) {
                // Base points get an extra ring of radius 17 screen pixels around the filled node.
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(4 / getMatrixMultiplier(mMatrix));
                canvas.drawCircle(p.x, p.y, (NODE_RADIUS_ACTIVE + 5) / getMatrixMultiplier(mMatrix), mPaint);
            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Any event with two or more pointers goes only to the scale detector. An
        // IllegalArgumentException it throws is swallowed, so the event is just dropped.
        if(event.getPointerCount() >= 2) {
            try {
                mScaleGestureDetector.onTouchEvent(event);
            } catch (IllegalArgumentException iae) {
            }
        } else if(event.getPointerCount() <= 2){
            if(isAttachingMode()) {
                processFreeEdgeTouch(event);
            } else {
                processPointEditingTouch(event);
            }
        }

        // Always consumes the event so the view keeps getting the rest of the gesture.
        return true;
    }



    /**
     * Scales from the matrix and focus saved when the pinch began, not from the matrix after each
     * step.
     */
    class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        float[] mCenter; // use separated center to make processing more clear
        private Matrix mStartScaleMatrix;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();

            // The square root damps each step: a detector factor of 1.21 becomes 1.1.
            scaleFactor = (float) Math.sqrt(scaleFactor);

            // Scaling goes ahead when the zoom is strictly between MIN_ZOOM and MAX_ZOOM, when it
            // is below MIN_ZOOM and the factor is above 1, or when it is above MAX_ZOOM and the
            // factor is below 1.
            boolean zoomInAndAllowed =
                    mScaleKoeff < MAX_ZOOM && mScaleKoeff > MIN_ZOOM;

            boolean zoomOutAndAllowed =
                    mScaleKoeff < MIN_ZOOM && scaleFactor > 1;

            boolean zoomInAndAllowed2 =
                    mScaleKoeff > MAX_ZOOM && scaleFactor  < 1;

            if (zoomInAndAllowed || zoomOutAndAllowed || zoomInAndAllowed2) {

                // Normally set by onScaleBegin; this only covers the case where it is missing.
                if (mCenter == null) {
                    mCenter = new float[]{detector.getFocusX(), detector.getFocusY()};
                }
                simpleScale(mScaleKoeff * scaleFactor, mCenter, mStartScaleMatrix);
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mStartScaleMatrix = new Matrix(mMatrix);
            mCenter = new float[]{detector.getFocusX(), detector.getFocusY()};
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Stops the finger still down from dragging; cleared on the next ACTION_UP.
            mStopMoving = true;

            mCenter = null;
            mStartScaleMatrix = null;
        }

    }

    public FreeEdge addFreeEdge(int x, int y) {
        FreeEdge rawEdge = new FreeEdge();
        // The new edge runs 100 units to the right of (x,y). Adding it puts the view into
        // attaching mode.
        rawEdge.setPoints(new EditPoint(x, y), new EditPoint(x + 100, y));

        unit().mFreeEdges.add(rawEdge);

        invalidate();

        return rawEdge;
    }

    static public interface IContextMenuCallback {
        public void addMenuItems(ContextMenu menu);
        public void onContextItemSelected(MenuItem item);
    }


    /**
     * Touch handling while free edges are waiting to be attached:
     * drags an edge or its end point, otherwise pans the view.
     * On release the dragged edge is attached to the unit if possible.
     */
    private void processFreeEdgeTouch(MotionEvent me) {
        float[] pointerLoc = {me.getX(), me.getY()};
        inverseTransform(pointerLoc);

        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleFreeEdgeTouchDown(pointerLoc);
                break;

            case MotionEvent.ACTION_MOVE:
                if (mStopMoving) {
                    return;
                }

                float x = pointerLoc[0] - mTouchOffset[0];
                float y = pointerLoc[1] - mTouchOffset[1];

                // With the end captured, the end point follows the raw pointer. Otherwise the
                // whole edge moves so its start sits at the pointer minus the offset.
                if(mActiveFreeEdge != null) {
                    if (mCaptured != null) {
                        mActiveFreeEdge.moveEndPoint(pointerLoc[0], pointerLoc[1]);
                    } else {
                        mActiveFreeEdge.move(x, y);
                    }
                } else {
                    // offset
                    if (mLastX != -1.0F || mLastY != -1.0F) {
                        shift(pointerLoc[0] - mLastX, pointerLoc[1] - mLastY);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                mStopMoving = false;
                // Hides the vacant-point markers shown when an edge was grabbed.
                mExposeVacantPoints = false;

                if (mCaptured != null) {
                    mCaptured = null;
                }

                // drag and drop edges in free state
                mTouchOffset[0] = 0;
                mTouchOffset[1] = 0;

                if(mActiveFreeEdge != null) {
                    // The index is taken before tryAttach, and the edge is removed only if it
                    // attached. A failed edge stays free and keeps attaching mode on.
                    int ind = unit().mFreeEdges.indexOf(mActiveFreeEdge);
                    boolean result = unit().tryAttach(mActiveFreeEdge);
                    if(result) {
                        unit().mFreeEdges.remove(ind);
                    }
                    mActiveFreeEdge = null;
                }
                break;
        }
        invalidate();
    }

    /**
     * Checks in order: an end point within CAPTURE_RAD of any free edge, then a hit on an edge's
     * inflated box, then a start point. If all miss, it stores a pan anchor.
     */
    private void handleFreeEdgeTouchDown(float[] pointerLoc) {
        for (EditEdge e : unit().mFreeEdges) {
            if (e.mEnd.distance(pointerLoc[0], pointerLoc[1]) < CAPTURE_RAD) {
                writeUndo();
                mActiveFreeEdge = e;
                mCaptured = e.mEnd;
                mLastX = -1;
                mLastY = -1;

                // prepare to move
                mTouchOffset[0] = pointerLoc[0] - mActiveFreeEdge.mStart.x;
                mTouchOffset[1] = pointerLoc[1] - mActiveFreeEdge.mStart.y;

                return;
            }
        }

        // A box hit grabs the whole edge and shows the vacant points it can attach to.
        FreeEdge captured = (FreeEdge) findFreeEdgeInPoint(pointerLoc);
        if(captured != null) {
            grabFreeEdge(captured);

            // prepare to move
            mTouchOffset[0] = pointerLoc[0] - mActiveFreeEdge.mStart.x;
            mTouchOffset[1] = pointerLoc[1] - mActiveFreeEdge.mStart.y;

            mExposeVacantPoints = true;
            return;
        } else {
            for(EditEdge e : unit().mFreeEdges) {
                if(e.mStart.distance(pointerLoc[0], pointerLoc[1]) < CAPTURE_RAD) {
                    writeUndo();
                    mActiveFreeEdge = e;
                    mLastX = -1;
                    mLastY = -1;

                    // prepare to move
                    mTouchOffset[0] = pointerLoc[0] - mActiveFreeEdge.mStart.x;
                    mTouchOffset[1] = pointerLoc[1] - mActiveFreeEdge.mStart.y;

                    return;
                }
            }

            mActiveFreeEdge = null;
            mLastX = pointerLoc[0];
            mLastY = pointerLoc[1];
        }
    }

    /**
     * Writes undo and clears the pan anchor but sets no offset; callers set mTouchOffset
     * themselves.
     */
    public void grabFreeEdge(FreeEdge edge) {
        writeUndo();
        mActiveFreeEdge = edge;
        mLastX = -1;
        mLastY = -1;
    }


    private EditEdge findFreeEdgeInPoint(float[] pointerLoc) {
        for(EditEdge e : unit().mFreeEdges) {
            // The box is sorted so reversed edges still work, then grown by CAPTURE_RAD. An edge
            // from (100,100) to (200,100) is hit for x 40..260 and y 40..160. The first match in
            // list order wins.
            RectF rect = new RectF(e.mStart.x, e.mStart.y, e.mEnd.x, e.mEnd.y);
            rect.sort();
            rect.inset(-CAPTURE_RAD, -CAPTURE_RAD);

            if(rect.contains(pointerLoc[0], pointerLoc[1])) {
                return e;
            }
        }
        return null;
    }

    /*
     * Find the point closest to the given location.
     * Could be heavy if there are many points!
     */
    private EditPoint findNearestPoint(float x, float y) {
        EditPoint result = null;
        for(EditPoint p : unit().mPoints) {
            if(result == null) {
                result = p;
            } else {
                double l1 = Math.hypot(p.x - x, p.y - y);
                double l2 = Math.hypot(result.x - x, result.y - y);
                if(l1 < l2) {
                    result = p;
                }
            }
        }
        return result;
	}

    @Override
    protected float getMultiplier() {
        // Square root of the base multiplier: 2.25 becomes 1.5.
        return (float) Math.sqrt(super.getMultiplier());
    }

	private void setPreviewMode(boolean previewMode) {
        mPreviewMode = previewMode;

        // Each switch calls resetViewport; makeThumb shifts mMatrix and draws between the two
        // calls.
        resetViewport();
    }

	@SuppressLint("WrongCall")
	public Bitmap makeThumb(final int rect) {
        RectF dstRect = new RectF();

        int startX = (int) unit().getBasePoint().x;
        int startY = (int) unit().getBasePoint().y;

        for (EditEdge edge : unit().mEdges) {
            RectF eb = edge.getBoundingBox();
            eb.inset(-50, -50);
            dstRect.union(eb);
        }

        Matrix matrix = new Matrix();
        // This uses getMultiplier, not the current zoom: multiplier 1.5 maps a box spanning 0..200
        // to 0..300 pixels.
        matrix.setScale(getMultiplier(), getMultiplier());
        matrix.mapRect(dstRect);

        dstRect.intersect(0, 0, ScrProps.screenWidth, ScrProps.screenHeight);
        Bitmap before = Bitmap.createBitmap((int)dstRect.width(), (int)dstRect.height(), Bitmap.Config.ARGB_8888);
        before.eraseColor(Color.WHITE);
        Canvas beforeC = new Canvas(before);
        beforeC.setDrawFilter(mPaintFilter);
        setPreviewMode(true);
        // Moves the box's top-left to the bitmap origin so the render starts at (0,0).
        mMatrix.postTranslate(-dstRect.left, -dstRect.top);
        onDraw(beforeC);
        setPreviewMode(false);

        BitmapUtils.debugSave(before, "ops");

        float sx = (float) rect / (float) before.getWidth();
        float sy = (float) rect / (float) before.getHeight();

        Matrix thumbMatrix = new Matrix();
        // The smaller factor keeps the aspect ratio. A 300x150 render with rect 120 gives s = 0.4,
        // drawn 120x48 at the top-left, with the rest left white.
        float s = Math.min(sx, sy);
        thumbMatrix.setScale(s, s);

        Bitmap thumb = Bitmap.createBitmap(rect, rect, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.WHITE);
        Canvas c = new Canvas(thumb);
        c.drawBitmap(before, thumbMatrix, null);

        return thumb;
    }


}
