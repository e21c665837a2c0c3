/*
 * A skeleton point holds coordinates, a parent link toward a base point, and an optional
 * attachment to a point on another unit. Parent chains give ancestry checks and depth. Attachment
 * pairs a master point, which holds another point, with a slave point, which locks itself when
 * attached. Ids and the attached unit's name are kept beside the object links, and clone copies
 * only those plain values.
 */
package ru.prinoto.stickman.units;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.skeleton.MathUtils;

public class UPoint implements Cloneable {

	public static final int NON_ATTACHABLE = 0;
	/**
	 * Holds another point, but not vice versa
	 */
	public static final int ATTACHABLE_MASTER = 1;
	/**
	 * Attachable to master point, e.g. "hand" to "arm" 
	 */
	public static final int ATTACHABLE_SLAVE = 2;
	
	public boolean mFixed = false;

	public float x;
	public float y;
	/**
	 * Id-based twins of the parent and attachment links; clone copies these but not the object
	 * references.
	 */
	public int mParentId = -1;
	public String mSemanticName;
	public int mAttachable = NON_ATTACHABLE;
	public int mAttachedId = -1;
	protected int id = -1;
	public String mAttachedUnitName;
	
	protected List<UPoint> mDescendants = new LinkedList<UPoint>();
	private Unit mHostUnit;
	private boolean mIsBase = false;
	private boolean mSelected = false;
	private UPoint mParent;
	private UPoint mAttached = null;
	
	
	public UPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Copies only the coordinates and the parent link; id, flags and attachment keep their
	 * defaults.
	 */
	public UPoint(UPoint p) {
		this(p.x, p.y);
		setParent(p.getParent());
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	// either locked, or totally free
	public boolean isFixed() {
		return mFixed;
	}
	
	public boolean isSelected() {
		return mSelected;
	}
	
	public float distance(UPoint p) {
		return MathUtils.getLength(x, y, p.x, p.y);
	}
	
	public void minus(UPoint p) {
		this.x -= p.x;
		this.y -= p.y;
	}
	
	public void add(UPoint p) {
		this.x += p.x;
		this.y += p.y;
	}

    public void copyCoordFrom(UPoint p) {
        this.x = p.x;
        this.y = p.y;
    }

	public void reset() {
		this.x = 0;
		this.y = 0;
	}
	
	public boolean isBase() {
		return mIsBase;
	}
	
	public void setBase(boolean isBase) {
		this.mIsBase = isBase;
	}
	
	public void setOwnUnit(Unit u) {
		mHostUnit = u;
	}

	public Unit getHostUnit() {
		return mHostUnit;
	}
	
	/**
	 * Walks parent links until it reaches a base point, so every non-base point needs a parent
	 * chain that ends at a base. A point is never its own descendant.
	 */
	public boolean isDescendantOf(UPoint ancestor) {
		if (ancestor == this)
			return false;
		
		UPoint p = this;
		while (!p.isBase()) {
			p = p.getParent();
			if (p == ancestor)
				return true;
		}
		
		return false;
	}
	
	public UPoint getParent() {
		return mParent;
	}
	
	/**
	 * Counts parent steps to the base: a base point gives 0, and a foot under a knee under the
	 * base gives 2.
	 */
	public int getProximity() {
		int proximity = 0;
		
		UPoint p = this;
		while (!p.isBase()) {
			p = p.getParent();
			proximity++;
		}
		
		return proximity;
	}

    public int isAttachable() {
        return mAttachable;
    }

	public void setParent(UPoint p) {
		mParent = p;
	}
	
	public void setFixed(boolean f) {
		mFixed = f;
	}
	
	public void setSelected(boolean s) {
		mSelected = s;
	}
	
	@Override
	public String toString() {
		return getHostUnit() == null ? "free Point " +x + " " + y : getHostUnit().getName()+"&"+getId();
	}
	
	@Override
	public UPoint clone() throws CloneNotSupportedException {
		// The copy has no host unit, parent, descendants or attached point, and isSelected starts
		// false, so the caller must relink it.
		UPoint copy = new UPoint(this.x, this.y);
		copy.mParentId = this.mParentId;
		copy.setId(this.id);
		copy.setBase(this.isBase());
		copy.mFixed = this.mFixed;
		copy.mSemanticName = this.mSemanticName;
		copy.mAttachable = this.mAttachable;
		copy.mAttachedId = this.mAttachedId;
		copy.mAttachedUnitName = this.mAttachedUnitName;
		return copy;
	}

	public UPoint getAttached() {
		return mAttached;
	}
	
	public void setAttached(UPoint attached) {
		// Detaching clears the stored id and unit name, and unfixes both this point and the
		// previously attached one. The other point's own link is left for the caller to clear.
		if (attached == null) {
			mAttachedId = -1;
			mAttachedUnitName = null;
			setFixed(false);
			if (mAttached != null) {
				mAttached.setFixed(false);
				mAttached = null;
			}
		} else {
            mAttached = attached;
            mAttachedId = mAttached.getId();
            // The attached point must already belong to a unit, because its host name is read
            // here.
            mAttachedUnitName = mAttached.getHostUnit().getName();

			if (mAttachable == ATTACHABLE_SLAVE) {
				// lock attachable point (e.g. "hand")
				setFixed(true);
			}
		}
	}

	/**
	 * Only a master point can report a slave; a slave pointing at its master returns false.
	 */
	public boolean hasSlave() {
		if (mAttachable == ATTACHABLE_MASTER && mAttached != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Call only after hasSlave, because it dereferences the attached point.
	 */
	public Unit getSlave() {
		return mAttached.getHostUnit();
	}
	
	public boolean isVacant() {
		return mAttachable == ATTACHABLE_MASTER && mAttached == null;
	}
	
	/**
	 * Base points report 0; any other point must have a parent.
	 */
	public float getDistanceFromParent() {
		float dist = 0;
		if (!isBase()) {
			float dx = getParent().x - x;
			float dy = getParent().y - y;
			dist = (float) Math.sqrt(dx*dx+dy*dy);
		}
		return dist;
	}
	
	public void releaseSlave() {
		if (hasSlave()) {
			Unit u = getSlave();
			// Moves the slave unit 25 units right and down from its base point, so it visibly
			// separates before the links are cleared.
			u.moveTo(u.getBasePoint().x + 25, u.getBasePoint().y+25);
			
			// The slave side is cleared first, because setAttached(null) on this point drops
			// mAttached.
			mAttached.setAttached(null);
			
			setAttached(null);
		}
	}
	
}
