/*
 * EditPoint is a skeleton joint: a mutable coordinate that holds a link to its parent and a list
 * of its descendants, together with the editor flags (base, fixed, selected, attachable kind), an
 * id and a semantic name. setParent records the link on both sides, and getProximity and
 * isDescendantOf walk the parent chain upward until they reach the base point. Equality and
 * hashing depend on mId alone.
 */
package ru.prinoto.stickman.editor2.skeleton;

import java.util.LinkedList;
import java.util.List;

public class EditPoint implements Cloneable {

	/**
	 * Values of mAttachable. EditPointDialog writes them, and it only puts the slave value on a
	 * unit's base point.
	 */
	public static final int ATTACHABLE_MASTER = 1;
	public static final int ATTACHABLE_SLAVE = 2;
	public static final int NON_ATTACHABLE = 0;
	
    public float x;
    public float y;

    public boolean mFixed = false;

    /**
     * Id of the parent, which setParent and clone keep; clone copies this number but not the
     * parent reference.
     */
    public int mParentId = -1;
	
	public int mAttachable;
    
    protected List<EditPoint> mDescendants = new LinkedList<EditPoint>();
    private EditPoint mParent;
    private boolean mIsBase = false;
    private boolean mSelected = false;
    /**
     * The EditUnit this point belongs to; EditEdge.clone refuses to clone edges whose points are
     * owned.
     */
    private EditUnit mOwnUnit;  // Кому пренадлежит
    
    public int mId = -1;
    
    public boolean mDeleted = false;
    public String mSemanticName;
    
    public EditPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
    
    /**
     * Copies the coordinates and the parent link and registers the copy as one more descendant of
     * that parent; the id stays -1.
     */
    EditPoint(EditPoint p) {
    	this.x = p.x;
    	this.y = p.y;
    	setParent(p.getParent());
    }
    
    public void add(EditPoint p) {
    	x += p.x;
    	y += p.y;
    }

    @Override
    protected EditPoint clone() throws CloneNotSupportedException {
        // The copy keeps the id, parent id, base, fixed, attachable and semantic name, but it has
        // no parent reference, no descendants, no owning unit and no selection state.
        EditPoint point = new EditPoint(x, y);
        point.mParentId = this.mParentId;
        point.setId(mId);
        point.setBase(isBase());
        point.setFixed(mFixed);
        point.mAttachable = this.mAttachable;
        point.mSemanticName = this.mSemanticName;
        return point;
    }

    public void copyCoordFrom(EditPoint other) {
        this.x = other.x;
        this.y = other.y;
    }
    
    public float distance(float x, float y) {
    	return MathUtils.getLength(this.x, this.y, x, y);
    }

    public float distance(EditPoint p) {
    	return MathUtils.getLength(this.x, this.y, p.x, p.y);
    }
    
	/**
	 * Points are equal when their ids match.
	 */
	@Override
	public boolean equals(Object o) {
		EditPoint other = (EditPoint) o;
		return mId == other.mId;
	}
	
    public float getDistanceFromParent() {
    	// A base point gives 0; any other point needs a parent set, and the result is its
    	// straight-line distance to that parent.
    	return isBase() ? 0 : (float) Math.sqrt((getParent().x - x)*(getParent().x - x) + (getParent().y - y)*(getParent().y - y));
    }
    
    public int getId() {
        return mId;
    }
    
    public EditUnit getOwnUnit() {
		return mOwnUnit;
	}
    
    public EditPoint getParent() {
        return mParent;
    }

    public int getProximity() {
    	int p = 0;
    	EditPoint t = this;
    	// Each point on the chain that is not a base point must have a parent, or the walk fails.
    	while (!t.isBase()) {
    		t = t.getParent();
    		p++;
    	}
    	return p;
    }
    
    @Override
    public int hashCode() {
        return mId;
    }
    
    public boolean isBase() {
		return mIsBase;
	}
    
    /**
     * Лежит ли данная точка правее base.
     */
    public boolean isDescendantOf(EditPoint base) {
    	// A point is not counted as its own descendant, even though the walk would otherwise begin
    	// at it.
    	if (base == this) {
    		return false;
    	}
    	
    	EditPoint t = this;
    	// The walk stops at the first base point; a point above it on the chain is never matched.
    	while (!t.isBase()) {
    		t = t.getParent();
    		if (t == base) {
    			return true;
    		}
    	}
    	return false;
    }
   
    public boolean isSelected() {
		return mSelected;
	}
    
    public void minus(EditPoint p) {
    	x -= p.x;
    	y -= p.y;
    }
    
    public void reset() {
    	x = 0;
    	y = 0;
    }
    
    public void setBase(boolean mIsBase) {
		this.mIsBase = mIsBase;
	}
    
	public void setFixed(boolean fixed) {
		this.mFixed = fixed;
	}
    
    public void setId(int id) {
        mId = id;
    }
    
    public void setOwnUnit(EditUnit mOwnUnit) {
		this.mOwnUnit = mOwnUnit;
	}
    
    public void setParent(EditPoint parent) {
        mParent = parent;
        mParentId = parent.mId;
        // Each call appends this point to the parent's descendants, so setting the same parent
        // twice lists the point twice.
        parent.mDescendants.add(this);
    }
    
    public void setSelected(boolean selected) {
    	mSelected = selected;
    }

}
