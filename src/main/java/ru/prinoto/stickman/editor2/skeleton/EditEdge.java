/*
 * EditEdge is a bone of the skeleton editor, a segment between two EditPoint ends that carries a
 * weight, a picture id with its BonePicture, and a per-instance id. Geometry methods read and
 * change the two end points in place, so moving an edge moves points that other edges may share.
 * matrix() and moveEndPoint() both use one static Matrix, so the matrix that matrix() returns only
 * stays valid until the next call to either of them.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Matrix;
import android.graphics.RectF;

public class EditEdge implements Cloneable {
	
	/**
	 * Counter shared by all edges; each new edge takes the current value as its id and increments
	 * it, and that includes the copies made by clone().
	 */
	private static int EDGE_ID = 0;
	
	private int mId = EDGE_ID++;

    /**
     * Copies of the end point ids that setPoints takes; hashCode and toString use these rather
     * than the live point ids.
     */
    int mStartId = -1;
    int mEndId = -1;

    public EditPoint mStart;
    public EditPoint mEnd;
    
    public int mWeight = 0;
    
	private int mPictureId = 0;
	public Matrix mBitmapMatrix = new Matrix();
	public static final int DEFAULT_LENGTH = 40;
	
	BonePicture mPicture = BonePicture.empty();
	
	boolean mDeleted = false;
	
	/**
	 * Package-private, so the points must be attached through setPoints before any geometry method
	 * is called.
	 */
	EditEdge() {
	
	}

    @Override
    protected EditEdge clone() throws CloneNotSupportedException {
        super.clone();
        // An edge whose start or end point belongs to an EditUnit cannot be cloned; only
        // free-standing edges are copied.
        if (mStart.getOwnUnit() != null || mEnd.getOwnUnit() != null) {
            throw new CloneNotSupportedException();
        }

        EditEdge copy = new EditEdge();

        // The copy gets new point objects through EditPoint.clone, which keeps ids and flags but
        // not parent links, so it shares no points with this edge.
        EditPoint nstart = mStart.clone();
        EditPoint nend = mEnd.clone();

        copy.setPictureId(getPictureId());
        copy.mWeight = mWeight;
        copy.setPoints(nstart, nend);
        return copy;
    }


    public boolean doesPointBelong(EditPoint p) {
		return mStart == p || mEnd == p;
	}
	
	/**
	 * Edges are equal when their start and end point ids match.
	 */
	@Override
	public boolean equals(Object o) {
		EditEdge ed = (EditEdge) o;
		return (mStart.mId == ed.mStart.mId) && (mEnd.mId == ed.mEnd.mId);
	}
	
	public float getAngle() {
		return (float) Math.toDegrees(MathUtils.getAngle(mStart.x, mStart.y, mEnd.x, mEnd.y));
	}
	
	public RectF getBoundingBox() {
		RectF rectF = new RectF();

		rectF.set(mStart.x, mStart.y, mEnd.x, mEnd.y);
		// RectF.set does not sort its coordinates, so the two unions put the edges in order; for
		// start (10,0) and end (0,5), set gives left 10 and right 0, union(10,0) raises right to
		// 10, and union(0,5) lowers left to 0, which yields (0,0,10,5).
		rectF.union(mStart.x, mStart.y);
		rectF.union(mEnd.x, mEnd.y);
				
		return rectF;
	}
	
	public int getId() {
		return mId;
	}
	
	public int getLength() {
		// The result is truncated to an int: (0,0)-(3,4) gives 5, and (0,0)-(1,1) gives 1.
		return (int) Math.hypot(mStart.x - mEnd.x, mStart.y - mEnd.y);
	}
	
	public int getPictureId() {
		return mPictureId;
	}
	
	/**
	 * The depth of the start point, which is the number of parent hops from it to the base point.
	 */
	public int getProximity() {
		return mStart.getProximity();
	}
	
	@Override
	public int hashCode() {
		return mStartId + mEndId * 537;
	}
	
	public boolean isFree() {
		// The edge is free when its start is not the base point and has not been attached to a
		// parent.
		return !mStart.isBase() && mStart.getParent() == null;
	}
	
	private static Matrix sOpsMat = new Matrix();
	
	/**
	 * Maps picture space onto the edge. The first frame's padding moves to the origin, the picture
	 * turns by the edge angle in degrees, and then it is placed at the start point.
	 */
	public Matrix matrix() {
		sOpsMat.reset();
		
		sOpsMat.setTranslate(-mPicture.first().mXPad, -mPicture.first().mYPad);
		sOpsMat.postRotate(getAngle());
		sOpsMat.postTranslate(mStart.x, mStart.y);
		
		return sOpsMat;
	}
	
    
  public void move(float x, float y) {
    // The offset is taken from the start point alone, so the start lands on (x, y) and the end
    // keeps its offset from the start.
    float dx = x - mStart.x;
    float dy = y - mStart.y;

    mStart.x += dx;
    mStart.y += dy;
    mEnd.x += dx;
    mEnd.y += dy;
  }
	
	/**
	 * Сдвигает эдж на нужное расстоение.
	 */
	public void moveBy(float dx, float dy) {
		mStart.x += dx;
		mStart.y += dy;
		mEnd.x += dx;
		mEnd.y += dy;
	}
	
  /**
   * Rotates the end point around the start point towards (end_x, end_y), keeping the length.
   */
  public void moveEndPoint(float end_x, float end_y) {
    EditPoint start = mStart;
    EditPoint end = mEnd;

    float delta_angle;

    // When the target is within one unit of the start on either axis, the call changes nothing;
    // for example a start of (0,0) and a target of (0.5,30) return at once.
    if (Math.abs(start.x - end_x) < 1 || Math.abs(start.y - end_y) < 1)
      return;

    // Difference between the target's angle and the end's current angle, both measured around the
    // start; rotating by it turns the end toward the target.
    delta_angle = (float) (Math.toDegrees(MathUtils.getAngle(start.x, start.y, end_x, end_y))
        - Math.toDegrees(MathUtils.getAngle(start.x, start.y, end.x, end.y)));
    float orig_len = (float) Math.hypot(end.x - start.x, end.y - start.y);

    float dx = end_x - start.x;
    float dy = end_y - start.y;

    float len_new = (float) Math.hypot(dx, dy);

    dx = (dx / len_new) * orig_len;
    dy = (dy / len_new) * orig_len;

    sOpsMat.reset();
    sOpsMat.setRotate(delta_angle, start.x, start.y);

    float [] pts = {end.x, end.y};

    // Only the rotation about the start is applied to the end, so the edge length stays the same.
    sOpsMat.mapPoints(pts);

    end.x = pts[0];
    end.y = pts[1];
  }
	
	public void setLength(float length) {
		float dx = mEnd.x - mStart.x;
		float dy = mEnd.y - mStart.y;
		
		float cur = (float) Math.hypot(dx, dy);
		if (cur == 0)
			return;
		// The end is scaled along the current direction: start (0,0), end (3,4) and a length of 10
		// give f = 2 and a new end of (6,8). A zero-length edge returns before this, so there is
		// no division by zero.
		float f = length / cur;
		
		mEnd.x = mStart.x + dx * f;
		mEnd.y = mStart.y + dy * f;
	}

	public void setPictureId(int mPictureId) {
		// The picture is looked up through the scene singleton before the id is stored.
		mPicture = UnitDrawingScene.getInstance().getPictureById(mPictureId, true);
		this.mPictureId = mPictureId;
	}
	
	public void setPoints(EditPoint start, EditPoint end) {
		mStart = start;
		mEnd = end;

        // When both points have the same id, they are renumbered 0 and 1 and the stored mStartId
        // and mEndId are left as they were.
        if (mStart.mId == mEnd.mId) {
            mStart.mId = 0;
            mEnd.mId = 1;
        } else {
            mStartId = mStart.mId;
            mEndId = mEnd.mId;
        }
	}

	@Override
	public String toString() {
		return "Edge: [" + mStartId + ", " + mEndId + "]";
	}
}
