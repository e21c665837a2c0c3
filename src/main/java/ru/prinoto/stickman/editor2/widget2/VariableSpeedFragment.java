/*
 * Lets the user shape a per-frame speed curve as a single Bezier curve drawn over the
 * VariableSpeed grid, and broadcasts the result. Pivot points (frame index plus speed) become
 * curve points through the grid's bar x positions and speedToY. After each touch they are rebuilt
 * from the snapped curve with yToSpeed. Static helpers resize a pivot array to a new frame count
 * and expand it into speed values. mPivotPoints and mCurve are shared with the global
 * CommandsManager and ToolsManager singletons, and applying points needs the view, so the first
 * apply waits for layout.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.fingerpaint.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.prinoto.stickman.editor2.DrawingSurface;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.ToolsManager.TOOL;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.CommandsManager;
import ru.prinoto.stickman.editor2.vector.State;
import ru.prinoto.stickman.editor2.widget2.VariableSpeed.GridPoint;

public class VariableSpeedFragment extends Fragment {

  public static final String ACTION = "action.varspeed";
  public static final String EXTRA_SPEEDS = "action.varspeed.speeds";

  private static final String TAG = "VariableSpeedFragment";

  private VariableSpeed mVarSpeed;

  private DrawingSurface mVectorSurface;
  private BezierCurve mCurve;

  private Button mApply;
  private Button mPreparing;

  /**
   * Current pivot points, sorted by index; the first sits at index 0 and the last at the final
   * frame index.
   */
  public PivotPoint[] mPivotPoints;

  public Handler mEventHandler;

  /**
   * Set only on a touch release when mEventHandler is present.
   */
  public boolean mTampered = false;

  // frame to highlight once the layout is ready
  public int mHlFrame = 0;

  /**
   * Returns new pivot points array based on @param newLen.
   * It trims or extends 'old' points to the 'new' length.
   *
   * If the lengths are equal, 'old' array is used.
   *
   * If there are no 'old' points, (0, 1.0f), (newLen - 1, 1.0f) are being used.
   * If newLen is 1, null is returned.
   * @param pivotPoints
   * @param newLen
   */
  public static PivotPoint[] changeLength(PivotPoint[] pivotPoints, int newLen) {
    // A single frame has no interval between frames to time, so no pivot points are kept.
    if (newLen == 1) {
      Log.d(TAG, "changeLength:  newLen is 1 - deleting pivot points");
      pivotPoints = null;
    } else {

      int newLastIndex = newLen - 1;
      if (pivotPoints == null) {
        pivotPoints = createNew(newLastIndex);
      } else {
        // The last point's index is the final frame index, so for example an index of 9 means 10
        // frames.
        int oldLen = pivotPoints[pivotPoints.length - 1].index + 1;


        if (oldLen == newLen) {
          Log.d(TAG, "changeLength:  nothing changed");
        } else if (oldLen > newLen) {
          // trim
          Log.d(TAG, "changeLength:  trim to index " + newLastIndex);
          pivotPoints = trimTo(pivotPoints, newLastIndex);
        } else {
          // extend
          Log.d(TAG, "changeLength:  extend to index " + newLastIndex);
          pivotPoints = extendTo(pivotPoints, newLastIndex);
        }
      }
    }
    return pivotPoints;
  }

  /**
   * Flat default curve at speed 1.0 from frame 0 to newLastIndex.
   */
  private static PivotPoint[] createNew(int newLastIndex) {
    PivotPoint pp0 = new PivotPoint(0, 1.0f);
    PivotPoint pp1 = new PivotPoint(newLastIndex, 1.0f);
    PivotPoint[] newPoins = new PivotPoint[]{pp0, pp1};

    Log.d(TAG, "changeLength: init new pivotpoints");

    return newPoins;
  }

  /**
   * Only the last point is moved out to the new end, in place; the inner points keep their
   * indices.
   */
  private static PivotPoint[] extendTo(PivotPoint[] pivotPoints, int newLastIndex) {
    pivotPoints[pivotPoints.length - 1].index = newLastIndex;
    return pivotPoints;
  }

  /**
   * Return speed values to make GIF out of
   *
   * @param pivotPoints
   * @param gifLen      frame count, used to validate the pivot points
   */
  public static float[] getSpeedValues(PivotPoint[] pivotPoints, int gifLen) {

    float[] speedValues;
    if (pivotPoints == null) {
      // One value per gap between frames, all 1.0; a gifLen of 1 gives an empty array.
      speedValues = new float[gifLen - 1];
      Arrays.fill(speedValues, 1.0f);
    } else {

      int lastIndex = pivotPoints[pivotPoints.length - 1].index;

      if (gifLen - 1 != lastIndex) {
        // pivot points don't match the frame count
        throw new IllegalStateException();
      }

      speedValues = new float[lastIndex];

      // 1000 is passed as the height for slicing, and only the speed of each grid point is read
      // here.
      GridPoint[] grid = VariableSpeed.slice(pivotPoints, 1000);
      for (int i = 0; i < speedValues.length; i++) {
        speedValues[i] = grid[i].speed;
      }
    }

    return speedValues;
  }

  /**
   * Curve x comes from the bar of each point's frame index, and y from its speed.
   */
  private void makeCurve(PivotPoint[] points, GridPoint[] grid, int height) {
    PointF[] curvePoints = new PointF[points.length];
    for (int i = 0; i < points.length; i++) {
      PivotPoint pp = points[i];
      PointF cp = new PointF(grid[pp.index].barX, speedToY(pp.speedValue, height));
      curvePoints[i] = cp;
    }
    resetVectorCommand(curvePoints);
  }

  /**
   * Inverse of makeCurve: each curve point gets the index of the grid bar whose offset x lies
   * within 0.1 of it, or -1 if none does, and its speed from y.
   */
  private PivotPoint[] makePivotPoints(int height) {
    PivotPoint[] points = new PivotPoint[mCurve.getPoints().size()];
    for (int i = 0; i < mCurve.getPoints().size(); i++) {
      // we will need to extract speeds from each pivot

      BezierPoint pivotPoint = mCurve.getPoints().get(i);
      PivotPoint spp = new PivotPoint(-1, 1.0f);

      for (GridPoint gp : mVarSpeed.getGrid()) {
        // This exact match works because snapToGrid has already set each x to barX + X_OFFSET.
        if (Math.abs((gp.barX + mVarSpeed.X_OFFSET) - pivotPoint.x) < 0.1f) {
          spp.index = gp.index;
        }
      }
      spp.speedValue = yToSpeed(pivotPoint.y, height);
      points[i] = spp;
    }

    return points;
  }

  /**
   * Replaces everything with one Bezier command in edit mode: the curve may not be moved or
   * closed, and no other curve can be caught.
   */
  private void resetVectorCommand(PointF[] points) {

    // clear all commands so that only one command stays
    CommandsManager.sInstance.clear();

    BezierTool btool = (BezierTool) ToolsManager.setTool(TOOL.BEZIER);
    btool.mAllowCatchingCurves = false;
    btool.mAllowMoving = false;
    btool.mAllowClosing = false;
    btool.mSingleCurveMode = true;

    // With no points, a flat line runs at mid-screen from the first bar to the last, and its ends
    // are pinned in x.
    if (points == null) {
      GridPoint[] grids = mVarSpeed.getGrid();
      mCurve = BezierCurve.makeLine(
          grids[0].barX, ScrProps.screenHeight / 2, grids[grids.length - 1].barX, ScrProps.screenHeight / 2);
      for (BezierPoint pp : mCurve.getPoints()) {
        pp.mXPinned = true;
      }
      mCurve.updatePath(true);
    } else {
      BezierCurve curve = mCurve = new BezierCurve();
      for (int i = 0; i < points.length; i++) {
        BezierPoint point = new BezierPoint(points[i].x, points[i].y);
        curve.addPoint(point);

        // pin first and last point
        if (i == 0 || i == points.length - 1) {
          point.mXPinned = true;
        }
      }
      curve.updatePath(true);
    }

    BezierCommand command = new BezierCommand(mCurve);
    command.mInitialDrawingMode = false;


    CommandsManager.sInstance.commitCommand(command);

    ToolsManager.getCurrentTool().startEditCommand(command);
  }

  /**
   * Align points' x coords to the grid
   */
  private void snapPointToGrid(BezierPoint bp, GridPoint[] grid) {

    // Finds the nearest bar by the truncated x; on ties the earlier bar wins, because the
    // comparison is strict.
    int bpx = (int) bp.x;

    float minDist = Float.MAX_VALUE;
    int gridPosition = 0;
    for (int i = 0; i < grid.length; i++) {
      if (Math.abs(grid[i].barX - bpx) < minDist) {
        gridPosition = i;
        minDist = Math.abs(grid[i].barX - bpx);
      }
    }

    // move to the nearest bar and drop the old control points
    bp.x = grid[gridPosition].barX + mVarSpeed.X_OFFSET;
    // Resetting the control handles drops any curvature, so each segment stays tied to the bars.
    bp.mControl1.reset();
    bp.mControl2.reset();
  }

  private void snapToGrid() {
    GridPoint[] grid = mVarSpeed.getGrid();
    BezierCurve curve = ToolsManager.getCurrentTool().mCommand.mCurve;

    List<BezierPoint> controlPoints = curve.getPoints();
    for (BezierPoint bp : controlPoints) {
      snapPointToGrid(bp, grid);
    }
    curve.updatePath(true);
  }

  /**
   * Maps speed to y: 1.0 sits at mid-height, 0.2 at the top and 7.0 at the bottom. With height
   * 1000, speed 0.6 gives 500 - 0.4/0.8*500 = 250.
   */
  public static float speedToY(float speed, int height) {

    // TODO extract to the constants
    int screenHalf = height / 2;

    if (speed <= 1.0f) {
      float y = screenHalf - (1.0f - speed) / 0.8f * screenHalf;
      return y;
    } else {
      float y = screenHalf + (speed - 1.0f) / 6.0f * screenHalf;
      return y;
    }
  }

  /**
   * Keeps points below maxIndex and clamps the first point at or past it to maxIndex, then stops.
   * Indices 0,3,7,9 trimmed to 5 give 0,3,5.
   */
  private static PivotPoint[] trimTo(PivotPoint[] old, int maxIndex) {
    ArrayList<PivotPoint> newList = new ArrayList<PivotPoint>();
    for (PivotPoint pp : old) {
      if (pp.index >= maxIndex) {
        pp.index = maxIndex;
        newList.add(pp);
        break;
      } else {
        newList.add(pp);
      }
    }
    return newList.toArray(new PivotPoint[0]);
  }

  /**
   * Inverse of speedToY. With height 1000, y 250 gives dist 0.5 and speed 0.6, and y 750 gives
   * speed 1 + 6*0.5 = 4.0.
   */
  public static float yToSpeed(float y, int height) {

    // TODO extract to the constants
    int screenHalf = height / 2;

    float dist = Math.abs((screenHalf - y) / screenHalf);
    if (y < screenHalf) {
      float speed = 1.0f - 0.8f * dist;
      return speed;
    } else {
      float speed = 1.0f + 6.0f * dist;
      return speed;
    }
  }

  public void applyPivotPoints(PivotPoint[] points, int height) {
    // we bind points to grid, so we have to calculate grid first
    GridPoint[] grid = VariableSpeed.slice(points, height);
    // The curve must be rebuilt before the new grid is handed to the view.
    makeCurve(points, grid, height);
    mVarSpeed.setGrid(grid);
  }

  public void hlFrame(int index) {

    // the view may not be created yet; this is called again after layout
    if (getView() == null) {
      return;
    }

    // Scrolls the drawing surface by the same offset the grid uses to bring the frame into view,
    // so the curve stays over the bars.
    float xOffset = mVarSpeed.hlIndex(index);
    mVectorSurface.shift(xOffset, 0);
    mVarSpeed.invalidate();
  }

  @Override
  public View onCreateView(LayoutInflater inf, ViewGroup cont, Bundle b) {
    View v = inf.inflate(R.layout.varspeed_test, null);

    return v;
  }

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {
    mApply = (Button) view.findViewById(R.id.slice_btn);
    mApply.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(ACTION);
        // Sends the pivot points as JSON; cancel sends the same action without this extra.
        String pp = Stuff.sGson.toJson(mPivotPoints);
        intent.putExtra(EXTRA_SPEEDS, pp);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
      }
    });

    mPreparing = (Button) view.findViewById(R.id.preparing);
    mPreparing.setVisibility(View.VISIBLE);

    view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(ACTION);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
      }
    });

    mVectorSurface = (DrawingSurface) view.findViewById(R.id.surface);
    mVectorSurface.mMovingCanvas = false;
    mVectorSurface.mNoMultitouch = true;
    mVectorSurface.mDrawBackground = false;
    // Software layer for the drawing surface.
    mVectorSurface.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    mVarSpeed = (VariableSpeed) view.findViewById(R.id.varspeed);

    // initialize 'vector stuff'
    CommandsManager.sInstance.init();
    // Sets up the shared command stack before any curve command is committed.
    CommandsManager.sInstance.mNoClip = true;
    State.sInstance.initPureStack();

    mVectorSurface.mOnTouchListener = new DrawingSurface.OnTouch() {

      private boolean pointsOrderBroken() {

        // True if any point lies to the right of the point after it.
        for (int i = 0; i < mCurve.getPoints().size() - 1; i++) {
          BezierPoint p1 = mCurve.getPoints().get(i);
          BezierPoint p2 = mCurve.getPoints().get(i + 1);

          if (p1.x > p2.x) {
            return true;
          }
        }
        return false;
      }

      @Override
      public void onUp() {
        final int screenH = mVarSpeed.getHeight();
        // If the points are out of order, the last valid mPivotPoints are reapplied, so the curve
        // snaps back to its previous shape.
        if (!pointsOrderBroken()) {
          snapToGrid();
          mPivotPoints = makePivotPoints(screenH);
        }
        applyPivotPoints(mPivotPoints, screenH);

        if (mEventHandler != null) {
          mEventHandler.obtainMessage().sendToTarget();
          mTampered = true;
        }
      }
    };

    // apply the points once the layout has its size
    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Heights are known only after layout. The listener removes itself, so it runs once.
        applyPivotPoints(mPivotPoints, mVarSpeed.getHeight());
        hlFrame(mHlFrame);
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });
  }

  public PivotPoint[] setPivotPoints(PivotPoint[] pp, int gifLen, boolean refresh) {
    // Passing null creates the flat default for gifLen frames.
    if (pp == null) {
      mPivotPoints = createNew(gifLen - 1);
    } else {
      mPivotPoints = pp;
    }
    // Refreshing needs the view laid out, since it reads mVarSpeed's height.
    if (refresh) {
      applyPivotPoints(mPivotPoints, mVarSpeed.getHeight());
    }
    return mPivotPoints;
  }

  public void setPreparingStatus(boolean b) {
    mPreparing.setVisibility(b ? View.VISIBLE : View.GONE);
  }

  /**
   * One point of the speed curve: a frame index and the speed at that frame, where 1.0 is the
   * normal speed.
   */
  public static class PivotPoint {
    public int index;
    public float speedValue;

    public PivotPoint(int i, float s) {
      index = i;
      speedValue = s;
    }
  }
}
