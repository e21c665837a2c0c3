/*
 * Holds an editable stickman skeleton as points joined by edges, with a base point at the origin
 * that the single-point and point-set moves leave in place. New points are grown from an existing
 * one by addPointWithEdge or snapped on by tryAttach. After structural changes,
 * setParentsAndDescendants rebuilds parent and descendant links, which deletes and moves then
 * walk. The order of mEdges doubles as edge weight: autoAssignWeights numbers edges by list
 * position, and sortEdgesByWeights restores that order after copying. Copies made by set or clone
 * rebuild edges from point parents, then carry over weights and picture ids.
 */
package ru.prinoto.stickman.editor2.skeleton;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class EditUnit implements Cloneable {

    /**
     * tryAttach snaps only to points closer than twice this value, so closer than 70 units.
     */
    public static final int ATTACH_RADIUS = 35;

    public String mName;
    public List<EditPoint> mPoints;
    public List<EditEdge> mEdges;

    /* default package */
    public String mPack = "@";

    /** unfinished edges */
    protected List<EditEdge> mFreeEdges;

    public UnitMeta mMeta;

    public EditEdge mActiveEdge;

    /**
     * All lists start empty with no base point; makeEmpty returns such a unit, while reset and
     * makeInitUnit add the base with id 0.
     */
    private EditUnit() {
        mPoints = new LinkedList<>();
        mEdges = new LinkedList<>();
        mFreeEdges = new LinkedList<>();
        mMeta = new UnitMeta();
    }

    public static EditUnit makeEmpty() {
        return new EditUnit();
    }

    /**
     * clear empties the name and lists but leaves mMeta as it was.
     */
    public void reset() {
        clear();
        EditPoint base = new EditPoint(0, 0);
        base.setBase(true);
        base.setOwnUnit(this);
        base.mId = 0;
        mPoints.add(base);
    }

    /**
     * When baseAsDescedant is true, a first child is grown from the base; the base has no upper
     * edge, so that child lands 120 units to its right.
     */
    public static EditUnit makeInitUnit(boolean baseAsDescedant) {
        EditUnit u = new EditUnit();

        EditPoint base = new EditPoint(0, 0);
        base.setBase(true);
        base.setOwnUnit(u);
        base.mId = 0;
        u.mPoints.add(base);

        if (baseAsDescedant) {
            u.addPointWithEdge(base);
        }

        return u;
    }

    /**
     * Returns one more than the largest id, so 0 for an empty unit and 4 for ids 0, 1, 3; gaps
     * left by deletions are not reused.
     */
    private int getNewId() {
        int maxId = -1;
        for (EditPoint p : mPoints) {
            if (p.mId > maxId) {
                maxId = p.mId;
            }
        }
        return maxId + 1;
    }

    public EditPoint getBasePoint() {
        for (EditPoint p : mPoints) {
            if (p.isBase()) {
                return p;
            }
        }
        return null;
    }

    /**
     * Each weight equals the edge's list index, so weights follow list order after every add or
     * reorder.
     */
    void autoAssignWeights() {
        for (int i = 0; i < mEdges.size(); i++) {
            mEdges.get(i).mWeight = i;
        }
    }

    /**
     * Without an upper edge the new point goes 120 units to the right of start. Otherwise it is 40
     * units away, in one of 12 directions spaced 30 degrees apart from the upper edge's angle; for
     * instance, a draw of 3 adds 90 degrees. Weights and links are then rebuilt.
     */
    public EditPoint addPointWithEdge(EditPoint start) {

        EditEdge topEdge = getUpperEdgeOf(start);
        float randomOffset = 120;
        float randomOffsetY = 0;
        if (topEdge != null) {
            /* TODO setup it when creating a unit */
            int angle = (int)(Math.random() * 12);
            double rad = Math.toRadians(topEdge.getAngle() + angle * 30);
            randomOffset = (float) (40f * Math.sin(rad));
            randomOffsetY = (float) (40f * Math.cos(rad));
        }

        EditPoint end = new EditPoint(start.x + randomOffset, start.y + randomOffsetY);
        end.mId = getNewId();
        end.setOwnUnit(this);
        end.setParent(start);
        EditEdge edge = new EditEdge();
        edge.setPoints(start, end);

        mPoints.add(end);
        mEdges.add(edge);
        autoAssignWeights();
        setParentsAndDescendants();
        return end;
    }

    /**
     * The edge ending at p is the one to its parent; null for the base or a point with no edge.
     */
    public EditEdge getUpperEdgeOf(EditPoint p) {
        for (EditEdge e : mEdges) {
            if (e.mEnd == p) {
                return e;
            }
        }
        return null;
    }

    /**
     * Only direct child edges, those that start at p.
     */
    public Set<EditEdge> getImmediateBottomEdgesOf(EditPoint p) {
        HashSet<EditEdge> edges = new HashSet<>();
        for (EditEdge e : mEdges) {
            if (e.mStart == p) {
                edges.add(e);
            }
        }
        return edges;
    }

    /**
     * Relies on mDescendants having been rebuilt since the last structural change.
     */
    public boolean isLeaf(EditEdge edge) {
        EditPoint point = edge.mEnd;
        return point.mDescendants.isEmpty();
    }

    /**
     * Each descendant's edge is looked up through its parent's id, and findEdgeByPointsId accepts
     * either direction.
     */
    public Set<EditEdge> getAllBottomEdgesOf(EditPoint point) {
        Set<EditEdge> edges = new HashSet<>();
        if (point.mDescendants != null) {
            for (EditPoint p : point.mDescendants) {
                EditEdge bottom = findEdgeByPointsId(p.mParentId, p.mId);
                edges.add(bottom);
            }
        }
        return edges;
    }

    /**
     * Marking first and removing afterwards keeps the recursive walk from touching lists that are
     * being modified.
     */
    public void deletePoint(EditPoint point) {
        markDescendantsAsDeleted(point);
        deleteMarkedDescendants();
        setParentsAndDescendants();
    }

    private void markDescendantsAsDeleted(EditPoint point) {
        point.mDeleted = true;
        EditEdge topEdge = getUpperEdgeOf(point);
        if (topEdge != null) {
            topEdge.mDeleted = true;
        }

        // Recursion covers every point in mDescendants, flagging each one and its upper edge.
        for (EditPoint p : point.mDescendants) {
            markDescendantsAsDeleted(p);
        }
    }

    private void deleteMarkedDescendants() {
        Iterator<EditPoint> it = mPoints.iterator();
        while (it.hasNext()) {
            EditPoint p = it.next();
            if (p.mDeleted) {
                // The point is detached from its parent's descendant list before it leaves
                // mPoints.
                p.getParent().mDescendants.remove(p);
                it.remove();
            }
        }

        Iterator<EditEdge> edgeIter = mEdges.iterator();
        while (edgeIter.hasNext()) {
            EditEdge e = edgeIter.next();
            if (e.mDeleted) {
                edgeIter.remove();
            }
        }
    }

    /**
     * The base never moves. The point and every point in its mDescendants shift by the same delta,
     * so the subtree keeps its shape; moving (10,10) to (15,20) shifts all of them by (5,10).
     */
    public void move(EditPoint point, float newx, float newy) {
        if (point.isBase()) {
            return;
        }
        float dx = newx - point.x;
        float dy = newy - point.y;

        point.x += dx;
        point.y += dy;

        for (EditPoint p : point.mDescendants) {
            p.x += dx;
            p.y += dy;
        }
    }

    /** move whole set of given points, disregarding descendants
     */
    public void move(Set<EditPoint> points, EditPoint mainPoint, float newx, float newy) {
        /* not allowed to move base */
        if (points.contains(getBasePoint())) {
            return;
        }
        // Each other point keeps its offset from mainPoint: with mainPoint at (0,0), p at (10,5)
        // and a new position of (20,20), p lands at (30,25). mainPoint is moved last because the
        // offsets are measured from its old position.
        for (EditPoint p : points) {
            if (p == mainPoint) {
                continue;
            }
            float dx = mainPoint.x - p.x;
            float dy = mainPoint.y - p.y;
            p.x = newx - dx;
            p.y = newy - dy;
        }
        mainPoint.x = newx;
        mainPoint.y = newy;
    }


    /**
     * Shifts every point, the base included.
     */
    public void moveWhole(float dx, float dy) {
        for (EditPoint p : mPoints) {
            p.x += dx;
            p.y += dy;
        }
    }

    /**
     * Links must come first, since linkEdges reads each point's parent.
     */
    public void updateInternalState() {
        setParentsAndDescendants();
        linkEdges();
    }

    private void linkEdges() {
        // Replaces the list with new edges, one per non-base point in point order; earlier weights
        // and pictures are not carried over.
        mEdges = new LinkedList<>();
        for (EditPoint p : mPoints) {
            if (p.isBase()) {
                continue;
            }
            EditEdge e = new EditEdge();
            e.setPoints(p.getParent(), p);
            mEdges.add(e);
        }
    }

    /**
     * mMeta and mActiveEdge are left untouched.
     */
    public void clear() {
        mName = "";
        mPoints.clear();
        mEdges.clear();
        mFreeEdges.clear();
    }

    /**
     * Points are cloned and rebound to this unit, links are rebuilt, and new edges get their
     * weights and pictures from the source. If cloning throws, the trace is printed and the unit
     * stays partly filled.
     */
    public void set(EditUnit unit) {
        clear();
        try {
            for (EditPoint p: unit.mPoints) {
                EditPoint newOne = p.clone();
                newOne.setOwnUnit(this);
                this.mPoints.add(newOne);
            }

            setParentsAndDescendants();

            linkEdges();
            unit.copyEdgesDataTo(this);

            for (EditEdge e : unit.mFreeEdges) {
                this.mFreeEdges.add(e.clone());
            }

            this.mMeta.set(unit.mMeta);

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first pass resolves each non-base parent from mParentId; the second recomputes
     * descendants over every pair of points, so its cost grows with the square of the point count.
     */
    private void setParentsAndDescendants() {
        for (EditPoint p : mPoints) {
            if (p.isBase()) {
                continue;
            }
            p.setParent(findPointById(p.mParentId));
        }

        for (EditPoint p : mPoints) {
            p.mDescendants.clear();
            for (EditPoint q : mPoints) {
                if (q.isDescendantOf(p)) {
                    p.mDescendants.add(q);
                }
            }
        }
    }

    /** copy edges data from this unit to dst */
    private void copyEdgesDataTo(EditUnit dst) {
        // Edges are matched by point ids because the two units hold different objects.
        for (EditPoint p : mPoints) {
            if (p.isBase()) {
                continue;
            }
            EditEdge edgeSource = findEdgeByPointsId(p.mId, p.getParent().mId);
            EditEdge toUpdate = dst.findEdgeByPointsId(p.mId, p.getParent().mId);
            // Edges that have no match in dst are skipped.
            if (toUpdate != null) {
                toUpdate.mWeight = edgeSource.mWeight;
                toUpdate.setPictureId(edgeSource.getPictureId());
            }
        }
        dst.sortEdgesByWeights();
    }

    public EditPoint findPointById(int id) {
        for (EditPoint p : mPoints) {
            if (p.getId() == id) {
                return p;
            }
        }
        return null;
    }

    /**
     * Both ids are resolved within this unit, and an edge matches in either direction.
     */
    public EditEdge findEdgeByPointsId(int idStart, int idEnd) {
        EditPoint start = findPointById(idStart);
        EditPoint end = findPointById(idEnd);

        for (EditEdge e : mEdges) {
            if ((e.mStart == start && e.mEnd == end) || (e.mStart == end && e.mEnd == start)) {
                return e;
            }
        }

        return null;
    }

    /**
     * Every semantic name is cleared first, so at most one point is ever the head; the base cannot
     * be chosen.
     */
    public void setFaceable(EditPoint faceable, boolean isFaceable) {
        if (faceable.isBase()) {
            return;
        }
        for (EditPoint p : mPoints) {
            p.mSemanticName = null;
        }
        if (isFaceable) {
            faceable.mSemanticName = "head";
        }
    }

    /**
     * For an edge in mEdges, top means toward the end of the list; the last edge cannot go up and
     * the first cannot go down.
     */
    public boolean canMoveOrder(EditEdge edge, boolean top) {
        if (edge == null) {
            return false;
        }
        int curIdx = mEdges.indexOf(edge);
        if (top && curIdx == mEdges.size() - 1) {
            return false;
        } else if (!top && curIdx == 0) {
            return false;
        } else {
            return true;
        }
    }

    public void doMoveOrder(EditEdge edge, boolean top) {
        if (!canMoveOrder(edge, top)) {
            return;
        }
        // The undo snapshot is written before the change, and only when a move is allowed.
        UnitDrawingScene.getInstance().writeUndo();

        // Swaps the edge with its neighbour; an edge at index 2 moved up is removed and reinserted
        // at 3.
        int curIdx = mEdges.indexOf(edge);
        if (top) {
            mEdges.remove(curIdx);
            mEdges.add(curIdx + 1, edge);
        } else {
            mEdges.remove(curIdx);
            mEdges.add(curIdx - 1, edge);
        }
        autoAssignWeights();
    }

    /*
     * Try to attach an edge to the current unit.
     * Returns true if attached successfully and false otherwise.
     */
    public boolean tryAttach(EditEdge edge) {
        // Finds the nearest point whose distance from the edge's start is strictly under twice
        // ATTACH_RADIUS.
        boolean attached = false;
        EditPoint closest = null;
        float minDist = Float.MAX_VALUE;
        float offsetFromClosest[] = new float[]{0f, 0f};
        for (EditPoint p : mPoints) {
            float dist = edge.mStart.distance(p);
            if (dist < ATTACH_RADIUS*2f
                    && dist < minDist) {
                minDist = dist;
                closest = p;
                offsetFromClosest[0] = closest.x - edge.mStart.x;
                offsetFromClosest[1] = closest.y - edge.mStart.y;
            }
        }
        if (closest != null) {
            // The edge is shifted so that its start lies on the closest point, then the start is
            // replaced by that point and the end gets a fresh id and that point as parent.
            edge.moveBy(offsetFromClosest[0], offsetFromClosest[1]);
            edge.mStart = closest;
            edge.mEnd.setId(getNewId());
            edge.mEnd.setParent(closest);
            edge.mEnd.setOwnUnit(this);
            mPoints.add(edge.mEnd);
            mEdges.add(edge);
            attached = true;
        }

        return attached;
    }

    public void sortEdgesByWeights() {
        // Sorts by ascending weight; subtraction is enough because weights are small list indices.
        Collections.sort(mEdges, new Comparator<EditEdge>() {
            @Override
            public int compare(EditEdge lhs, EditEdge rhs) {
                return lhs.mWeight - rhs.mWeight;
            }
        });
    }

    public void updateAssets() {
        for (EditEdge e : mEdges) {
            e.setPictureId(e.getPictureId());
        }
    }

    @Override
    protected EditUnit clone() throws CloneNotSupportedException {
        super.clone();
        EditUnit u = new EditUnit();
        u.set(this);
        return u;
    }
}
