/*
 * Builds the frames between a start and an end keyframe, then appends a copy of end. At each step,
 * every start unit with a same-named unit in end gets an eased base point, scale and alpha. Its
 * edges turn from the start angle toward the end angle while keeping the start edge length. Units
 * whose flip state differs are cloned unchanged. Once every unit is placed, attached units snap to
 * their targets, and background and camera moves are tweened or copied.
 */
package ru.prinoto.stickman.interpolator;

import android.text.TextUtils;

import com.google.inject.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.background.PictureMove;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.editor2.skeleton.MathUtils;

public class ConstantLengthInterpolator implements IInterpolator {

	@Override
	public List<Frame> interpolate(Frame start, int since, Frame end, int frames, Scene scene) {
		List<Frame> freamz = new ArrayList<Frame>();
		
		float p = scene.getSpeedMod(since);
		
		// Steps i run from 1 to frames; Easing "no" tables have frames+1 entries, so index i stays
		// in range and entry 0 is the start value.
		for (int i = 1; i < 1 + frames; i++) {
			Frame bet = new Frame(scene, -1);
			bet.mSpeedMod = p;
			bet.mStartParentIndex = since;
			
			for (Unit unit : start.getUnits()) {
				Unit other = end.findUnitByExactName(unit.getName());
				if (other == null) {
					continue;
				}
				
				float[] easeX = Easing.make("no", unit.getBasePoint().x, other.getBasePoint().x, frames);
				float[] easeY = Easing.make("no", unit.getBasePoint().y, other.getBasePoint().y, frames);
				Unit interp = unit.createInstance();
				interp.setName(unit.getName());
				
				float[] easeScale = Easing.make("no", unit.getScale(), other.getScale(), frames);
				float[] easeAlpha = Easing.make("no", unit.getAlpha(), other.getAlpha(), frames);
				
				boolean flip = unit.isFlipped() != other.isFlipped();
				if (flip) {
					interp = unit.clone();
				}
				else {
					for (UEdge e : unit.getEdges()) {
						UEdge oe = other.findEdgeByPointsId(e.mStart.getId(), e.mEnd.getId());
						
						double angle = MathUtils.getAngle(e.mStart.x, e.mStart.y, e.mEnd.x, e.mEnd.y);
						
						double angle2 = MathUtils.getAngle(oe.mStart.x, oe.mStart.y, oe.mEnd.x, oe.mEnd.y);					
						
						// normalize if needed
						angle = normalizeAngle(angle);
						angle2 = normalizeAngle(angle2);
						// Takes the shorter way round: for start 350° and end 10°, delta 340°
						// becomes 20° with flipsign -1, so the edge turns forward through 0°
						// instead of back through 180°.
						float delta = (float) (angle - angle2);
						
						int flipsign = 1;
						if (delta >= Math.PI) {
							delta = (float) (6.283185307179586 - delta);
							flipsign = -1;
						}
						else if (delta < -Math.PI) {
							delta = (float) (6.283185307179586 + delta);	
						}
						
						
						float[] easeAngle = Easing.make("no", 0, delta, frames);
						
						// now build our edge
						// get base length
						double edgeLen = e.getLength();
						// easeAngle[i]-easeAngle[0] equals delta*i/(frames+1), so beta shrinks
						// from delta toward zero and beta+angle2 moves from the start angle toward
						// the end angle.
						float beta = delta - (easeAngle[i] - easeAngle[0]);
						beta *= flipsign;
						
						
						float endY = (float) (edgeLen * Math.sin(beta + angle2));
						try {
							
							double endX_ = edgeLen * Math.cos(beta + angle2);
							float endX = (float)endX_;
							// small trick here
							// we interpolate the edge from point which can be not base
							
							boolean wasFromBase = e.mStart.isBase();
							
							UPoint edgeStart = e.mStart.clone();
							UPoint edgeEnd = e.mEnd.clone();
							
							// A non-base start point is read back from interp, so the edge hangs
							// off the position already computed for this frame rather than the
							// start keyframe's position.
							if (!wasFromBase)
								edgeStart = interp.findPointById(e.mStart.getId()).clone();
							
							edgeStart.setOwnUnit(interp);
							edgeEnd.setOwnUnit(interp);
							
							
							edgeEnd.x = edgeStart.x;
							edgeEnd.y = edgeStart.y;
							edgeEnd.x += endX;
							edgeEnd.y += endY;
							
							// if was not from base then the start point is from interp unit now
							
							if (e.mStart.isBase()) {
								edgeStart.x += easeX[i] - easeX[0];
								edgeStart.y += easeY[i] - easeY[0];
								
								edgeEnd.x += easeX[i] - easeX[0];
								edgeEnd.y += easeY[i] - easeY[0];
								interp.addPoint(edgeStart);
							}
							
							edgeEnd.mParentId = edgeStart.getId();
							
							interp.addPoint(edgeEnd);							

							interp.setParentsAndDescendants();
							
						} catch (CloneNotSupportedException e1) {
							throw new RuntimeException(e1);
						}
	
					}
				
				}
				
				// Dividing by the current scale turns the eased absolute scale into the factor
				// that scaleBy needs.
				interp.scaleBy(easeScale[i] / interp.getScale(), true);
				interp.setAlpha(easeAlpha[i], false);
				
				
				interp.linkEdges();
				
				bet.addUnit(interp);
			}
			
			// now interpolate attachable stuff
			
			for (Unit unit : bet.getUnits()) {
				// Runs after every unit of the frame is placed, so a target point already has its
				// in-between position.
				UPoint up = unit.getBasePoint();
				if (up.mAttachable == 2 && up.mAttachedId != -1) {
					UPoint p_start = start.findUnitByExactName(unit.getName()).findPointById(up.getId());
					UPoint p_end = end.findUnitByExactName(unit.getName()).findPointById(up.getId());
					// Detaches when either keyframe is unattached or the two attach to different
					// points or units; otherwise the unit moves onto its target.
					if (p_start.mAttachedId == -1 || p_end.mAttachedId == -1
							|| p_start.mAttachedId != p_end.mAttachedId || !p_start.mAttachedUnitName.equals(p_end.mAttachedUnitName)) {
						up.setAttached(null);
					}
					else {
						UPoint attr = bet.findPoint(up.mAttachedUnitName, up.mAttachedId);
						if (attr != null) {
							unit.moveTo(attr.x, attr.y);
						}
					}
				}
			}
			
			// Background is tweened only when both keyframes use the same picture; otherwise the
			// start move is held.
			if (TextUtils.equals(start.mBgName, end.mBgName)) {
				List<PictureMove> moves = PictureMove.tween(start.mBgMove, end.mBgMove, frames);
				bet.mBgMove.set(moves.get(i));
			}
			else {
				bet.mBgMove.set(start.mBgMove);
			}
			bet.setBg(start.getBg());
			
			PictureMove m1 = start.mCameraMove;
			PictureMove m2 = end.mCameraMove;
			if (m1.equals(m2)) {
				bet.mCameraMove.set(m1);
			}
			else {
				List<PictureMove> moves = PictureMove.tween(start.mCameraMove, end.mCameraMove, frames);
				bet.mCameraMove.set(moves.get(i));
			}
			
			freamz.add(bet);
		}
		
		// the last frame
		Frame lastFrame = end.clone(scene);
		// The end keyframe copy closes the list, giving frames+1 entries, as the check below
		// requires.
		lastFrame.mSpeedMod = p;
		lastFrame.mStartParentIndex = since;
		freamz.add(lastFrame);
		
		Preconditions.checkState(freamz.size() == frames + 1);
		return freamz;
		
	}
	
	
	/**
	 * Brings an angle lying within one turn outside [0, 2π) back into that range, so -0.5 becomes
	 * 2π-0.5.
	 */
	private double normalizeAngle(double angle) {
		if (angle < 0) 
			angle = 6.283185307179586 + angle;
		else if (angle >= 6.283185307179586) 
			angle = angle - 6.283185307179586;
		return angle;
	}

}
