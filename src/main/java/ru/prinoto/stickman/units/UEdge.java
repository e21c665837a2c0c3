/*
 * An edge joins two skeleton points, and keeps their ids so it can be created before the point
 * objects are attached. Its weight comes from the scene's edge data for the host unit's state and
 * flip, and is used to order edges into layers. Its proximity is the start point's depth below the
 * base and gives a second ordering.
 */
package ru.prinoto.stickman.units;

import java.util.Comparator;

import ru.prinoto.stickman.editor2.skeleton.MathUtils;

public class UEdge {
	
	UEdge(int start, int end) {
		this.mStartId  = start;
		this.mEndId = end;
	}
	
	UEdge() {}
	
	int mStartId = -1;
	int mEndId = -1;
	
	public UPoint mStart;
	public UPoint mEnd;
	
	public String mName = "";
	
	public void setPoints(UPoint start, UPoint end) {
		this.mStart = start;
		this.mEnd = end;
		
		// Once the points are set, the stored ids are overwritten with the points' ids.
		mStartId = mStart.id;
		mEndId = mEnd.id;
	}
	
	public int getWeight() {
		Unit hostUnit = mEnd.getHostUnit();
		Scene s = hostUnit.getScene();
		// Weights are stored per unit type, so the instance number is stripped from the unit name
		// before the lookup.
		String unitName = SceneHelper.removeNumber(hostUnit.getName());
		return s.getEdgeWeight(unitName, mStartId, mEndId, hostUnit.mAssetsState, hostUnit.isFlipped());
	}
	
	public int getProximity() {
		return mStart.getProximity();
	}
	
	public boolean doesPointBelong(UPoint p) {
		return mStart == p || mEnd == p;
	}
	
	public float getAngle() {
		// Angle in degrees of the direction from start to end.
		return (float)Math.toDegrees(MathUtils.getAngle(mStart.x, mStart.y, mEnd.x, mEnd.y));
	}
	
	public double getLength() {
		return Math.hypot(mStart.x-mEnd.x, mStart.y-mEnd.y);
	}
	
	@Override
	public String toString() {
		return "Edge["+mName+"]" + ", start:" + mStart + ", end:" + mEnd;
	}
	
	public boolean isRootEdge() {
	    return mStart.isBase();
	}
	
	static class LayerComparator implements Comparator<UEdge> {

		@Override
		public int compare(UEdge o1, UEdge o2) {
			// Sorts ascending by weight.
			return o1.getWeight() - o2.getWeight();
		}
		
	}
	
	static class ProximityComparator implements Comparator<UEdge> {
		
		@Override
		public int compare(UEdge o1, UEdge o2) {
			// Sorts ascending by how many parent steps the start point is from the base.
			return o1.getProximity() - o2.getProximity();
		}
		
	}

	public void setName(String name) {
		mName = name;
	}
	
}
