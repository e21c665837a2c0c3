/*
 * Abstract base for editable vector shapes, holding their Bezier points, output path, bounding box
 * and one reusable transform matrix. Edits flow one way. moveHandler routes a dragged handler
 * either to the bounding box for rescaling or to shiftPoint. shiftPoint translates one point
 * through mOpsMatrix and asks the subclass to rebuild mPath through updatePath. The stroke and
 * fill paints are static, so their settings are shared by every shape.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.lansatro.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.skeleton.MathUtils;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.DraggablePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;

abstract public class Shape {
	
	static Paint sStrokePaint = new Paint();
	static Paint sFillPaint = new Paint();
	
	static {
		sStrokePaint.setStyle(Paint.Style.STROKE);
		sStrokePaint.setAntiAlias(true);
		sStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		sStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		
		sFillPaint.setStyle(Paint.Style.FILL);
		sFillPaint.setAntiAlias(true);
	}
	
	boolean mIsClosed = false;
	
	public int mStrokeColor = Color.YELLOW;
	public int mFillColor = Color.WHITE;
	public float mStrokeWidth = 15;

	/**
	 * Reused by every transform; each user resets or replaces it before mapping points, so no
	 * transform carries over between calls.
	 */
	Matrix mOpsMatrix = new Matrix();
	Path mPath = new Path();

	public List<BezierPoint> mPoints = new LinkedList<BezierPoint>();

	Shape() {
	}

	/**
	 * Two points count as close when they are under 30 units apart, scaled by the screen
	 * properties.
	 */
	public boolean areClose(BezierPoint p, BezierPoint p1) {
		return MathUtils.getLength(p, p1) < ScrProps.scale(30);
	}

	public BoundingBox makeBoundingBox(boolean rotate) {
		BoundingBox r = new BoundingBox(this);
		r.update(rotate);
		return r;
	}

	public void breakPoint(BezierPoint p) {
		if (!mPoints.contains(p) || mIsClosed) {
			return;
		}

	}

	public void clear() {
		mPoints.clear();
		mPath.reset();
		mBb.reset();
	}

	/**
	 * Hit-tests by drawing the shape into a single pixel. The translation moves (x, y) to pixel
	 * (0, 0), and any non-transparent result means the shape covers the point. Open shapes are
	 * drawn with width 50 so that a touch near the line counts, and the width is restored
	 * afterwards. The base draw is empty, so this relies on a subclass drawing.
	 */
	public boolean containsExact(float x, float y) {
		Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Matrix m = new Matrix();
		m.setTranslate(-x, -y);
		c.setMatrix(m);
		c.clipRect(x, y, x+1, y+1);
		if (!mIsClosed) {
			float saveSw = mStrokeWidth;
			mStrokeWidth = 50;
			draw(c);
			mStrokeWidth = saveSw;
		} else {
			draw(c);
		}
		
		return b.getPixel(0, 0) != 0;
	}
	
	public abstract boolean containsQuick(float x, float y);

	public void deletePoint(BezierPoint p) {
		// A shape keeps at least two points; removal happens only when three or more exist.
		if (!mPoints.contains(p) || mPoints.size() < 3) {
			return;
		}
		mPoints.remove(p);
	}

	public void draw(Canvas c) {
	}

	public PointHandler findHandlerAtPoint(PointF p) {
		// Anchor handlers are checked before their two control handlers, and the first point in
		// list order with a hit wins.
		for (BezierPoint p1 : mPoints) {
			if (p1.mHandler.mBb.contains(p.x, p.y)) {
				return p1.mHandler;
			} else if (p1.mControl1.mHandler.mBb.contains(p.x, p.y))  {
				return p1.mControl1.mHandler;
			} else if (p1.mControl2.mHandler.mBb.contains(p.x, p.y))  {
				return p1.mControl2.mHandler;
			}
		}
		return null;
	}

	public BoundingBox getBoundingBox() {
		return mBb;
	}

	public Path getPath() {
		return mPath;
	}

	/**
	 * Field initializers run in textual order, so the box is built after the fields above but
	 * before any subclass field is set; BoundingBox receives a partly constructed shape.
	 */
	public BoundingBox mBb = makeBoundingBox(true);

	/**
	 * Merges p1 into p: p1 is removed, p takes p1's first control point, and then the path is
	 * rebuilt.
	 */
	public boolean joinPoints(BezierPoint p, BezierPoint p1) {
		if (!mPoints.contains(p) || !mPoints.contains(p1)) {
			return false;
		}
		mPoints.remove(p1);
		p.mControl1.set(p1.mControl1.x, p1.mControl1.y);
		updatePath(true);
		return true;
	}

	/**
	 * Applies whatever mOpsMatrix currently holds to every point, so callers must set the matrix
	 * first.
	 */
	protected void mapPoints() {
		for (BezierPoint d : mPoints) {
			d.map(mOpsMatrix);
		}
	}

	public void moveHandler(PointHandler handler, float tdx, float tdy) {
		// Only the bounding box's scale handler rescales; every other handler moves its own point.
		if (mBb.mScalePoint.mHandler == handler) {
			mBb.handleRescaling(tdx, tdy);
		} else {
			shiftPoint(handler.mPoint, tdx, tdy);
		}
	}

	public void moveRotateHandler(PointHandler handler, float rotAngle) {
		mBb.handleRotating(rotAngle);
	}

	public void moveScaleHandler(PointHandler handler, float tdx, float tdy) {
		mBb.handleRescaling(tdx, tdy);
	}

	abstract public void rotate(float a);
	abstract public void scale(float sx, float sy);
	abstract public void shiftBy(float x, float y);

	/**
	 * Moves a single point by (tdx, tdy), then rebuilds the path, passing false to updatePath.
	 */
	public void shiftPoint(DraggablePoint p, float tdx, float tdy) {
		mOpsMatrix.reset();
		mOpsMatrix.setTranslate(tdx, tdy);
		p.map(mOpsMatrix);
		updatePath(false);
	}
	
	abstract public Path updatePath(boolean returnFine);

	public void updateBB() {
		mBb.update();
	}

	public void updateHandlers() {
		for (DraggablePoint p : mPoints) {
			p.updateHandlers();
		}
	}


}
