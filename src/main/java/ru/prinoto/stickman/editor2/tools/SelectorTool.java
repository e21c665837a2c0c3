/*
 * Selects an existing BezierCommand and then moves, scales or rotates it. handleDown picks the
 * gesture, checking in order a scaling handle of the selection's bounding box, a rotating handle,
 * and then a hit test over all commands. handleMove applies the change since the last point as a
 * rotation, a handle scale or a plain shift, and handleUp clears the handlers and resets the
 * last-position markers. Selection changes are reported through mListener, and a double tap hands
 * the shape to the BEZIER tool.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.skeleton.MathUtils;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class SelectorTool extends BaseTool {
	
	private PointHandler mRotatingHandler;
	private PointHandler mScalingHandler;

	@Override
	public ToolsManager.TOOL getType() {
		return ToolsManager.TOOL.SELECTOR;
	}

	@Override
	public void startEditCommand(BaseCommand command) {
		// Any other command type is ignored and the current selection stays as it was.
		if (command instanceof BezierCommand) {
			mCommand = (BezierCommand) command;
			mCommand.mCurve.updatePath(true);
		}
	}

	@Override
	public boolean handleDown(PointF p) {
		boolean result = true;
		
		mLastX = p.x;
		mLastY = p.y;
		
		if (mCommand != null) {
			// Scaling handles are checked before rotating handles, so a touch that hits both
			// starts a scale.
			mScalingHandler = mCommand.getBB().checkScalingHandler(p);
			if (mScalingHandler != null) {
				// set flag to move this point
				commitUndo();
				mLastX = p.x;
				mLastY = p.y;
				return true;
			}
			
			mRotatingHandler = mCommand.getBB().checkRotatingHandler(p);
			if (mRotatingHandler != null) {
				commitUndo();
				// The starting angle from the box centre to the finger; handleMove converts the
				// difference with Math.toDegrees, so the angle is treated as radians.
				mLastAngle = MathUtils.getAngle(p.x, p.y, mCommand.getBB().getCenter().x, mCommand.getBB().getCenter().y);
				return true;
			}
			
			// The hit result is cast to BezierCommand, so a non-Bezier command found at the point
			// would throw ClassCastException.
			BezierCommand bc = (BezierCommand) CommandsManager.sInstance.findCommandInPoint(p, null);
			// Tapping empty space drops the selection, tells the listener null and returns false.
			if (bc == null) {
				mCommand = null;
				if (mListener != null) {
					mListener.onSelected(null);
				}
				result = false;
			} else if (bc != mCommand) {
				commitUndo();
				mCommand = bc;
				if (mListener != null) {
					mListener.onSelected(mCommand);
				}
			} else {
				// Touching the already selected shape still records an undo state, so the drag
				// that follows can be undone.
				commitUndo();
			}
			
			
		} else {
			BezierCommand bc = (BezierCommand) CommandsManager.sInstance.findCommandInPoint(p, null);
			if (bc != null) {
				commitUndo();
				mCommand = bc;
				if (mListener != null) {
					mListener.onSelected(mCommand);
				}
			} else {
				result = false;
			}
		}
		
		
		return result;
	}

	@Override
	public boolean handleMove(PointF p) {
		boolean result = false;
		if (mCommand == null) {
			return false;
		}
		
		float dX = p.x - mLastX;
		float dY = p.y - mLastY;
			
		if (mRotatingHandler != null) {
			// The -Double.MIN_VALUE marker set by handleUp means no starting angle was recorded,
			// so no rotation is applied.
			if (mLastAngle != -Double.MIN_VALUE) {
				double currentAngle = MathUtils.getAngle(p.x, p.y, mCommand.getBB().getCenter().x, mCommand.getBB().getCenter().y);
				// Only the change since the last event is applied: a last angle of 0.1 and a
				// current one of 0.3 give a deltaAngle of about 11.46 degrees.
				float deltaAngle = (float) Math.toDegrees(currentAngle - mLastAngle);
				mCommand.mCurve.moveRotateHandler(mRotatingHandler, deltaAngle);
				mLastAngle = currentAngle;
			}
		} else if (mScalingHandler != null) {
			mCommand.mCurve.moveScaleHandler(mScalingHandler, dX, dY);
		} else {
			// A plain drag shifts the whole curve: a last point of (10,10) and p of (15,8) shift
			// it by (5,-2).
			mCommand.mCurve.shiftBy(dX, dY);
		}
		
		mLastX = p.x;
		mLastY = p.y;
		result = true;
		
		return result;
	}

	@Override
	public boolean handleUp(PointF p) {
		boolean result = false;
		
		mRotatingHandler = null;
		mScalingHandler = null;
		mLastX = Float.MIN_VALUE;
		mLastY = Float.MIN_VALUE;
		mLastAngle = -Double.MIN_VALUE;
		result = true;
		
		return result;
	}
	
	@Override
	public void draw(Canvas c) {
		if (mCommand == null) {
			return;
		}
		
		if (mDrawShape) {
			mCommand.run(c, null);
		}
		
		// The bounding box is hidden while a scale or rotation is in progress.
		if (mRotatingHandler == null && mScalingHandler == null) {
			BoundingBox bb = mCommand.getBB();
			if (bb != null) {
				bb.draw(c);
			}
		}
	}

	@Override
	public void onDoubleTap(PointF point) {
		BezierCommand clicked = (BezierCommand) CommandsManager.sInstance.findCommandInPoint(point, null);
		editBezier(clicked);
		
	}

	public void editBezier(BezierCommand clicked) {
		if (clicked != null) {
			// The BEZIER entry in ToolsManager is a BezierTool, so the cast holds, and the switch
			// happens before the command is handed over.
			final BezierTool tool = (BezierTool) ToolsManager.setTool(ToolsManager.TOOL.BEZIER);
			tool.startEditCommand(clicked);
			
			if (mListener != null) {
				mListener.onSelected(clicked);
			}
			
		}
	
	}

	@Override
	public boolean undo() {
		return false;
	}

	@Override
	public void resetInternalState() {
	}

	@Override
	public boolean commit() {
		return false;
	}


	@Override
	public void stopEditCommand() {
		// Clears the selection and any handle in use, so the next touch starts a fresh hit test.
		mCommand = null;
		mRotatingHandler = null;
		mScalingHandler = null;
	}
}
