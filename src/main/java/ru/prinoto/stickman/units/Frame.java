/*
 * Holds one animation frame: its units, a background name, and the background and camera moves.
 * Units are looked up mostly by exact name, so adding a unit renames it to a free "name#n" form
 * when its name is taken. Cloning and undo restore both deep-copy units through addUnit and then
 * rebuild selection and point attachments in the target by matching unit names and point ids.
 * Changing a unit's arrange swaps values with the unit that holds the target value and then
 * re-sorts the list.
 */
package ru.prinoto.stickman.units;

import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.google.inject.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.prinoto.stickman.background.PictureMove;

public class Frame implements Cloneable {

	/**
	 * Owning scene; findUnitContainingPoint and isCurrent read through it, so it must be set
	 * before those are called.
	 */
	public Scene mScene;

	/**
	 * Units sorted by arrange.
	 */
	private ArrayList<Unit> mUnits = new ArrayList<Unit>();

	/**
	 * -1 until assigned; the constructor and setId overwrite it, and clone keeps the same id in
	 * the copy.
	 */
	private int mId = -1;

	/**
	 * Background
	 */
	public String mBgName = BackgroundData.WHITE_SOLID;

	/**
	 * Background moves
	 */
	public PictureMove mBgMove = new PictureMove();
	/**
	 * Cloned together with mBgMove in clone, but setBg resets only mBgMove, never the camera move.
	 */
	public PictureMove mCameraMove = new PictureMove();

	/**
	 * Transient, so Java serialization skips it, and clone does not copy it either, leaving the
	 * copy at 1.
	 */
	public transient float mSpeedMod = 1;
	/**
	 * Starts equal to the id given to the constructor; setId does not update it.
	 */
	public transient int mStartParentIndex = -1;
	
	public Frame(Scene scene, int id) {
		mId = id;
		mScene = scene;
		mStartParentIndex = mId;
	}

	/**
	 * newFrame must already hold clones of this frame's units under the same names. For every
	 * point here that has a slave, the partner copy is found by the attached unit's name plus
	 * mAttachedId. An invalid id on that partner clears its link. Otherwise the copy of this point
	 * (same unit name, same id) and the partner are linked both ways.
	 */
	private void copyAttachments(Frame newFrame) {
		for (Unit ud : getUnits()) {
			for (UPoint point : ud.getPoints()) {
				if (point.hasSlave()) {
					UPoint slave = point.getAttached();
					String unitName = slave.getHostUnit().getName();

					UPoint masterCopy = newFrame.findPoint(unitName, point.mAttachedId);
					if (masterCopy != null) {
						if (masterCopy.mAttachedId == -1) { // invalid id
							masterCopy.setAttached(null);
						} else {
							// recreate the link
							UPoint slaveCopy = newFrame.findPoint(ud.getName(), point.id);
							slaveCopy.setAttached(masterCopy);
							masterCopy.setAttached(slaveCopy);
							// Each rebuilt link must lead to a point whose mAttachable is 2;
							// anything else throws IllegalStateException.
							Preconditions.checkState(point.getAttached().mAttachable == 2);
						}
					}
				}
			}
		}
	}

	/**
	 * Selects the unit in newFrame that has the same name as this frame's selected unit and makes
	 * sure it has handlers; nothing happens when nothing is selected or the name is absent.
	 */
	private void copySelection(Frame newFrame) {
		Unit selectedUnit = getSelected();
		if (selectedUnit != null) {
			Unit lastFrameUd = newFrame.selectUnitByName(selectedUnit.getName());
			if (lastFrameUd != null) {
				lastFrameUd.ensureHandlers();
			}
		}
	}

	/**
	 * Linear search; returns the first unit with the given arrange value, or null.
	 */
	private Unit findUnitByArrange(int a) {
		for (Unit u : mUnits) {
			if (u.getArrange() == a) {
				return u;
			}
		}
		return null;
	}

	/**
	 * Returns 0 when the base name (number suffix removed) is free, otherwise the smallest n from
	 * 1 for which base#n is free. Example: with "arm" and "arm#1" present, inserting "arm#5" gives
	 * base "arm", which exists, and 1 is taken, so the result is 2.
	 */
	private int getNumberForInsertingItem(String newName) {
		newName = SceneHelper.removeNumber(newName);
		Unit existed = findUnitByExactName(newName);
		if (existed == null) {
			// basic unit
			return 0;
		} else {
			int number = 1;
			while (findUnitByExactName(newName+"#"+number) != null) {
				number++;
			}
			return number;
		}
	}

	/**
	 * Add new unit, renaming it if needed. 
	 */
	public String addUnit(Unit newu) {
		// check if name is unique
		boolean toRename = findUnitByExactName(newu.getName()) != null;
		// Only a clash triggers renaming; a free name is kept as is, even when it carries a
		// number.
		if (toRename) {
			newu.setName(generateUnitNameWithNumber(newu));
		}
		// Appended without re-sorting, so the list is in arrange order only after
		// sortUsingArrange.
		mUnits.add(newu);
		newu.setOwnFrame(this);
		return newu.getName();
	}

	/**
	 * Shifts every point of the unit by toOffset after it is added; the name returned by the
	 * renaming step is discarded.
	 */
	public void addUnit(Unit ud, UPoint toOffset) {
		addUnit(ud);
		// apply offset
		for (UPoint p : ud.getPoints()) {
			p.add(toOffset);
		}
	}

	/**
	 * Compares against the highest or lowest arrange among all units here, so the top unit cannot
	 * go up and the bottom one cannot go down.
	 */
	public boolean canRearrange(Unit ud, boolean up) {
		if (up) {
			return ud.getArrange() < getTopArrange();
		} else {
			return ud.getArrange() > getBottomArrange();
		}
	}

	@Override
	public Frame clone() {
		return clone(getScene());
	}

	/**
	 * Deep-copies units, background and moves into a new frame for newScene with the same id.
	 * Units go through addUnit, so names stay unique. Any exception is only printed, and the
	 * possibly partly filled copy is still returned.
	 */
	public Frame clone(Scene newScene) {
		Frame copy = new Frame(newScene, getId());

		try {
			for (Unit ud : getUnits()) {
				copy.addUnit(ud.clone());
			}
			copy.mBgMove = mBgMove.clone();
			copy.mCameraMove = mCameraMove.clone();
			copy.mBgName = mBgName;

			//set/update state
			copyState(copy);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return copy;
	}

	/**
	 * Both steps look units up in newFrame by name, so every unit must already be cloned into it.
	 */
	protected void copyState(Frame newFrame) {
		// active drawable is marked in this frame already, 
		// so copy the state directly
		copySelection(newFrame);

		// now we need to recreate all attachments as the
		// slave/master points are duplicated
		copyAttachments(newFrame);
	}

	/**
	 * Arrange values of the remaining units are not renumbered, so a gap can remain.
	 */
	public void deleteUnit(Unit delete) {
		mUnits.remove(delete);
	}

	/**
	 * Keys are unit names matched exactly; names with no unit in this frame are skipped.
	 */
	public void doScale(Map<String, Float> newScales) {
		for (Map.Entry<String, Float> entry : newScales.entrySet()) {
			Unit ud = findUnitByExactName(entry.getKey());
			if (ud != null) {
				ud.doScale(entry.getValue());
			}
		}
	}

	/**
	 * Show master points of all units but active
	 */
	public void exposeMPoints(boolean show) {
		// Active units are left as they are, not hidden.
		for (Unit unit : getUnits()) {
			if (!unit.mIsActive) {
				unit.exposeMasterPoints(show);
			}
		}
	}

	/**
	 * Expose the slave point of all the active units. Hide for others
	 */
	public void exposeSPoint(boolean enable) {
		List<Unit> units = getUnits();
		for (Unit ud : units) {
			if (enable && ud.mIsActive) {
				ud.exposeSlavePoint(true); // only active unit
			} else {
				ud.exposeSlavePoint(false); // unit inactive or we don't 
				// need to expose the slave point at all
			}
		}
	}

	/**
	 * Returns the first vacant master point, in unit order, that is closer than 25 to slavePoint,
	 * not the nearest one. The slave's own unit and units with no master list are skipped.
	 */
	public UPoint findCloseMasterPoint(UPoint slavePoint) {
		for(Unit unit: getUnits()) {
			if (slavePoint.getHostUnit() == unit) {
				continue;
			}
			List<UPoint> masters = unit.getMasterPoints();
			if (masters == null) {
				continue;
			}
			for (UPoint candidateToAttach: masters) {
				if (candidateToAttach.isVacant()) {
					if (candidateToAttach.distance(slavePoint) < 25) {
						return candidateToAttach;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first edge, in unit order, that contains both points; the order of p1 and p2
	 * does not matter.
	 */
	public UEdge findEdgeByPoints(UPoint p1, UPoint p2) {
		for (Unit ud : getUnits()) {
			for (UEdge e : ud.getEdges()) {
				if (e.doesPointBelong(p1) && e.doesPointBelong(p2)) {
					return e;
				}
			}
		}
		return null;
	}

	/**
	 * Compares the given name against each unit's base name with the number suffix removed, so
	 * "arm" finds "arm", "arm#1" and so on.
	 */
	public List<Unit> findInstancesOfUnitByName(String name) {
		List<Unit> clones = new LinkedList<Unit>();
		for (Unit test : getUnits()) {
			if (name.equals(SceneHelper.removeNumber(test.getName()))) {
				clones.add(test);
			}
		}
		return clones;
	}

	/**
	 * Get the nearest non-fixed UPoint.
	 */
	public UPoint findNearestPoint(float x, float y) {
		// Nearest by straight-line distance. Fixed points are never returned, and ties keep the
		// point found first. Null comes back when no unit has a non-fixed point.
		UPoint nearestPoint = null;

		for (Unit u : getUnits()) {
			for (UPoint p : u.getPoints()) {
				if (p.isFixed()) {
					continue;
				}
				if (nearestPoint == null) {
					nearestPoint = p;
					continue;
				}
				if (Math.hypot(p.x - x, p.y - y) < Math.hypot(nearestPoint.x - x, nearestPoint.y - y)) {
					nearestPoint = p;
				}
			}
		}

		Preconditions.checkState(nearestPoint == null || !nearestPoint.isFixed());
		return nearestPoint;
	}

	public UPoint findNearestPoint(UPoint point) {
		if (point == null) {
			return null;
		}

		return findNearestPoint(point.x, point.y);
	}

	public UPoint findPoint(String unitName, int pointId) {
		Unit ud = findUnitByExactName(unitName);
		// Null when no unit has that exact name; otherwise the result of the unit's id lookup.
		return ud == null ? null : ud.findPointById(pointId);
	}

	/**
	 * Find unit with the exact name passed
	 */
	public Unit findUnitByExactName(String name) {
		for (Unit u : getUnits()) {
			// A null name never matches.
			if (name != null && name.equals(u.getName())) {
				return u;
			}
		}
		return null;
	}

	public Unit findUnitByNumber(String name, int number) {
		List<Unit> instances = findInstancesOfUnitByName(name);
		for (Unit ud : instances) {
			// Compared only among units that share the base name.
			if (ud.getNumber() == number) {
				return ud;
			}
		}
		return null;
	}

	/**
	 * Searches the scene's current frame, which may not be this one. Normally the last containing
	 * unit in list order wins. If lastKnownUnit contains the point, the loop stops there and
	 * returns it, so that unit keeps priority while the point stays inside it.
	 */
	public Unit findUnitContainingPoint(UPoint point, Unit lastKnownUnit, boolean ignoreSlaves) {
		Unit foundUd = null;
		for (Unit u: mScene.currentFrame().getUnits()) {
			if (ignoreSlaves && u.isEnslaved()) {
				continue;
			}

			if (u.isPointInside(point)) {
				foundUd = u;
				if (lastKnownUnit == u) {
					break;
				}
			}
		}

		return foundUd;
	}

	/**
	 * Example: for "leg#3" while "leg" exists and "leg#1" does not, the result is "leg#1"; if
	 * "leg" is free, the result is just "leg".
	 */
	public String generateUnitNameWithNumber(Unit u) {
		int num = getNumberForInsertingItem(u.getName());
		String purename = SceneHelper.removeNumber(u.getName());
		return purename + (num == 0 ? "" : "#"+num);
	}

	public String getBg() {
		return mBgName;
	}

	protected int getBottomArrange() {
		// Integer.MAX_VALUE remains when the frame is empty.
		int min = Integer.MAX_VALUE;
		for (Unit ud : getUnits()) {
			if (ud.mArrange < min) {
				min = ud.mArrange;
			}
		}
		return min;
	}

	public int getId() {
		return mId;
	}

	/**
	 * A support routine, returns the next available unit
	 */
	public Unit getNextUnit(Unit current) {
		// Cycles in list order, so the first unit follows the last. A null current or a one-unit
		// list gives the first unit.
		if (mUnits.isEmpty()) {
			return null;
		}

		if (mUnits.size() == 1 || current == null) {
			return mUnits.get(0);
		}

		int index = mUnits.indexOf(current);
		return mUnits.get((index + 1) % mUnits.size());
	}

	/**
	 * A support routine, returns the previous available unit
	 */
	public Unit getPrevUnit(Unit current) {
		if (mUnits.isEmpty()) {
			return null;
		}

		if (mUnits.size() == 1 || current == null) {
			return mUnits.get(0);
		}

		int index = mUnits.indexOf(current);
		// Stepping back from the first unit wraps to the last.
		if (index == 0) {
			index = mUnits.size() - 1;
		} else {
			index--;
		}

		return mUnits.get(index % mUnits.size());
	}

	public Scene getScene() {
		return mScene;
	}

	public Unit getSelected() {
		for (Unit ud : getUnits()) {
			if (ud.isSelected()) {
				return ud;
			}
		}
		return null;
	}

	public int getTopArrange() {
		// Integer.MIN_VALUE remains when the frame is empty.
		int max = Integer.MIN_VALUE;
		for (Unit ud : getUnits()) {
			if (ud.mArrange > max) {
				max = ud.mArrange;
			}
		}
		return max;
	}
	
	public List<Unit> getUnits() {
		return mUnits;
	}

	public boolean hasTransparency() {
		for (Unit ud : mUnits) {
			// Any alpha other than exactly 1 counts.
			if (ud.mAlpha != 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Restores links from each point's stored unit name and point id, but only for points whose
	 * mAttachable is 2. The point's host unit is attached to the target; targets not found in this
	 * frame are skipped.
	 */
	public void instantiateAttachments() {
		for (Unit u : getUnits()) {
			for (UPoint p : u.getPoints()) {
				if (p.mAttachable == 2 && p.mAttachedId != -1) {
					UPoint attachedTo = findPoint(p.mAttachedUnitName, p.mAttachedId);
					if (attachedTo != null) {
						p.getHostUnit().doAttachTo(attachedTo);
					}
				}
			}
		}
	}

	public boolean isCurrent() {
		// Identity check against the scene's current frame.
		return mScene.currentFrame() == this;
	}

	public RectF joinedBB() {
		// Starts as an empty rect, so RectF.union takes the first unit box with positive size as
		// is; an empty frame yields a zero-size rect at 0,0.
		RectF bb = new RectF();
		for (Unit ud : getUnits()) {
			UPoint[] boundingBox = ud.getBoundingBox();
			bb.union(boundingBox[0].x, boundingBox[0].y, boundingBox[1].x, boundingBox[1].y);
		}
		return bb;
	}

	public void move(UPoint point, float dx, float dy) {
		// A null point, or a point without a host unit, is ignored.
		if (point != null) {
			Unit toMove = point.getHostUnit();
			if (toMove != null) {
				toMove.move(point, dx, dy);
			}
		}
	}

	public float[] moveUnit(Unit ud, UPoint point, float x2, float y2) {
		if (ud != null) {
			// Returns the unit's own result, or null when ud is null.
			return ud.moveUnit(point, x2, y2, true);
		}
		return null;
	}

	/**
	 * Replaces this frame's units with clones from the undo snapshot. Attachments are relinked
	 * only once all clones are present, selection is then taken from the snapshot by name, and
	 * bounding boxes are refreshed last. Background and moves are not restored here.
	 */
	void readUndoStateFrom(Frame copy) {
		mUnits.clear();

		for (Unit u : copy.getUnits()) {
			addUnit(u.clone());
		}

		instantiateAttachments();
		copy.copySelection(this);

		// refresh the bounding boxes of the restored units
		for (Unit u : getUnits()) {
			u.updateBoundingBox();
		}
	}

	/**
	 * Up or down on one position
	 */
	public void rearrange(Unit ud, boolean up) {
		if (canRearrange(ud, up)) {
			// Example: a unit at arrange 2 moved up takes 3, and the unit that held 3, if any,
			// drops to 2, so the two swap before the list is re-sorted.
			int newArr = ud.getArrange() + (up ? 1 : -1);
			Unit colliding = findUnitByArrange(newArr); 
			if (colliding != null) {
				colliding.setArrange(ud.getArrange());
			}
			ud.setArrange(newArr);

			sortUsingArrange();
		}
	}

	/**
	 * Every point's selection is cleared first, so passing null just clears it.
	 */
	public void selectPoint(UPoint toSelect) {
		for (Unit u : getUnits()) {
			for (UPoint p : u.getPoints()) {
				p.setSelected(false);
			}
		}
		if (toSelect != null) {
			toSelect.setSelected(true);
		}
	}

	/**
	 * Select the unit with the given name
	 */
	protected Unit selectUnitByName(String name) {
		Unit ud = findUnitByExactName(name);

		if (ud != null) {
			ud.select();
		}
		return ud;
	}

	public void setBg(String bgName) {
		// A null or empty name falls back to the white solid background and logs an error instead
		// of throwing.
		if (TextUtils.isEmpty(bgName)) {
			bgName = BackgroundData.WHITE_SOLID;
			Log.e("Stickman error", "null background passed");
		} 
		// Switching to a solid background resets the background move; other backgrounds keep
		// theirs.
		if (BackgroundData.isSolid(bgName)) {
			mBgMove.reset();
		}
		mBgName = bgName;
	}

	public void setId(int i) {
		mId = i;
	}

	/**
	 * Uses Unit's natural ordering; rearrange calls this after swapping arrange values.
	 */
	public void sortUsingArrange() {
		Collections.sort(mUnits);
	}

	public void unselectAll() {
		for (Unit ud : getUnits()) {
			ud.unselect();
		}
	}

	public void updateBoundingBoxes () {
		for (Unit ud : mUnits) {
			ud.updateBoundingBox();
		}
	}
	
	public void updateUnits() {
		List<Unit> units = getUnits();
		for (Unit ud : units) {
			ud.updateInternalState();
		}
	}
}
