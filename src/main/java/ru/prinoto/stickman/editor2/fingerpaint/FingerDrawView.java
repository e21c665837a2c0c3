/*
 * A finger-drawing canvas that records each stroke or shape as a command in a CommandsQueue and
 * replays the queue into an offscreen working bitmap, which onDraw copies to the screen under a
 * live preview of the curve being drawn. Touch events go first to a double-tap detector, then to
 * the superclass transforms in MOVE mode, and otherwise to the down/move/up handlers that build a
 * BezierCurve and commit it as a PathCommand or EraseCommand. Stored commands are relative to
 * calcEdgeLineStart, so every replay passes that point as the offset. Any change to the queue
 * should end in update(), which clears the bitmap, replays every command and invalidates.
 * getBitmapResult and getBgResult render the queue into a cropped image, a thumbnail and an
 * optional shifted copy of the history.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

import java.util.Iterator;

import ru.prinoto.stickman.editor2.fingerpaint.commands.BitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.EraseCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.ICommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.skeleton.BonePicture;
import ru.prinoto.stickman.editor2.skeleton.EditView;
import ru.prinoto.stickman.editor2.skeleton.MathUtils;
import ru.prinoto.stickman.editor2.tools.points.BezierControl;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.widget2.Movement;
import ru.prinoto.stickman.editor2.widget2.PictureMoverView;

public class FingerDrawView extends PictureMoverView  {

    /**
     * Scale factor for the initial edge bitmap and its padding in setEdgeInitialBitmap; a 100x80
     * bitmap with padding 5,3 becomes 200x160 placed at (-10,-6).
     */
    public static float SCALE = 2;

    public static int MAX_BRUSH_OFFSET = EnvUtils.isTablet() ? 180 : 120;
    /**
     * onTouchMove ignores a move unless x or y has changed by at least this many pixels since the
     * last accepted point.
     */
    private static final float TOUCH_TOLERANCE = 3;
    /**
     * Scratch rectangle reused by onDraw for layer bounds and demo text placement so no allocation
     * happens per frame; being static, all instances share it.
     */
    private static RectF mOpsRectF = new RectF();
    private static final int DIM = Color.parseColor("#ff444444");

    // attrs
    int mBmX;
    /**
     * Top-left of the working area in view coordinates, set by setupWorkingAreas and read by
     * calcEdgeLineStart and the crop in getBitmapResult.
     */
    int mBmY;
    // draw
    private Canvas mWorkingBitmapCanvas;
    /**
     * Screen-sized ARGB_8888 bitmap holding every committed command, created on the first
     * clearWorkingBitmap and reused afterwards; onDraw copies it at 0,0.
     */
    private Bitmap mWorkingBitmap;
    private Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    // colors
    int mBgColor = Color.WHITE;
    int mBrushColor = Color.RED;
    // brush
    private float mStartX;
    /**
     * Anchor of the current gesture, already shifted by mBrushOffset; LINE, SQUARE and CIRCLE
     * rebuild their shape from it on every move.
     */
    private float mStartY;
    /**
     * Last accepted touch point; Float.MIN_VALUE in either field means no gesture is in progress,
     * and onDraw then skips the crosshair.
     */
    private float mX = Float.MIN_VALUE, mY=Float.MIN_VALUE;

    private Path mBrushDemo = new Path();
    /**
     * Demo S-curve and the rectangle drawn behind it, both built in setupWorkingAreas and shown
     * only while mDrawDemoLine is set.
     */
    private Path mBrushDemoDim = new Path();

    /**
     * Subtracted from y in onTouchDown and onTouchMove so the stroke lands above the finger.
     */
    int mBrushOffset = 0;

    /**
     * Curve being drawn by the current gesture; null between gestures and in MOVE or CPICKER mode.
     */
    private BezierCurve mCurrentCurve;


    /**
     * Brush paint whose colour, alpha and style are rewritten by every onDraw according to the
     * mode; onTouchUp copies its colour and stroke width into the committed curve, so the values
     * set by the last onDraw are the ones saved.
     */
    Paint mPaint = new Paint();
    private Paint mDimPaint = new Paint();
    private Paint mEdgePaint = new Paint();
    private Paint mTextPaint = new Paint();
    /**
     * Copy of mPaint used as the saveLayer paint so that translucency is applied once to the whole
     * composited shape.
     */
    private Paint mLayerAlphaPaint = new Paint();

    /**
     * Tiled checkers pattern put on the demo stroke in ERASE mode.
     */
    private Shader mCheckersShader;
    public String mDemoText = "";

    /**
     * Length of the horizontal edge line; calcEdgeLineStart centres the line in the working area,
     * and 0 hides it.
     */
    int mEdgeLength = 300;

    /**
     * Committed commands, stored relative to calcEdgeLineStart; setPicture and setHistory replace
     * the queue object itself.
     */
    public CommandsQueue mCommandsQueue = new CommandsQueue();


    // attrs
    boolean mBackground = false;

    /**
     * Four rectangles around the working area, filled with DIM unless mFullScreen is set.
     */
    private Path mDimArea = new Path();

    /**
     * Size of the working area; also the crop size in getBitmapResult.
     */
    private int mAreaWidth, mAreaHeight;

    private GestureDetector mGestureDetector;
    /**
     * Pale onion-skin bitmap drawn beneath the queue with no offset; it is not in the queue, so
     * undo and eraseAllCommand leave it in place.
     */
    private BitmapCommand mOnionCommand;
    private boolean mFullScreen = false;
    /**
     * Reused to measure the preview path length that fades the crosshair in onDraw.
     */
    private PathMeasure mPathMeasure = new PathMeasure();


    public FingerDrawView(Context context) {
        super(context);
        init();
    }

    public FingerDrawView(Context context, AttributeSet attrs) {
        super(context);
        init();
    }

    /**
     * Sets up the paints, the checkers shader, the working areas, the transform listener and the
     * double-tap detector; both constructors call it.
     */
    @Override
    public void init() {
        super.init();

        mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);

        mDimPaint.setColor(DIM);
        mDimPaint.setStyle(Paint.Style.FILL);

        Bitmap checkersBmp = BitmapFactory.decodeResource(getResources(), R.drawable.checkers);
        // REPEAT in both directions tiles the small checkers bitmap across whatever path uses the
        // shader.
        mCheckersShader = new BitmapShader(checkersBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        mTextPaint.setTextSize(EnvUtils.isTablet() ? 50 : 30);
        mTextPaint.setColor(getContext().getResources().getColor(R.color.medium_grey));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mEdgePaint.setAntiAlias(true);

        mWorkingBitmapCanvas = new Canvas();

        // Areas are computed from ScrProps screen size, not from the view's own size.
        setupWorkingAreas();

        // Only the incremental callbacks act: each applies its delta to every command and replays
        // the bitmap, so deltas must not be accumulated; the absolute values are ignored.
        setOnTransformListener(new PictureMoverView.OnTransformListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onScale(float scale) {
            }

            @Override
            public void onScaleDif(float scale) {
                scaleEverything(scale);
            }

            @Override
            public void onRotate(float degrees) {
            }

            @Override
            public void onRotateDif(float degrees) {
                rotateEverything(degrees);
            }

            @Override
            public void onMoveDif(float[] delta) {
                moveEverything(delta[0], delta[1]);
            }

            @Override
            public void onFinish(Movement m) {
            }
        });

        // double tap in fill mode recolors the tapped shape
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The tap is converted to command coordinates by subtracting the edge line start,
                // because stored commands are relative to it; a closed shape gets a new fill
                // colour and an open one a new stroke colour. Returning true consumes the event
                // before stroke handling.
                if (mMode == FingerPaint.DRAW_MODE.FILL) {
                    Point start = calcEdgeLineStart();
                    ICommand tapped = findCommandAtPoint(e.getX() - start.x, e.getY() - start.y);
                    // The getClass() comparison accepts PathCommand itself only, not any subclass.
                    if (tapped != null && tapped.getClass() == PathCommand.class) {
                        PathCommand pc = (PathCommand) tapped;
                        if (pc.mBezierCurve.isClosed()) {
                            pc.mBezierCurve.mFillColor = mPaint.getColor();
                        } else {
                            pc.mBezierCurve.mStrokeColor = mPaint.getColor();
                        }
                        update();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Draws in list order, so later commands paint over earlier ones; corr is the offset that
     * turns stored coordinates into canvas coordinates.
     */
    public static void drawCommands(Canvas c, int[] corr, CommandsQueue cq) {
        for (ICommand cd : cq.mList) {
            cd.draw(c, corr);
        }
    }

    /**
     * Walks from newest to oldest, so the topmost shape under the point wins; erase and non-path
     * commands are skipped, and null means nothing was hit.
     */
    private ICommand findCommandAtPoint(float x, float y) {
        Iterator<ICommand> it = mCommandsQueue.mList.descendingIterator();
        while(it.hasNext()) {
            ICommand c = it.next();
            if (c instanceof EraseCommand) continue;
            if ( !(c instanceof PathCommand )) continue;
            PathCommand pc = (PathCommand) c;
            if (pc.mBezierCurve.containsExact(x, y)) {
                return pc;
            }
        }
        return null;
    }

    /**
     * The onion bitmap is drawn first so it sits under every command; exclSelected only suppresses
     * it.
     */
    private void drawCurrentCommands(Canvas canvas, boolean exclSelected) {
        if (!exclSelected && mOnionCommand != null) {
            mOnionCommand.draw(canvas, null);
        }
        drawCommands(canvas, new int[] {calcEdgeLineStart().x,calcEdgeLineStart().y}, mCommandsQueue);
    }

    /**
     * Allocates at screen size the first time and afterwards clears to transparent, then rebinds
     * the canvas so later draws target this bitmap.
     */
    void clearWorkingBitmap() {
        if (mWorkingBitmap == null) {
            mWorkingBitmap = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
        }
        else {
            mWorkingBitmap.eraseColor(Color.TRANSPARENT);
        }
        mWorkingBitmapCanvas.setBitmap(mWorkingBitmap);
    }

    /**
     * Layers, bottom to top: backdrop, committed bitmap, uncommitted preview, dim frame, edge
     * line, demo stroke, crosshair; the preview goes to the view canvas only, so nothing is
     * committed until touch up.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (isInEditMode()) return;

        // Outside background mode a fixed backdrop colour is used, and mBgColor is not shown.
        canvas.drawColor(mBackground ? mBgColor : Color.parseColor("#e0e0e0"));
        canvas.drawBitmap(mWorkingBitmap, 0, 0, mBitmapPaint);

        // ERASE previews with the background colour at full opacity, which onTouchUp then stores
        // as the erase stroke colour.
        if (mMode == FingerPaint.DRAW_MODE.ERASE) {
            mPaint.setColor(mBgColor);
            mPaint.setAlpha(255);
        } else {
            mPaint.setColor(mBrushColor);
            mPaint.setAlpha(mBrushOpacity);
        }

        Path path = null;
        if (mCurrentCurve != null) {
            // The path is rebuilt from the current points on every frame.
            mCurrentCurve.updatePath(false);
            path = mCurrentCurve.getPath();
            switch (mMode) {
                case FILL:
                case SQUARE:
                    // Opaque shapes are drawn directly; SQUARE adds a stroke over its fill, so its
                    // edge extends half a stroke width outside the rectangle.
                    if (mBrushOpacity == 255) {
                        mPaint.setStyle( Paint.Style.FILL);
                        canvas.drawPath(path, mPaint);
                        if (mMode == FingerPaint.DRAW_MODE.SQUARE) {
                            mPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawPath(path, mPaint);
                        }
                    } else {
                        // Translucent shapes are drawn opaque into a layer that is then composited
                        // at mBrushOpacity, so the fill and stroke overlap does not double the
                        // alpha. The bounds grow by a full stroke width so the stroke is not
                        // clipped: bounds 100..200 with width 12 give a layer of 88..212.
                        mPaint.setAlpha(255);
                        mLayerAlphaPaint.set(mPaint);
                        mLayerAlphaPaint.setAlpha(mBrushOpacity);
                        path.computeBounds(mOpsRectF, false);
                        mOpsRectF.inset(-mPaint.getStrokeWidth(), -mPaint.getStrokeWidth());
                        canvas.saveLayer(mOpsRectF, mLayerAlphaPaint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
                        mPaint.setStyle( Paint.Style.FILL);
                        canvas.drawPath(path, mPaint);
                        if (mMode == FingerPaint.DRAW_MODE.SQUARE) {
                            mPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawPath(path, mPaint);
                        }
                        canvas.restore();
                        // Restores the brush alpha that was forced to 255 for drawing inside the
                        // layer.
                        mPaint.setAlpha(mBrushOpacity);
                    }
                    break;
                case CIRCLE:
                    mPaint.setStyle( Paint.Style.FILL);
                    canvas.drawPath(path, mPaint);
                    break;
                case LINE:
                case BRUSH:
                case ERASE:
                    mPaint.setStyle( Paint.Style.STROKE);
                    canvas.drawPath(path, mPaint);
            }
        }

        if (!mFullScreen) {
            canvas.drawPath(mDimArea, mDimPaint);
        }

        // In picture mode a 10px horizontal line of length mEdgeLength is drawn from
        // calcEdgeLineStart.
        if (!mBackground && mEdgeLength != 0) {
            mEdgePaint.setColor(EditView.COLOR_NODE_COMMON);
            mEdgePaint.setAlpha(255);
            mEdgePaint.setStyle(Paint.Style.STROKE);
            mEdgePaint.setStrokeWidth(10);
            Point p = calcEdgeLineStart();
            canvas.drawLine(p.x, p.y, p.x + mEdgeLength, p.y, mEdgePaint);
            mEdgePaint.setStyle(Paint.Style.FILL);
        }

        // The demo sits on a white rectangle; in ERASE mode the checkers shader makes the stroke
        // visible, and it is cleared afterwards so real strokes do not use it.
        if (mDrawDemoLine) {
            mDimPaint.setColor(Color.WHITE);
            canvas.drawPath(mBrushDemoDim, mDimPaint);
            mDimPaint.setColor(DIM);
            if (mMode == FingerPaint.DRAW_MODE.ERASE) {
                mPaint.setShader(mCheckersShader);
            }

            mPaint.setStyle(Paint.Style.STROKE);

            canvas.drawPath(mBrushDemo, mPaint);
            mPaint.setShader(null);

            mBrushDemo.computeBounds(mOpsRectF, true);
            // Centres the text over the demo bounds, with the baseline 10px below their top.
            canvas.drawText(mDemoText, mOpsRectF.left + (mOpsRectF.width() - mTextPaint.measureText(mDemoText)) / 2.0f, mOpsRectF.top + 10, mTextPaint);
        }

        // Crosshair at the last touch point whose alpha falls by 2 per pixel of preview length: a
        // 50px path gives 155, and from about 128px the value clamps to 0.
        if (mX != Float.MIN_VALUE && mY != Float.MIN_VALUE && path != null) {
            mPathMeasure.setPath(path, false);
            int dist = (int)(255 - mPathMeasure.getLength() * 2);
            int alpha = dist < 0 ? 0 : dist;
            mEdgePaint.setStrokeWidth(3);
            mEdgePaint.setAlpha(alpha);
            mEdgePaint.setStyle(Paint.Style.STROKE);
            int off = 10;
            canvas.drawLine(mX - off, mY, mX + off, mY, mEdgePaint);
            canvas.drawLine(mX, mY - off, mX, mY + off, mEdgePaint);
        }
    }

    @Override
    public void commit() {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes the dim frame and demo path; the working bitmap keeps its original size.
        setupWorkingAreas();
    }

    /**
     * Records the offset anchor, then starts a curve for every drawing mode; MOVE and CPICKER get
     * no curve, so later moves add nothing.
     */
    private void onTouchDown(float x, float y) {
        y = y - mBrushOffset;
        mX = x;
        mY = y;

        mStartX = mX;
        mStartY = mY;

        if (mMode == FingerPaint.DRAW_MODE.MOVE || mMode == FingerPaint.DRAW_MODE.CPICKER) {
            mCurrentCurve = null;
        } else {
            mCurrentCurve = new BezierCurve();
        }
    }

    /**
     * Points are accepted only once the finger has moved 3px from the last accepted point, and mX
     * and mY advance only then. BRUSH, FILL and ERASE append points; LINE, SQUARE and CIRCLE clear
     * the curve and rebuild it from the anchor to the current point.
     */
    private void onTouchMove(final float x, float y) {
        y -= mBrushOffset;
        final float dx = x - mX;
        final float dy = y - mY;
        if (mCurrentCurve != null) {
            if (Math.abs(dx) >= TOUCH_TOLERANCE || Math.abs(dy) >= TOUCH_TOLERANCE ) {
                switch(mMode) {
                    case BRUSH:
                    case FILL:
                    case ERASE:
                        mCurrentCurve.addPoint(new BezierPoint(x, y));
                        break;
                    case LINE:
                        mCurrentCurve.clear();
                        mCurrentCurve.addPoint(new BezierPoint(mStartX, mStartY));
                        mCurrentCurve.addPoint(new BezierPoint(x, y));
                        break;
                    case MOVE:
                        moveEverything(dx, dy);
                        break;
                    case CPICKER:
                        break;
                    case SQUARE:
                        mCurrentCurve.clear();
                        mCurrentCurve.addPoint(new BezierPoint(mStartX, mStartY));
                        mCurrentCurve.addPoint(new BezierPoint(x, mStartY));
                        mCurrentCurve.addPoint(new BezierPoint(x, y));
                        mCurrentCurve.addPoint(new BezierPoint(mStartX, y));
                        mCurrentCurve.setClosed(true);
                        break;
                    case CIRCLE:
                        mCurrentCurve.clear();
                        // The radius comes from horizontal distance alone: start (100,100) and
                        // finger (160,250) give r=60 and a handle length of about 33.1, the usual
                        // factor for a cubic quarter circle.
                        float r = Math.abs(mStartX - x);
                        float cr = 0.5522847f * r;
                        // four points with control points approximating a circle
                        BezierPoint bp1 = new BezierPoint(mStartX + r, mStartY );
                        bp1.mControl1 = new BezierControl(bp1, bp1.x, bp1.y + cr);
                        bp1.mControl2 = new BezierControl(bp1, bp1.x, bp1.y - cr);

                        BezierPoint bp2 = new BezierPoint(mStartX, mStartY - r );
                        bp2.mControl1 = new BezierControl(bp2, bp2.x + cr, bp2.y);
                        bp2.mControl2 = new BezierControl(bp2, bp2.x - cr, bp2.y);

                        BezierPoint bp3 = new BezierPoint(mStartX - r, mStartY);
                        bp3.mControl1 = new BezierControl(bp3, bp3.x, bp3.y - cr);
                        bp3.mControl2 = new BezierControl(bp3, bp3.x, bp3.y + cr);

                        BezierPoint bp4 = new BezierPoint(mStartX, mStartY + r);
                        bp4.mControl1 = new BezierControl(bp4, bp4.x - cr, bp4.y);
                        bp4.mControl2 = new BezierControl(bp4, bp4.x + cr, bp4.y);

                        mCurrentCurve.addPoint(bp1);
                        mCurrentCurve.addPoint(bp2);
                        mCurrentCurve.addPoint(bp3);
                        mCurrentCurve.addPoint(bp4);

                        mCurrentCurve.setClosed(true);
                        break;
                }
                mX = x;
                mY = y;
            }
        }
    }

    private void onTouchUp(float x, float y) {
        // A tap (no curve, a trivial curve, or an end within 0.1px of the start) commits nothing.
        // In CPICKER mode a non-transparent pixel of the working bitmap under the finger is
        // broadcast locally, after checking that x and y lie inside the bitmap.
        if (mCurrentCurve == null || mCurrentCurve.isTrivial() || MathUtils.getLength(mStartX, mStartY, x, y) <= 0.1 ) {
            if (mMode == FingerPaint.DRAW_MODE.CPICKER && x >= 0 && y >= 0
                    && (int) x < mWorkingBitmap.getWidth() && (int) y < mWorkingBitmap.getHeight()) {
                int color = mWorkingBitmap.getPixel((int) x, (int) y);
                if (color != Color.TRANSPARENT) {
                    Intent i = new Intent("color_created_broadcast");
                    i.putExtra("color_created", color);
                    LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(i);
                }
            }

        }
        else {
            // Only BRUSH curves are smoothed; the last point is marked END either way.
            if (mMode == FingerPaint.DRAW_MODE.BRUSH) {
                mCurrentCurve.smooth();
            }
            mCurrentCurve.getLastPoint().mProp = BezierPoint.PROP.END;

            mCurrentCurve.setClosed(mMode == FingerPaint.DRAW_MODE.SQUARE
                    || mMode == FingerPaint.DRAW_MODE.FILL
                    || mMode == FingerPaint.DRAW_MODE.CIRCLE);

            // Regarding stroke
            boolean hasStroke = mMode == FingerPaint.DRAW_MODE.BRUSH
                    || mMode == FingerPaint.DRAW_MODE.LINE
                    || mMode == FingerPaint.DRAW_MODE.SQUARE
                    || mMode == FingerPaint.DRAW_MODE.ERASE;
            // Regarding fill
            boolean hasFill = mMode == FingerPaint.DRAW_MODE.CIRCLE
                    || mMode == FingerPaint.DRAW_MODE.FILL
                    || mMode == FingerPaint.DRAW_MODE.SQUARE ;

            mCurrentCurve.mStrokeWidth = hasStroke ? mPaint.getStrokeWidth() : 0;
            mCurrentCurve.mStrokeColor = hasStroke ? mPaint.getColor() : 0;
            mCurrentCurve.mFillColor = hasFill ? mPaint.getColor() : 0;

            ICommand dc;
            if (mMode == FingerPaint.DRAW_MODE.ERASE ) {
                dc = new EraseCommand(mCurrentCurve);
            } else {
                dc = new PathCommand(mCurrentCurve, mMode);
            }

            // Drawn into the bitmap while still in view coordinates, then shifted by minus the
            // edge line start for storage; reversing these two steps would draw the command in the
            // wrong place. Adding to the queue does not redraw.
            dc.draw(mWorkingBitmapCanvas, null);
            int[] off = new int[] {calcEdgeLineStart().x,calcEdgeLineStart().y};

            //Save the command with offset according to picture's origin
            dc.offset(-off[0], -off[1]);

            mCommandsQueue.add(dc);
        }
        // Always clears gesture state, which hides the crosshair and makes later moves without a
        // new down a no-op.
        mCurrentCurve = null;
        mX = Float.MIN_VALUE;
        mY = Float.MIN_VALUE;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Double taps in FILL mode are consumed here, and MOVE mode hands the event to the
        // superclass transforms.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        if (mMode == FingerPaint.DRAW_MODE.MOVE) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        // Actions other than down, move and up are ignored, but true is still returned so the view
        // keeps receiving the gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(x, y);
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Origin of stored command coordinates: the edge line's left end, centred horizontally and
     * vertically in the area. With mBmX=0, width 1080 and edge 300, x=390; with mBmY=0 and height
     * 1920, y=960. A new Point is returned on each call.
     */
    public Point calcEdgeLineStart() {
        final int x = mBmX + mAreaWidth / 2 - mEdgeLength / 2;
        final int y = mBmY + mAreaHeight / 2;
        return new Point(x, y);
    }

    /**
     * x and y are command coordinates relative to the edge line start; update replays the whole
     * queue.
     */
    public void addBitmapCommand(Bitmap b, int x, int y) {
        BitmapCommand bc = new BitmapCommand(b, x, y);
        mCommandsQueue.add(bc);
        update();
    }

    /**
     * Resets the canvas and adds the scaled initial image as a command
     */
    public void setEdgeInitialBitmap(Bitmap mBmp, int xPad, int yPad) {
        // Only the bitmap is cleared; commands already in the queue stay and are replayed together
        // with the new one, and no invalidate is issued.
        clearWorkingBitmap();

        mBmp =  Bitmap.createScaledBitmap(mBmp, (int)(mBmp.getWidth()*SCALE), (int)(mBmp.getHeight()*SCALE), true);
        BitmapCommand bc = new BitmapCommand(mBmp, - xPad * SCALE, - yPad * SCALE);
        bc.mName = "edge_initial";
        mCommandsQueue.add(bc);
        drawCurrentCommands(mWorkingBitmapCanvas, false);
    }

    /**
     * For onion-skinning
     */
    public void setFullInitialBitmap(Bitmap bitmap, int offXScaled, int offYScaled) {
        // The onion bitmap is placed in view coordinates at the area origin plus the offsets; a
        // null bitmap keeps any earlier onion command.
        clearWorkingBitmap();
        if (bitmap != null) {
            mOnionCommand = new BitmapCommand(bitmap, mBmX + offXScaled, mBmY + offYScaled, GraphicUtils.sPaleFilter);
        }
        drawCurrentCommands(mWorkingBitmapCanvas, false);
    }

    /**
     * Resets the canvas and adds the given full-size bitmap as a command
     */
    public void setFullInitialBitmap(Bitmap mBmp) {
        clearWorkingBitmap();
        if (mBmp != null) {

            // Subtracting the edge line start makes the bitmap land exactly at (mBmX, mBmY) once
            // replay adds that start back.
            BitmapCommand bc = new BitmapCommand(mBmp, - calcEdgeLineStart().x + mBmX, - calcEdgeLineStart().y + mBmY);
            mCommandsQueue.add(bc);
        }
        drawCurrentCommands(mWorkingBitmapCanvas, false);
    }

    /**
     * Replays only when something was undone, and returns false both when nothing was undone and
     * when the queue is now empty.
     */
    public boolean undo() {
        boolean res = mCommandsQueue.undo();
        if (res) {
            update();
        }
        return res && mCommandsQueue.size() != 0;
    }

    public Bitmap getBitmapResult() {
        // In picture mode an empty queue yields null; background mode always renders.
        boolean isEmpty = mCommandsQueue == null || mCommandsQueue.size() == 0;

        /*
         * Do not save background area if there is nothing apart from it
         */
        if (!mBackground && isEmpty) {
            return null;
        }

        Bitmap result = fullScreenResult(Bitmap.Config.ARGB_8888);
        // Crops the working area out of the full-screen render, so the area must lie inside the
        // working bitmap.
        return Bitmap.createBitmap(result, mBmX, mBmY, mAreaWidth, mAreaHeight);
    }

    /**
     * The one redraw path: clear the bitmap, replay the onion and the queue, request a repaint.
     */
    public void update() {
        clearWorkingBitmap();
        drawCurrentCommands(mWorkingBitmapCanvas, false);
        invalidate();
    }

    private Bitmap fullScreenResult(Bitmap.Config config) {
        Bitmap result = Bitmap.createBitmap(mWorkingBitmap.getWidth(), mWorkingBitmap.getHeight(), config);
        Canvas c = new Canvas(result);
        if (mBackground) {
            c.drawColor(mBgColor);
        }
        // Clamps the area origin to non-negative values; this changes the fields for later calls
        // too, and comes before calcEdgeLineStart reads them.
        mBmX = mBmX > 0 ? mBmX : 0;
        mBmY = mBmY > 0 ? mBmY : 0;
        // The working bitmap is drawn shifted by the edge line start onto a canvas of its own
        // size.
        c.drawBitmap(mWorkingBitmap, calcEdgeLineStart().x, calcEdgeLineStart().y, mBitmapPaint);

        return result;
    }

    public void setupWorkingAreas() {
        mDimArea.reset();

        if (mBackground) {
            // With pad 0 both margins are 0, so the area is the full screen and the dim rectangles
            // have zero size.
            float pad = 0;
            float heightRatio = (float)ScrProps.screenWidth / ScrProps.screenHeight;
            float mTopBot = pad / heightRatio;
            mAreaWidth = (int)(ScrProps.screenWidth - pad * 2);
            mAreaHeight = (int)(ScrProps.screenHeight - mTopBot * 2);
            mDimArea.addRect(0, 0, ScrProps.screenWidth, mTopBot, Path.Direction.CCW);
            mDimArea.addRect(0, 0, pad, ScrProps.screenHeight, Path.Direction.CCW);
            mDimArea.addRect(0, mTopBot + mAreaHeight, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);
            mDimArea.addRect(pad + mAreaWidth, 0, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);
            mBmX = (int)pad;
            mBmY = (int)mTopBot;
        } else {
            // The area is the whole screen, so mBmY works out to 0 and every dim rectangle is
            // empty.
            mAreaWidth = ScrProps.screenWidth * 1 + (int)0 + (int)0;
            mAreaHeight = ScrProps.screenHeight;
            mBmX = 0;
            mBmY = (ScrProps.screenHeight - mAreaHeight) / 2;
            mDimArea.addRect(0, 0, ScrProps.screenWidth, mBmY, Path.Direction.CCW);
            mDimArea.addRect(0, 0, mBmX, ScrProps.screenHeight, Path.Direction.CCW);
            mDimArea.addRect(0, mBmY + mAreaHeight, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);
            mDimArea.addRect(mBmX + mAreaWidth, 0, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);
        }

        // demo brush
        mBrushDemo.reset();
        float x0 = EnvUtils.isTablet() ? 150 : 75;
        float y0 = -x0;
        // S-shaped cubic from the origin to (3*x0, 0), then moved so it is centred horizontally at
        // mid-height; on a phone x0=75 gives a 225px curve shifted left by 112.5 from centre.
        mBrushDemo.cubicTo(x0, y0, 2 * x0, -y0, 3 * x0, 0);
        Matrix m = new Matrix();
        m.setTranslate(ScrProps.screenWidth / 2 - (x0 * 3 / 2), ScrProps.screenHeight / 2);
        mBrushDemo.transform(m);
        RectF demoDimRF = new RectF();
        mBrushDemo.computeBounds(demoDimRF, false);
        // The backing rectangle extends 50px past the curve's bounds on every side.
        demoDimRF.left   -= 50;
        demoDimRF.top    -= 50;
        demoDimRF.right  += 50;
        demoDimRF.bottom += 50;
        mBrushDemoDim.reset();
        mBrushDemoDim.addRect(demoDimRF, Path.Direction.CCW);
    }

    /**
     * Empties the queue and replays; the onion bitmap remains because it is not in the queue.
     */
    public void eraseAllCommand() {
        mCommandsQueue.eraseCommands();
        update();
    }

    public void setPicture(BonePicture mPicture) {
        // An active frame is required, otherwise IllegalStateException is thrown.
        if (mPicture.mActiveState == -1
                || mPicture.mFrames.get(mPicture.mActiveState) == null)
            throw new IllegalStateException();
        BonePicture.PictureFrame frame = mPicture.mFrames.get(mPicture.mActiveState);
        // The frame's queue is adopted by reference, so every later edit changes the frame itself;
        // the frame bitmap seeds it only when the queue is empty.
        mCommandsQueue = frame.mCommands;
        if (mCommandsQueue.mList.isEmpty() && frame.mBitmap != null) {
            setEdgeInitialBitmap(frame.mBitmap, frame.mXPad, frame.mYPad);
        }
        update();
    }

    /**
     * Adopts the given queue and shifts each command by minus the edge line start, undoing the
     * plus shift that getBgResult applies to its history copy.
     */
    public void setHistory( CommandsQueue history) {
        mCommandsQueue = history;
        //need to move commands to initial position
        int[] off = new int[] {calcEdgeLineStart().x,calcEdgeLineStart().y};
        for (ICommand cd : mCommandsQueue.mList) {
            cd.offset(-off[0], -off[1]);
        }
        update();
    }

    public SaveTools.Bg getBgResult(boolean withBitmap, boolean withHistory) {
        SaveTools.Bg bgHolder = new SaveTools.Bg();
        if (withBitmap) {
            bgHolder.mBitmap = getBitmapResult();
        }
        // Replays before the thumbnail so it reflects the current queue.
        update();

        //prepare thumbnail
        float scale = (float) SaveTools.Bg.THUMB_SIZE[0]/Math.min(mWorkingBitmap.getWidth(), mWorkingBitmap.getHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);

        bgHolder.mThumb = Bitmap.createBitmap(SaveTools.Bg.THUMB_SIZE[0], SaveTools.Bg.THUMB_SIZE[1], Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bgHolder.mThumb);
        // The draw filter turns on bitmap filtering for the null-paint draw below.
        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
        bgHolder.mThumb.eraseColor(mBgColor);
        c.drawBitmap(mWorkingBitmap, m, null);
        if (withHistory) {
            // The clone keeps the live queue untouched while its commands are moved into view
            // coordinates.
            bgHolder.mCommands = mCommandsQueue.clone();

            // move everything to fake origin
            bgHolder.mCommands.moveCommands(calcEdgeLineStart().x, calcEdgeLineStart().y);

            // add a first command: fill the background with given color
            BezierCurve bgCurve = new BezierCurve();
            int w = mWorkingBitmap.getWidth();
            int h = mWorkingBitmap.getHeight();
            bgCurve.addPoint(new BezierPoint(0, 0));
            bgCurve.addPoint(new BezierPoint(w, 0));
            bgCurve.addPoint(new BezierPoint(w, h));
            bgCurve.addPoint(new BezierPoint(0, h));
            bgCurve.setClosed(true);
            bgCurve.mFillColor = mBgColor;
            bgCurve.mStrokeColor = mBgColor;
            PathCommand bgPCmd = new PathCommand(bgCurve, FingerPaint.DRAW_MODE.FILL);
            // A closed full-bitmap rectangle filled and stroked with the background colour is
            // inserted at index 0, so a replay paints the background first.
            bgHolder.mCommands.mList.add(0, bgPCmd);
        }
        return bgHolder;
    }

    public CommandsQueue getCommands() {
        return mCommandsQueue;
    }

    /**
     * Rotate
     */
    private void rotateEverything(float angle) {
        // Pivot {0,0} in stored coordinates is the edge line start on screen.
        mCommandsQueue.rotateCommands(angle, new float[] {0f, 0f});
        update();
    }

    /**
     * Move everything inside
     */
    private void moveEverything(float dx, float dy) {
        // A view-pixel delta moves stored coordinates by the same amount, because they differ from
        // view coordinates only by a translation.
        mCommandsQueue.moveCommands(dx, dy);
        update();
    }

    /**
     * Scale
     */
    private void scaleEverything(float scale) {
        // Scales about the edge line start, the stored origin.
        mCommandsQueue.scaleCommands(scale, new float[] {0f, 0f});
        update();
    }

    /**
     * Only repaints; onDraw reads mBgColor for the backdrop and the ERASE preview, while the
     * working bitmap is not replayed here.
     */
    void updateBgColor(int newColor) {
        mBgColor = newColor;
        invalidate();
    }

    /**
     * Brush alpha from 0 to 255; at 255 onDraw skips the offscreen layer.
     */
    int mBrushOpacity = 255;
    float mBrushWidth = 30;
    public boolean mDrawDemoLine = false;
    /**
     * Current tool; it drives the preview style, how points are collected and how onTouchUp builds
     * the command.
     */
    FingerPaint.DRAW_MODE mMode = FingerPaint.DRAW_MODE.BRUSH;
}
