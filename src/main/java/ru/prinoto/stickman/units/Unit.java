/*
 * Holds a skeleton of points, each non-base point linked to a parent, with one edge per non-base
 * point; the whole skeleton can be moved, rotated, scaled and flipped. A unit can hang by its base
 * point from a master point of another unit, and most transforms carry these slaves along by
 * mapping their points with the same matrix. Bounding boxes combine skeleton points with the
 * mapped corners of the edge bitmaps taken from the scene's assets. A new point list must be wired
 * by updateInternalState (parents, descendants, edges, master points) before edges, slaves or
 * boxes are used. The static mOpMat is shared by every instance and reset at the start of each
 * transform that uses it.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Pair;

import com.google.inject.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.prinoto.stickman.units.drawers.AbstractDrawer;
import ru.prinoto.stickman.units.drawers.UnitDrawer;
import ru.prinoto.stickman.editor2.skeleton.MathUtils;

/**
 * Natural ordering compares mArrange only, so sorting a list of units puts them in ascending
 * arrange order.
 */
public class Unit implements Cloneable, Comparable<Unit> {

	/**
	 * Offset, in both x and y, that detach and detachSlaveFromPoint apply to a freed slave so it
	 * no longer sits on the master point's coordinates.
	 */
	public static final int ATTACH_RADIUS = 25;
	public static final int SELECTED_COLOR = Color.RED;
	public static final int DIM_COLOR = Color.LTGRAY;

	public UnitsFactory.TYPE mType;

	protected String mName;
	public boolean mFlipped = false;
	public float mScale = 1f;
	public float mAlpha = 1f;
	/**
	 * Compared by compareTo; copied by createInstance.
	 */
	protected int mArrange = 0;
	/**
	 * Passed to the scene's getDrawable to choose the bitmap set; nextState advances it.
	 */
	public int mAssetsState = 0;

	// face related fields
	public int mFaceId = -1;

	protected RotateHandler mRotateHandler;
	protected MoveHandler mMoveHandler;
	protected ScaleHandler mScaleHandler;

	/**
	 * Replaced wholesale by setNewPoints, which adopts the caller's list rather than copying it.
	 */
	private List<UPoint> mPoints = new ArrayList<UPoint>();
	private List<UEdge> mEdges = new LinkedList<UEdge>();

	/**
	 * Cached by getBasePoint on first successful lookup; setNewPoints clears it so the new list is
	 * searched.
	 */
	protected UPoint mBasePoint;

	/**
	 * Null until findOwnMasterPoints runs; getImmediateSlaves and releaseImmediateSlaves treat
	 * null as no slaves.
	 */
	public List<UPoint> mMasterPoints; // for slave locating itself accordingly to master
	protected boolean mIsActive = false;
	protected AbstractDrawer mUnitDrawer;
	protected AbstractMeta mMeta;

	/**
	 * Two corners: minimum x and y first, maximum x and y second.
	 */
	protected UPoint[] mBoundingBox;

	protected Frame mFrame;

	public boolean mExposeMPoints = false;
	public boolean mExposeSPoint = false;
	public boolean mIsMoving;
	/**
	 * Read only by getRoughBoundingBox to pad the rough box.
	 */
	public int mMaxXOffset = 0;
	public int mMaxYOffset = 0;

	/**
	 * One matrix shared by all units; every user resets or sets it before mapping, so no transform
	 * may rely on a value left by another.
	 */
	protected static Matrix mOpMat = new Matrix();

	public Unit(Frame ownFrame) {
		super();
		mFrame = ownFrame;
		mType = UnitsFactory.TYPE.UNIT;
	}

	public void addEdge(UEdge e) {
		mEdges.add(e);
	}

	public void addPoint(UPoint ap) {
		mPoints.add(ap);
		ap.setOwnUnit(this);
	}

	public void adjustSlavePosition() { // move to the master point we are attached to
		if (isEnslaved()) {
			UPoint parentPoint = getBasePoint().getAttached();
			moveTo(parentPoint.x, parentPoint.y);
		}

	}

	/**
	 * Uses only the given slave, not this unit: each slave point is mapped, and recursion through
	 * each point's own slave makes the whole subtree below follow the same transform.
	 */
	public void applyMatrix(Unit slave, Matrix matrix) { // correct position according
															// to the matrix
		for (UPoint mapped : slave.getPoints()) {
			applyMatrix(mapped, matrix);
			if (mapped.hasSlave()) {
				applyMatrix(mapped.getSlave(), matrix);
			}
		}

	}

	/**
	 * mapPoints works on float arrays, so the coordinates pass through a two-element array and are
	 * written back into the same point.
	 */
	public static void applyMatrix(UPoint point, Matrix matrix) {
		float[] pts1 = new float[] { point.x, point.y };
		matrix.mapPoints(pts1);
		point.x = pts1[0];
		point.y = pts1[1];
	}

	public boolean attemptAttach() {
		// Only a unit whose base point is slave-type and unattached may attach; a master point
		// inside its own connected structure is refused, which keeps the master chain free of
		// loops.
		if (isStraying()) {
			UPoint master = getOwnFrame().findCloseMasterPoint(getBasePoint());
			if (master != null && master.isVacant() && !doesBelongToStructure(master)) {
				doAttachTo(master);
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first: each slave is added before its own slaves, so a master always precedes its
	 * slaves in the result.
	 */
	private void accumulateSlaves(List<Unit> ret) {
		for (Unit sl : getImmediateSlaves()) {
			ret.add(sl);
			sl.accumulateSlaves(ret);
		}
	}

	public void calculateBoundingBox() {
		// getAssetsBoundingPoints returns a fresh list, so adding to it does not touch mPoints;
		// slaves contribute only their bitmap corners here, not their skeleton points.
		List<UPoint> im = getAssetsBoundingPoints();
		im.addAll(mPoints);
		for (Unit slave : getAllSlaves()) {
			im.addAll(slave.getAssetsBoundingPoints());
		}

		// At least one point is needed; with none, the extremes stay null when the widening step
		// reads them.
		UPoint amln = null, amrn = null, atln = null, aton = null;
		for (UPoint p : im) {
			if (amln == null || p.x < amln.x) {
				amln = new UPoint(p);
			}
			if (amrn == null || p.x > amrn.x) {
				amrn = new UPoint(p);
			}
			if (atln == null || p.y < atln.y) {
				atln = new UPoint(p);
			}
			if (aton == null || p.y > aton.y) {
				aton = new UPoint(p);
			}
		}

		// A box narrower than 60 grows 30 on each side: a width of 40 becomes 100. The height is
		// treated the same way.
		if (amrn.x - amln.x < 60) { // widen a too narrow box
			amrn.x += 30;
			amln.x -= 30;
		}
		if (aton.y - atln.y < 60) {
			aton.y += 30;
			atln.y -= 30;
		}

		mBoundingBox = new UPoint[] { new UPoint(amln.x, atln.y),
				new UPoint(amrn.x, aton.y) };

	}

	private List<UPoint> getAssetsBoundingPoints() {
		// For every edge with an asset, the bitmap rectangle is placed the way it is drawn, and
		// its four mapped corners are returned as eight points in total.
		List<UPoint> im = new LinkedList<UPoint>();

		Matrix optimalMatrixRecycleMatrixTransform = new Matrix();
		UnitAssets.EdgeKey od = new UnitAssets.EdgeKey();
		for (UEdge le : mEdges) {
			// A head edge on a unit with a face is keyed by face id alone; reset clears the fields
			// left over from the previous edge.
			if ("head".equals(le.mEnd.mSemanticName) && mFaceId != -1) {
				od.reset();
				od.faceId = mFaceId;
			} else {
				// Other edges are keyed by the unit name with its number removed plus the two
				// point ids, so numbered copies of a unit share assets.
				od.unitName = SceneHelper.removeNumber(getName());
				od.start = le.mStart.getId();
				od.end = le.mEnd.getId();
				od.faceId = -1;
			}
			UnitAssets.EdgeAsset ea = getScene().getDrawable(od, mAssetsState);
			if (ea != null) {
				// Offsets scale with the unit and are truncated: an offset of 15 at scale 0.5
				// gives 7.
				int xOffsetCorrected = (int) (ea.x_offset * mScale);
				int yOffsetCorrected = (int) (ea.y_offset * mScale);
				float lineAngle = le.getAngle();
				// A flipped unit whose asset is not drawn flipped mirrors the bitmap vertically
				// and subtracts the y offset instead of adding it.
				if (mFlipped && ea.nativeFlipped == false) {
					optimalMatrixRecycleMatrixTransform.setScale(mScale, -mScale);
					optimalMatrixRecycleMatrixTransform.postTranslate(
							le.mStart.x + xOffsetCorrected, le.mStart.y - yOffsetCorrected);
				} else {
					optimalMatrixRecycleMatrixTransform.setScale(mScale, mScale);
					optimalMatrixRecycleMatrixTransform.postTranslate(
							le.mStart.x + xOffsetCorrected, le.mStart.y + yOffsetCorrected);
				}
				// The order is scale, then translate to the edge start, then rotate about that
				// start by the edge angle.
				optimalMatrixRecycleMatrixTransform.postRotate(lineAngle, le.mStart.x, le.mStart.y);
				float height = ea.bitmap.getHeight();
				float width = ea.bitmap.getWidth();
				float[] points = { 0f, 0f, width, 0f, width, height, 0f, height };
				optimalMatrixRecycleMatrixTransform.mapPoints(points);

				// Each iteration consumes two values; Java evaluates the arguments left to right,
				// so the pairs come out as x then y.
				for (int i = 0; i < points.length;) {
					im.add(new UPoint(points[i++], points[i++]));
				}
			}
		}

		return im;
	}

	@Override
	public Unit clone() {
		// createInstance copies the scalar settings; the points are cloned and given to the new
		// unit, and edges, parents and master points are then rebuilt from those copies rather
		// than copied.
		Unit unit = createInstance();
		try {
			super.clone();
			for (UPoint aof : getPoints()) {
				UPoint tcop = aof.clone();
				tcop.setOwnUnit(unit);
				unit.addPoint(tcop);
			}

			unit.updateInternalState();
			unit.calculateBoundingBox();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return unit;
	}

	@Override
	public int compareTo(Unit another) {
		// Negative when this unit has the lower arrange value; equal values compare as 0.
		return getArrange() - another.getArrange();
	}

	void copyPointsPositions(Unit fromUnit) {
		// Matches points by id, so every point id of this unit must exist in fromUnit.
		for (UPoint p : getPoints()) {
			UPoint other = fromUnit.findPointById(p.getId());
			p.copyCoordFrom(other);
		}
	}

	public Unit createInstance() {
		// Copies name, flip, scale, alpha, arrange, face and asset state; points, edges, handlers
		// and attachments are not copied.
		Unit u = new Unit(mFrame);
		u.setName(mName);
		u.mFlipped = mFlipped;
		u.mScale = mScale;
		u.mAlpha = mAlpha;
		u.mArrange = mArrange;
		u.mFaceId = mFaceId;
		u.mAssetsState = mAssetsState;

		return u;
	}

	public void deleteItself() {
		// The unit leaves the frame first, then its link to a master is released and the master's
		// box refreshed, then every unit below it is deleted the same way.
		mFrame.deleteUnit(this);

		if (isEnslaved()) {
			Unit master = getMaster();
			getMasterPoint().releaseSlave();

			master.updateBoundingBox();
		}
		for (Unit slave : getAllSlaves()) {
			slave.deleteItself();
		}
	}

	public void detach() {
		if (isEnslaved()) {
			UPoint slavePoint = getBasePoint();
			UPoint masterPoint = slavePoint.getAttached();

			// Both ends of the link are cleared, and the master point's fixed flag is reset to the
			// value Manifest gives for the host unit's name and point id.
			slavePoint.setAttached(null);
			masterPoint.setAttached(null);
			masterPoint.setFixed(Manifest.getInstance().originalPointFixed(
					masterPoint.getHostUnit().getName(), masterPoint.id));

			// The unit moves ATTACH_RADIUS right and down from its old base position, and both
			// boxes are refreshed because both units changed shape or place.
			moveTo(slavePoint.x + ATTACH_RADIUS, slavePoint.y + ATTACH_RADIUS);

			masterPoint.getHostUnit().updateBoundingBox();
			this.updateBoundingBox(); // we shifted Unit to new place
		}
	}

	public void detachSlaveFromPoint(UPoint slavePoint) {
		// Acts only when the point belongs to this unit and holds a slave; otherwise nothing
		// happens. Unlike detach, it does not reset the fixed flag or refresh boxes.
		if (slavePoint != null && slavePoint.hasSlave()
				&& slavePoint.getHostUnit() == this) {

			UPoint slaveBase = slavePoint.getSlave().getBasePoint();
			slaveBase.setAttached(null);
			slavePoint.setAttached(null);

			Unit slave = slaveBase.getHostUnit();
			slave.moveTo(slaveBase.x + ATTACH_RADIUS, slaveBase.y + ATTACH_RADIUS);
		}
	}

	void doAttachTo(UPoint master) {
		UPoint slaveBase = getBasePoint();
		// The link is set on both sides before moving, because getMaster reads it through the base
		// point; moveTo then snaps the base point onto the master point.
		slaveBase.setAttached(master);
		master.setAttached(slaveBase);

		moveTo(master.x, master.y);
		getMaster().updateBoundingBox();
		updateBoundingBox();
	}

	/**
	 * Resets the current scale and applies the given one around the base point
	 */
	public void doScale(float scale) {
		// Scaling starts from scale 1, so the result does not compound: at scale 2 a point 10 from
		// the base drops to 5, then doScale(3) puts it at 15. Slaves are not rescaled here.
		normalizeScale();

		mScale = scale;
		UPoint base = getBasePoint();

		for (UPoint point : getPoints()) {
			if (point == base) {
				continue;
			}

			float dx = base.x - point.x;
			float dy = base.y - point.y;

			float fx = dx * mScale;
			float fy = dy * mScale;

			point.x = base.x - fx;
			point.y = base.y - fy;
		}
	}

	public boolean doesBelongToStructure(UPoint p) {
		// The structure is the root master plus all its slaves, so this is true for any point
		// hosted anywhere in the same chain.
		for (Unit u : getAllConnected()) {
			if (p.getHostUnit() == u) {
				return true;
			}
		}
		return false;
	}

	public void ensureHandlers() {
		// Creates only the missing handlers, so existing ones and their state are kept.
		if (mMoveHandler == null) {
			mMoveHandler = new MoveHandler(this);
		}
		if (mScaleHandler == null) {
			mScaleHandler = new ScaleHandler(this);
		}
		if (mRotateHandler == null) {
			mRotateHandler = new RotateHandler(this);
		}
	}

	public void exposeMasterPoints(boolean expose) {
		mExposeMPoints = expose;
	}

	public void exposeSlavePoint(boolean expose) {
		mExposeSPoint = expose;
	}

	public UEdge findEdgeByPointsId(int pointStartId, int pointEndId) {
		// Matches in either direction; returns null if no edge joins the two points. An id of -1
		// makes findPointById throw IllegalStateException.
		UPoint ps = findPointById(pointStartId);
		UPoint pe = findPointById(pointEndId);

		UEdge in = null;
		for (UEdge e : getEdges()) {
			if ((e.mStart == ps && e.mEnd == pe) || (e.mStart == pe && e.mEnd == ps)) {
				in = e;
				break;
			}
		}

		return in;
	}

	public List<UEdge> findEdgesOfPoint(UPoint point) {
		List<UEdge> ret = new LinkedList<UEdge>();
		for (UEdge e : getEdges()) {
			if (e.mStart == point || e.mEnd == point) {
				ret.add(e);
			}
		}
		return ret;
	}

	/**
	 * Collects the points that slaves can be attached to
	 */
	void findOwnMasterPoints() {
		// Points with mAttachable 1 accept slaves; the list is rebuilt from scratch each call.
		mMasterPoints = new LinkedList<UPoint>();
		for (UPoint point : getPoints()) {
			if (point.mAttachable == 1) {
				mMasterPoints.add(point);
			}
		}
	}

	/**
	 * Finds the edge that ends at the start point of the given edge
	 */
	public UEdge findParentEdge(UEdge edge) {
		// An edge starting at the base point has no parent, and null is also returned when no edge
		// ends at the given start.
		UEdge parent = null;
		if (!edge.mStart.isBase()) {
			for (UEdge e : getEdges()) {
				if (e.mEnd == edge.mStart) {
					parent = e;
					break;
				}
			}
		}
		return parent;
	}

	public UPoint findPointById(int id) {
		// checkState throws IllegalStateException for -1; otherwise the first point with the id,
		// or null.
		Preconditions.checkState(id != -1);
		UPoint res = null;
		for (UPoint p : getPoints()) {
			if (p.getId() == id) {
				res = p;
				break;
			}
		}
		return res;
	}

	public UPoint findPointBySemanticName(String semanticName) {
		UPoint res = null;
		for (UPoint p : getPoints()) {
			if (semanticName.equals(p.mSemanticName)) {
				res = p;
				break;
			}
		}
		return res;
	}

	public void flip(UPoint fixedPoint) {
		// The unit and each slave in its tree are mirrored about the same vertical line, so the
		// structure stays joined; edges are re-sorted and the box refreshed afterwards.
		flipBones(fixedPoint);
		flipBitmaps();

		for (Unit slave : getAllSlaves()) {
			slave.flipBones(fixedPoint);
			slave.flipBitmaps();
		}
		sortByLayer();
		updateBoundingBox();
	}

	public void flipBitmaps() {
		// Toggles the flag that getAssetsBoundingPoints uses to mirror bitmaps, then recomputes
		// the box.
		setFlipped(!isFlipped());
		sortByLayer();

		calculateBoundingBox();
	}

	public void flipBones(UPoint fixedPoint) {
		// Mirrors x about the line x = fixedPoint.x: with the line at 100, a point at 130 moves to
		// 70.
		float centralLine = fixedPoint.x;
		for (UPoint point : getPoints()) {
			// The base point of a free unit stays put; an enslaved unit's base point is mirrored
			// too, so it follows the mirrored master point.
			if (!point.isBase() || point.getHostUnit().isEnslaved()) { // the base point of
																		// a free unit
																		// stays in place
				float dx = point.x - centralLine;

				point.x = centralLine - dx;
			}
		}
	}

	public List<Unit> getAllConnected() { // this Unit and all its slaves; for a slave,
											// its root master and all of that one's slaves
		List<Unit> connected;
		// The list comes fresh from getAllSlaves, so adding the root to it does not affect any
		// stored state.
		if (isEnslaved()) {
			Unit rootMaster = getRootMaster();
			connected = rootMaster.getAllSlaves();
			connected.add(rootMaster);
		} else {
			connected = getAllSlaves();
			connected.add(this);
		}
		return connected;
	}

	Map<String, Float> getAllScales() {
		// Keyed by unit name; slaves sharing a name overwrite each other's entry.
		Map<String, Float> ret = new HashMap<String, Float>();
		ret.put(getName(), this.mScale);
		for (Unit u : getAllSlaves()) {
			ret.put(u.getName(), u.mScale);
		}
		return ret;
	}

	public List<Unit> getAllSlaves() {
		List<Unit> in = new LinkedList<Unit>();
		accumulateSlaves(in);
		return in;
	}

	public float getAlpha() {
		return mAlpha;
	}

	public int getArrange() {
		return mArrange;
	}

	/**
	 * Gets base point
	 */
	public UPoint getBasePoint() {
		// The first base point found is cached; if there is none, null is returned and the next
		// call searches again.
		if (mBasePoint == null) {
			for (UPoint p : getPoints()) {
				if (p.isBase()) {
					mBasePoint = p;
					return p;
				}
			}
		} else {
			return mBasePoint;
		}

		return null;
	}

	public UPoint[] getBoundingBox() {
		// Computed on first use; later calls return the stored box until something recalculates
		// it.
		if (mBoundingBox == null) {
			calculateBoundingBox();
		}
		return mBoundingBox;
	}

	/**
	 * @return Center point of bounding box
	 */
	public UPoint getCenter() {
		UPoint[] bb = getBoundingBox();
		float x = (bb[1].x + bb[0].x) / 2f;
		float y = (bb[1].y + bb[0].y) / 2f;

		return new UPoint(x, y);
	}

	public Unit getControlled() {
		return this;
	}

	public AbstractDrawer getDrawer() {
		if (mUnitDrawer == null) {
			mUnitDrawer = new UnitDrawer(this);
		}
		return mUnitDrawer;
	}

	public List<UEdge> getEdges() {
		return mEdges;
	}

	public Face getFace() {
		Face fi = getScene().faces().findFaceById(mFaceId);
		return fi;
	}

	public List<Unit> getImmediateSlaves() {
		// Only units hanging directly from this unit's master points; deeper slaves come from
		// getAllSlaves.
		List<Unit> ret = new LinkedList<Unit>();
		if (mMasterPoints != null) {
			for (UPoint sMa : mMasterPoints) {
				if (sMa.hasSlave()) {
					ret.add(sMa.getSlave());
				}
			}
		}

		return ret;
	}

	public Unit getMaster() {
		// Null when the base point is attached to nothing.
		return (getMasterPoint() == null) ? null : getMasterPoint()
				.getHostUnit();
	}

	public UPoint getMasterPoint() {
		return getBasePoint().getAttached();
	}

	public List<UPoint> getMasterPoints() {
		return mMasterPoints;
	}

	public AbstractMeta getMeta() {
		return mMeta;
	}

	public MoveHandler getMoveHandler() {
		return mMoveHandler;
	}

	public String getName() {
		return mName;
	}

	public int getNumber() {
		// Parses the text after the last "#": "leg#3" gives 3. A name without "#" or with a
		// non-numeric tail gives 0.
		int res = 0;
		if (mName.contains("#")) {
			String[] ss = mName.split("#");
			String snum = ss[ss.length - 1];

			try {
				res = Integer.parseInt(snum);
			} catch (NumberFormatException nfe) {

			}
		}
		return res;
	}

	public Frame getOwnFrame() {
		return mFrame;
	}

	public List<UPoint> getPoints() {
		return mPoints;
	}

	/**
	 * @return Center of the box containing the points
	 */
	public UPoint getPointsCenter() {
		// Uses only skeleton points of this unit and its slaves, with no asset padding.
		UPoint[] bb = getRoughBoundingBox(false);

		float x = (bb[1].x + bb[0].x) / 2;
		float y = (bb[1].y + bb[0].y) / 2;

		return new UPoint(x, y);
	}

	public Unit getRootMaster() {
		// Climbs master links until it reaches a unit that is not enslaved; a free unit is its own
		// root.
		Unit master = this;
		if (isEnslaved()) {
			master = getMaster();
			while (master.isEnslaved()) {
				master = master.getMaster();
			}
		}

		return master;
	}

	public RotateHandler getRotateHandler() {
		return mRotateHandler;
	}

	/**
	 * @return The box containing the skeleton points of this unit and its slaves,
	 *         optionally widened by the largest asset offset
	 */
	public UPoint[] getRoughBoundingBox(boolean withCofFlip) {
		UPoint aln = null, arn = null, atn = null, abn = null;
		List<UPoint> tpoints = new LinkedList<UPoint>();

		// This unit's offsets are used as they are, while a slave's offsets are compared and taken
		// as absolute values.
		int m_maxXOffset = mMaxXOffset;
		int m_maxYOffset = mMaxYOffset;

		tpoints.addAll(mPoints);
		for (Unit slave : getAllSlaves()) {
			tpoints.addAll(slave.mPoints);
			if (Math.abs(slave.mMaxXOffset) > m_maxXOffset) {
				m_maxXOffset = Math.abs(slave.mMaxXOffset);
			}

			if (Math.abs(slave.mMaxYOffset) > m_maxYOffset) {
				m_maxYOffset = Math.abs(slave.mMaxYOffset);
			}

		}

		for (UPoint p : tpoints) {
			if (aln == null || p.x < aln.x) {
				aln = new UPoint(p);
			}
			if (arn == null || p.x > arn.x) {
				arn = new UPoint(p);
			}
			if (atn == null || p.y < atn.y) {
				atn = new UPoint(p);
			}
			if (abn == null || p.y > abn.y) {
				abn = new UPoint(p);
			}
		}

		int toBeReturncorrectedX = (int) (0);
		int toBeReturncorrectedY = (int) (0);
		// With padding, every side grows by the hypotenuse of the largest offsets plus 15: offsets
		// 30 and 40 give 65. The box needs at least one point.
		if (withCofFlip) {
			toBeReturncorrectedX = (int) Math.hypot(m_maxXOffset, m_maxYOffset) + 15;
			toBeReturncorrectedY = toBeReturncorrectedX;
		}

		return new UPoint[] {
				new UPoint(aln.x - (float) toBeReturncorrectedX, atn.y
						- (float) toBeReturncorrectedY),
				new UPoint(arn.x + (float) toBeReturncorrectedX, abn.y
						+ (float) toBeReturncorrectedY) };
	}

	public float getScale() {
		return mScale;
	}

	public ScaleHandler getScaleHandler() {
		return mScaleHandler;
	}

	public Scene getScene() {
		return mFrame.getScene();
	}

	public String getShortName() {
		return Scene.extractOwnName(mName);
	}

	public String getType() {
		return null;
	}

	public boolean hasHandlers() {
		return mMoveHandler != null && mScaleHandler != null && mRotateHandler != null;
	}

	public boolean isEditableAsCustom(String name) {
		return (name != null && Manifest.getInstance().isItemEditable(name));
	}

	// slave is the unit that has its base point attached to a master point
	public boolean isEnslaved() {
		return getBasePoint().mAttachable == 2 && getBasePoint().getAttached() != null;
	}

	public int isFaceable() {
		int id = Manifest.getInstance().isUnitFaceable(getName());
		return id;
	}

	public boolean isFlipped() {
		return mFlipped;
	}

	public boolean isHandler() {
		return false;
	}

	public boolean isMaster() {
		return getBasePoint().mAttachable == 1 && getBasePoint().getAttached() != null;
	}

	/**
	 * Check if concrete pixel of unit's bitmap is not transparent
	 */
	public boolean isPointExactlyInside(float x, float y, Paint p, Matrix mat) {

		// Draws the unit into a 1 x 1 bitmap, translated so (x, y) lands on pixel (0, 0) and
		// clipped to that pixel. Any non-transparent result means the bitmap covers the point.
		Bitmap bb = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bb);
		Matrix rev = new Matrix();
		rev.setTranslate(-x, -y);
		c.setMatrix(rev);
		c.clipRect(x, y, x + 1, y + 1);

		getDrawer().draw(c, null, mat, false);
		int color = bb.getPixel(0, 0);

		return color != Color.TRANSPARENT;
	}

	public boolean isPointInside(float x, float y) {
		UPoint[] bb = getBoundingBox();
		// Strict comparisons, so points exactly on the box edge count as outside.
		return x > bb[0].x && x < bb[1].x && y > bb[0].y && y < bb[1].y;
	}

	public boolean isPointInside(UPoint p) {
		return isPointInside(p.x, p.y);
	}

	public boolean isSelected() {
		return mIsActive;
	}

	public boolean isStraying() {
		return getBasePoint().mAttachable == 2 && getBasePoint().getAttached() == null;
	}

	public void linkEdges() {
		// One edge from parent to point for each non-base point, so parents must already be
		// linked; the box and layer order are refreshed from the new edges.
		mEdges = new LinkedList<UEdge>();
		for (UPoint ap : getPoints()) {
			if (!ap.isBase()) {
				UEdge e = new UEdge();
				e.setPoints(ap.getParent(), ap);
				addEdge(e);
			}
		}
		calculateBoundingBox();
		sortByLayer();
	}

	/**
	 * Moves UPoint. Corrects all children accordingly.
	 * 
	 * @param p
	 *            to move
	 * @param x
	 *            where to move
	 * @param y
	 */
	public void move(UPoint p, float x, float y) {

		// A fixed or base point drags the whole unit rigidly by the pointer delta, and each slave
		// is moved by the same delta through its own base point.
		if (p.mFixed || p.isBase()) {
			
			
			float dx = x - p.x;
			float dy = y - p.y;
		
			for (UPoint ou : getPoints()) {
				ou.x += dx;
				ou.y += dy;

				if (ou.hasSlave()) {
					UPoint pp = ou.getSlave().getBasePoint();
					ou.getSlave().moveTo(pp.x + dx, pp.y + dy);
				}
			}
		} else if (p.mFixed == false) {

			// Targets within 1 of the parent on either axis are ignored.
			if (Math.abs(p.getParent().x - x) < 1
					|| Math.abs(p.getParent().y - y) < 1) {
				return;
			}

			// The rotation is the angle from the parent to the target minus the angle from the
			// parent to the point's current position, in degrees.
			double angle1 = MathUtils.getAngle(p.getParent().x, p.getParent().y, x, y);
			double angle2 = MathUtils.getAngle(p.getParent().x, p.getParent().y, p.x,
					p.y);
			float angle = (float) (Math.toDegrees(angle1) - Math.toDegrees(angle2));
			float radius = (float) Math.hypot(p.x - p.getParent().x, p.y
					- p.getParent().y);

			{
				// save ideal length of the bone
				float idx = x - p.getParent().x;
				float idy = y - p.getParent().y;
				float ihy = (float) Math.hypot(idx, idy);
				
				idx = (idx / ihy) * radius;
				idy = (idy / ihy) * radius;

				x = p.getParent().x + idx;
				y = p.getParent().y + idy;
			}

			mOpMat.reset();
			// The point, its slave subtree and every descendant, with their slaves, are rotated
			// about the parent by one matrix, so the limb keeps its shape and bone lengths.
			mOpMat.setRotate(angle, p.getParent().x, p.getParent().y);
			float[] pts1 = new float[] { p.x, p.y };
			mOpMat.mapPoints(pts1);
			p.x = pts1[0];
			p.y = pts1[1];
			
			

			if (p.hasSlave()) {
				applyMatrix(p.getSlave(), mOpMat);

			}

			// mDescendants is filled by setParentsAndDescendants, so that must run after any
			// change to the hierarchy.
			for (UPoint ou : p.mDescendants) {
				applyMatrix(ou, mOpMat);
				if (ou.hasSlave()) {
					applyMatrix(ou.getSlave(), mOpMat);
				}
			}
		}
	}

	public void moveTo(float dstX, float dstY) {
		mOpMat.reset();
		// The translation is fixed in the matrix before the loop moves the base point itself, so
		// every point shifts by the same amount.
		mOpMat.setTranslate(dstX - getBasePoint().x, dstY - getBasePoint().y);
		for (UPoint ou : getPoints()) {
			applyMatrix(ou, mOpMat);
			if (ou.hasSlave()) {
				// checkArgument throws IllegalArgumentException if a point's slave is its own host
				// unit.
				Preconditions.checkArgument(ou.getSlave() != ou.getHostUnit());
				applyMatrix(ou.getSlave(), mOpMat);
			}
		}
	}

	/**
	 * Moves unit by dragging any of its points in this Unit coordinates
	 * 
	 * @param point
	 *            over which we drag
	 * @return the applied shift
	 */
	public float[] moveUnit(UPoint point, float newX, float newY,
			boolean shiftMaster) {
		// Translates by the dragged point's distance to the target; slaves follow only when
		// shiftMaster is true. Returns the shift as {dx, dy}.
		mOpMat.reset();
		float dx = newX - point.x;
		float dy = newY - point.y;
		mOpMat.setTranslate(dx, dy);

		for (UPoint ou : getPoints()) {
			applyMatrix(ou, mOpMat);
			if (shiftMaster && ou.hasSlave()) {
				applyMatrix(ou.getSlave(), mOpMat);
			}

		}

		point.x += dx;
		point.y += dy;

		return new float[] { dx, dy };

	}
	
	Pair<Integer, Boolean> nextState(Pair<Integer, Boolean> prevState, boolean skipEnds) {
		// Steps through the scene's asset states for this unit's name; a previous state not in the
		// list is replaced by the first state. An empty list makes getFirst throw
		// NoSuchElementException.
		LinkedList<Integer> allStates = new LinkedList<Integer>();
		Integer prevAssetsState = prevState.first;
		boolean direction = prevState.second;


		allStates.addAll(getScene().mUnitsAssets
				.getStates(getName()));

		Integer prevEl = (allStates.contains(prevAssetsState)) ? prevAssetsState
				: allStates.getFirst();
		int index = allStates.indexOf(prevEl);
		int shift = (direction) ? 1 : -1;
		// Rotating by 1 then reading the same index returns the element before it, wrapping
		// around: with states [0, 1, 2] and previous 1, direction true gives 0 and false gives 2.
		Collections.rotate(allStates, shift);
		int nextAssetsState = allStates.get(index);
		mAssetsState = nextAssetsState;
		
		boolean nextDirection = direction;
		// When skipEnds is set, reaching the smallest state while moving forward, or the largest
		// while moving backward, reverses the direction for the next call.
		if (skipEnds) {
			if (direction && nextAssetsState == Collections.min(allStates)) {
				nextDirection = false;
			} else if (!direction && nextAssetsState == Collections.max(allStates)) {
				nextDirection = true;
			}
		}

		return new Pair<Integer, Boolean>(nextAssetsState, nextDirection); 
	}

	public void normalizeScale() {
		// Scaling by the reciprocal brings mScale back to 1 and pulls points toward the base by
		// the same factor; slaves are left alone.
		scaleBy(1 / mScale, false);
	}

	public void onAdd() {

	}

	public void onFinishMove() {
		// Refreshes the boxes of this unit and every slave, then clears the moving flag across the
		// whole structure that onStartMove set.
		updateBoundingBox();
		for (Unit u : getAllSlaves()) {
			u.updateBoundingBox();
		}

		for (Unit u : getAllConnected()) {
			u.mIsMoving = false;
		}
	}

	public void onStartMove() {
		for (Unit u : getAllConnected()) {
			u.mIsMoving = true;
		}
	}

	void releaseImmediateSlaves() {
		// Only direct slaves are released; each one refreshes its box once free.
		if (mMasterPoints != null) {
			for (UPoint masterPoint : mMasterPoints) {
				if (masterPoint.hasSlave()) {
					Unit oldSlave = masterPoint.getSlave();
					masterPoint.releaseSlave();

					oldSlave.updateBoundingBox();
				}
			}
		}
	}

	public void removeHandlers() {
		mRotateHandler = null;
		mScaleHandler = null;
		mMoveHandler = null;
	}

	public void rotateUnit(float degrees, float px, float py) {

		mOpMat.reset();
		// Rotates this unit's points and every slave subtree about (px, py) by the given degrees.
		mOpMat.setRotate(degrees, px, py);

		for (UPoint ou : getPoints()) {
			applyMatrix(ou, mOpMat);
			if (ou.hasSlave()) {
				applyMatrix(ou.getSlave(), mOpMat);
			}

		}

	}

	public boolean scaleBy(float coeff, boolean applyToSlaves) {
		// Each point's distance from the base is multiplied by coeff: a point 10 right of the base
		// becomes 15 right at coeff 1.5, and mScale goes from 1 to 1.5.
		UPoint baseP = getBasePoint();

		for (UPoint point : getPoints()) {
			if (point == baseP) {
				continue;
			}
			float dx = baseP.x - point.x;
			float dy = baseP.y - point.y;

			float fx = dx;
			float fy = dy;

			point.x = baseP.x - (fx * coeff);
			point.y = baseP.y - (fy * coeff);

		}
		mScale *= coeff;

		// Slaves come in master-before-slave order, so each slave is scaled about its own base and
		// then moved to its master point after that point has already moved. Always returns true.
		if (applyToSlaves) {
			for (Unit slave : getAllSlaves()) {
				slave.scaleBy(coeff, false);
				slave.adjustSlavePosition();
			}
		}
		return true;
	}

	public void select() {
		// The frame's unselectAll is called before the flag is set, so this unit ends up selected.
		mFrame.unselectAll();
		mIsActive = true;
	}

	public void setAlpha(float alpha, boolean applyToSlaves) {
		// With applyToSlaves, every unit in the slave tree gets the same alpha.
		this.mAlpha = alpha;

		if (applyToSlaves) {
			for (Unit slave : getAllSlaves()) {
				slave.setAlpha(alpha, false);
			}
		}

	}

	public void setArrange(int z) {
		mArrange = z;
	}

	public void setFlipped(boolean flipped) {
		mFlipped = flipped;
	}

	public void setHandlersVisibility(boolean visible) {
		if (hasHandlers()) {
			mRotateHandler.mIsVisible = visible;
			mScaleHandler.mIsVisible = visible;
			mMoveHandler.mIsVisible = visible;
		}
	}

	public void setMetadata(String metadata) {

	}

	public void setName(String name) {
		mName = name;
	}

	public void setNewPoints(List<UPoint> trees) {
		// The list itself is kept, so later changes to it by the caller affect this unit.
		this.mPoints = trees;
		mBasePoint = null;
		updateInternalState();
		calculateBoundingBox();
	}

	public void setOwnFrame(Frame f) {
		mFrame = f;
	}

	public void setParentsAndDescendants() {
		// Parents are linked in a first pass so that the descendant test in the second pass sees
		// the complete hierarchy.
		for (UPoint ap : getPoints()) {
			if (!ap.isBase()) {
				ap.setParent(findPointById(ap.mParentId));
			}
		}

		for (UPoint ap : getPoints()) {
			ap.mDescendants.clear();
			for (UPoint ap2 : getPoints()) {
				if (ap2.isDescendantOf(ap)) {
					ap.mDescendants.add(ap2);
				}
			}
		}
	}

	public void shift(float dx, float dy, boolean shiftSlaves) {
		mOpMat.reset();
		// Translates all points by (dx, dy); slave subtrees follow only when shiftSlaves is true.
		mOpMat.setTranslate(dx, dy);
		for (UPoint ou : getPoints()) {
			applyMatrix(ou, mOpMat);
			if (shiftSlaves && ou.hasSlave()) {
				applyMatrix(ou.getSlave(), mOpMat);
			}
		}
	}

	public void sortByLayer() {
		Collections.sort(mEdges, new UEdge.LayerComparator());
	}

	public void sortByProximity() {
		Collections.sort(mEdges, new UEdge.ProximityComparator());
	}

	public String stringMetadata() {
		return null;
	}

	public void unselect() {
		mIsActive = false;
	}

	public void updateBoundingBox() {
		// The box is recomputed first so each existing handler reads the new one.
		calculateBoundingBox();

		if (mMoveHandler != null) {
			mMoveHandler.updateBoundingBox();
		}

		if (mScaleHandler != null) {
			mScaleHandler.updateBoundingBox();
		}

		if (mRotateHandler != null) {
			mRotateHandler.updateBoundingBox();
		}

	}

	public void updateInternalState() {
		// rebuild point hierarchy, edges and master points from the point list
		setParentsAndDescendants();
		linkEdges();
		findOwnMasterPoints();
	}

	/**
	 * Inner metadata base whose string form is empty and whose reader does nothing.
	 */
	public abstract class AbstractMeta {
		@SuppressWarnings("unused")
		void readFromString(String s) {
		}

		@Override
		public String toString() {
			return "";
		}
	}
}
