/*
 * Records a freehand drawing as separate strokes. Points arrive through add: a START point opens a
 * new segment, middle points extend it and redraw it as straight lines, and an END point closes it
 * and rebuilds it as a chain of cubic curves. Each segment keeps its own path and a list of base
 * points, and only base points are hit-tested for handles. Scaling and cloning re-smooth every
 * segment from its raw points.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;

public class SegmentedFreeHandLine extends Shape {
	
	public static class Segment {
		
		public int mStrokeColor = Color.GREEN;
		public int mStrokeWidth = 10;
		public Path mSegmPath = new Path();
		public List<BezierPoint> mSegmPoints = new LinkedList<BezierPoint>();
		
		private List<BezierPoint> mBasePoints = new LinkedList<BezierPoint>();

		public List<BezierPoint> getBasePoints() {
			return mBasePoints;
		}

		void rough() {
			mSegmPath.reset();
			mSegmPath.moveTo(mSegmPoints.get(0).x, mSegmPoints.get(0).y);
			for (int i = 1; i < mSegmPoints.size(); i++) {
				BezierPoint p = mSegmPoints.get(i);
				mSegmPath.lineTo(p.x, p.y);
			}			
		}
		
		/**
		 * Each cubic starts from point 0 and takes the next three points as two controls and an
		 * end point. With 8 points, cubics end at points 3 and 6, then straight lines go to points
		 * 6 and 7, so the base points are 0, 3, 6 and 7. Needs at least one point.
		 */
		void smooth(int smoothness) {
			mBasePoints.clear();
			mSegmPath.reset();
			mSegmPath.moveTo(mSegmPoints.get(0).x, mSegmPoints.get(0).y);
			int cuted = 0;
			for (int i = 0; i < mSegmPoints.size() - 4; i += 3) {
				BezierPoint p = mSegmPoints.get(i);
				mBasePoints.add(p);
				p = mSegmPoints.get(i + 1);
				BezierPoint p1 = mSegmPoints.get(i + 2);
				BezierPoint p2 = mSegmPoints.get(i + 3);
				mSegmPath.cubicTo(p.x, p.y, p1.x, p1.y, p2.x, p2.y);
				cuted = i  + 3;
			}
			// points left after the last full cubic are joined with straight lines
			for (int i = mSegmPoints.size() - cuted; i > 0; i--) {
				BezierPoint p = mSegmPoints.get(mSegmPoints.size() - i);
				mBasePoints.add(p);
				mSegmPath.lineTo(p.x, p.y);
			}
		}
	}
	
	
	@Override
	public void rotate(float a) {
		
	}

	@Override
	public void scale(float sx, float sy) {
		// A shrink is refused once the box size minus 40 is under 25. For example, a width of 60
		// with sx 0.5 keeps sx at 1.
		if (sx < 1 && (mBb.getWidth() - 40) < 25) {
			sx = 1;
		}
		if (sy < 1 && (mBb.getHeight() - 40) < 25) {
			sy = 1;
		}
		mOpsMatrix.reset();
		mOpsMatrix.postScale(sx, sy, mBb.getCenter().x, mBb.getCenter().y);
		mapPoints();
		updatePath(false);	
	}

	@Override
	public void shiftBy(float x, float y) {
		
	}

	public List<Segment> mSegments = new LinkedList<SegmentedFreeHandLine.Segment>();
	
	private Segment mCurrentSegment;

	@Override
	public Path updatePath(boolean c) {
		for (Segment s : mSegments) {
			s.smooth(0);
		}

		return mPath;
	}
	
	public Path updateRoughPath(boolean c) {
		if (mCurrentSegment != null) {
			mCurrentSegment.rough();
		}
		return mPath;
	}
	
	public BezierPoint mSelectedPoint;
	
	/**
	 * Non-START points need a segment opened by an earlier START; otherwise mCurrentSegment is
	 * null and the call throws.
	 */
	public void add(BezierPoint p) {
		if (p.mProp == BezierPoint.PROP.START) {
			Segment s = new Segment();
			s.mStrokeColor = new Random().nextInt(); 
			s.mSegmPoints.add(p);
			mSegments.add(s);
			mCurrentSegment = s;
			return;
		}
		
		if (p.mProp == BezierPoint.PROP.END) {
			mCurrentSegment.mSegmPoints.add(p);
			mCurrentSegment.smooth(0);
			mCurrentSegment = null;
		} else {			
			mCurrentSegment.mSegmPoints.add(p);
			mCurrentSegment.rough();
		}
	}

	@Override
	public PointHandler findHandlerAtPoint(PointF p) {
		// Returns the handler of the first base point, in segment order, whose box holds p.
		for (Segment s : mSegments) {
			for (BezierPoint p1 : s.getBasePoints()) {
				if (p1.mHandler.mBb.contains(p.x, p.y)) {
					return p1.mHandler;
				}				
			}
		}
		
		return null;
	}
	
	@Override
	public SegmentedFreeHandLine clone() throws CloneNotSupportedException {
		SegmentedFreeHandLine n1 = new SegmentedFreeHandLine();
		for (int i = 0; i < mSegments.size(); i++) {
			Segment s = new Segment();
			s.mStrokeColor = mSegments.get(i).mStrokeColor;
			s.mStrokeWidth = mSegments.get(i).mStrokeWidth;
			// Only raw points are copied; paths and base points are rebuilt by updatePath below.
			for (BezierPoint p : mSegments.get(i).mSegmPoints) {
				s.mSegmPoints.add(p.copy());
			}
			n1.mSegments.add(s);
		}
		n1.updatePath(true);
		n1.updateHandlers();
		
		return n1;
	}

	@Override
	public boolean containsQuick(float x, float y) {
		return mBb.contains(x, y);
	}
	
	public void optimize() {
		mPath.reset();
		mPath.incReserve(mPoints.size());
		if (mPoints.size() == 0) {
			return;
		}
		
		mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);
		// Builds mPath from mPoints in groups of three. With 8 points, cubics end at points 3 and
		// 6, and point 7 is left out.
		for (int i = 0; i < mPoints.size() - 4; i += 3) {
			BezierPoint p = mPoints.get(i);
			BezierPoint p1 = mPoints.get(i + 1);
			BezierPoint p2 = mPoints.get(i + 2);
			BezierPoint p3 = mPoints.get(i + 3);
			mPath.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
		}
	}

}
