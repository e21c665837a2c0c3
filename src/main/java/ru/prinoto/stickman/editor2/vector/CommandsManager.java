/*
 * Singleton facade over the command list that State currently selects. Because stack() asks State
 * on every call, the list it edits depends on State's background, bone or plain mode. It reorders,
 * finds, bounds and removes commands, takes undo snapshots, and delegates drawing to its
 * CommandDrawer. init() must run before draw, getCanvasSize or calculateJoinedBB, since these read
 * the drawer's primary bitmap.
 */
package ru.prinoto.stickman.editor2.vector;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.UndoRedoManager;
import ru.prinoto.stickman.editor2.tools.ToolsManager;

public class CommandsManager {

	public static final CommandsManager sInstance = new CommandsManager();

	private float mScale = 1f;

	public CommandDrawer mCommandDrawer;
	public boolean mNoClip = false;

	private CommandsManager() {
		mCommandDrawer = new CommandDrawer();
	}

	/**
	 * this method is used by painting tools to detect what to paint
	 * @param id
	 */
	// TODO why can't we use stack and shift it ???
	// also it can be done by the View
	public int findCommandIndexById(int id) {
		// Returns the position of the first command with a matching id, or -1 when no command has
		// that id.
		for (BaseCommand bc : stack()) {
			if (bc.id == id)
				return stack().indexOf(bc);
		}
		return -1;
	}

	/**
	 * True if any command reports opacity. The drawer uses this to decide whether to erase its
	 * bitmaps before drawing.
	 */
	boolean hasOpacity() {
		for (BaseCommand bc: stack()) {
			if (bc.hasOpacity()) {
				return true;
			}
		}
		return false;
	}

	public void deleteTrivialCommands() {
		// Removes through the iterator so the list can be changed while it is being walked.
		for (Iterator<BaseCommand> iterator = stack().iterator(); iterator.hasNext();) {
			BaseCommand bc = iterator.next();
			if (bc.isTrivial()) {
				iterator.remove();
			}
		}	
	}

	/**
	 * A higher index is drawn later, so swapping with index+1 moves the command one layer toward
	 * the top. canGoUp rejects the last element, so index+1 stays in range.
	 */
	public boolean goUp(BaseCommand bc) {
		if (bc != null && canGoUp(bc)) {
			int index = stack().indexOf(bc);
			Collections.swap(stack(), index, index+1);
			return true;
		}
		return false;
	}

	/**
	 * Swaps with the previous element to move the command one layer down. canGoDown rejects index
	 * 0.
	 */
	public boolean goDown(BaseCommand bc) {
		if (bc != null && canGoDown(bc)) {
			int index = stack().indexOf(bc);
			Collections.swap(stack(), index, index-1);
			return true;
		}
		return false;
	}

	/**
	 * Each non-trivial command is cast to BezierCommand, and the box of its curve is merged into
	 * one union box.
	 */
	public RectF calculateJoinedBB() {
		float top = Float.MAX_VALUE;
		float bottom = -Float.MAX_VALUE;
		float left = Float.MAX_VALUE;
		float right = -Float.MAX_VALUE;
		
		for (BaseCommand bc : stack()) {
			if (bc.isTrivial()) {
				continue;
			}
			BezierCommand bmc = (BezierCommand) bc;
			RectF tmp = bmc.mCurve.getBoundingBox().update();
			if (tmp.top < top)
				top = tmp.top;
			if (tmp.bottom > bottom)
				bottom = tmp.bottom;
			if (tmp.left < left)
				left = tmp.left;
			if (tmp.right > right) 
				right = tmp.right;
		}
		
		int cwidth = mCommandDrawer.mPrimaryBitmap.getWidth();
		int cheight = mCommandDrawer.mPrimaryBitmap.getHeight();
		
		// nothing to bound: no non-trivial commands, or everything lies past the canvas
		if (left >= cwidth || top >= cheight) 
			return null;
		
		// Example with an 800x600 canvas and boxes (left 10, top 20, right 50, bottom 60) and (40,
		// -5, 900, 70): the union is (10, -5, 900, 70), which is clamped to (10, 0, 800, 70).
		if (right > cwidth) right = cwidth;
		if (bottom > cheight) bottom = cheight;
		if (left < 0) left = 0;
		if (top < 0) top = 0;

		return new RectF(left, top, right, bottom);		
	}

	public boolean canGoDown(BaseCommand bc) {
		// Index 0 is the bottom layer, drawn first.
		return bc != null && stack().indexOf(bc) != 0;
	}

	public boolean canGoUp(BaseCommand bc) {
		return bc != null && stack().indexOf(bc) != stack().size() - 1;
	}

	public synchronized boolean commitCommand(BaseCommand bc) {
		// Appends the command on top. It is synchronized together with getCommand.
		return stack().add(bc);
	}
	
	/**
	 * Hands the current stack to the undo manager as a snapshot. Callers invoke it before changing
	 * the stack, as deleteCommand does.
	 */
	public void commitToUndoManager() {
		// kind of observer
		UndoRedoManager.sInstance.commit(stack());
	}

	public void clear() {
		stack().clear();
		// Also wipes the undo history, so clearing cannot be undone.
		UndoRedoManager.sInstance.clear();
	}

	public BezierCommand copyCurrent(BezierCommand command) {
		if (command == null) {
			return null;
		} else {
			BezierCommand copy = (BezierCommand) command.copy();
			// The copy gets a new id so findCommandIndexById can tell it apart from the original.
			// It is offset by 30 on each axis and placed on top.
			copy.genNewId();

			copy.mCurve.shiftBy(30, 30);
			
			commitCommand(copy);

			return copy;
		}
	}

	public BaseCommand findCommandInPoint(PointF modelPoint, BaseCommand currentCommand) {
		List<BaseCommand> affectedCommands = new LinkedList<BaseCommand>();

		// Walks from the top layer down, so the first hit recorded is the topmost command under
		// the point.
		Iterator<BaseCommand> iterator = stack().descendingIterator(); // TODO use stack limits when deciding to draw

		int currentCommannd = 0;
		while (iterator.hasNext()) {
			BaseCommand bc = iterator.next();
			if (bc.containsExact(modelPoint)) {
				// The command passed in is skipped, so a tap on the current selection can pick the
				// command beneath it. The result is null when nothing else contains the point.
				if (bc != currentCommand)
				affectedCommands.add(bc);
			}
			currentCommannd++;
		}

		return affectedCommands.size() == 0 ? null : affectedCommands.get(0);
	}

	public void deleteCommand(BaseCommand bc) {
		if (bc != null) {
			commitToUndoManager();
			// The snapshot is taken first, so undo brings the removed command back.
			stack().remove(bc);
		}
	}

	public void draw(Canvas canvas) {
		mCommandDrawer.draw(this, canvas);
	}

	public void drawCommandsOnly(Canvas canvas) {
		mCommandDrawer.drawCommandsOnly(this, canvas);
	}

	public int[] getCanvasSize() {
		// Returns {width, height} of the primary bitmap.
		return new int[] {mCommandDrawer.mPrimaryBitmap.getWidth(), mCommandDrawer.mPrimaryBitmap.getHeight() };
	}

	public synchronized BaseCommand getCommand(int i) {
		// An index past the end gives null instead of an exception.
		if (i >= stack().size() ) {
			return null;
		} else { 
			return stack().get(i);
		}
	}



	public float getScaleFactor() {
		return mScale;
	}

	public State getState() {
		return State.sInstance;
	}

	public void init() {
		mCommandDrawer.initialiseNewBitmaps();
	}

	public void preToolChange() {
		
		if (ToolsManager.getCurrentTool().getType() == ToolsManager.TOOL.BEZIER) {
			if (ToolsManager.getCurrentTool().mCommand != null) {
				// TODO why here?
				((BezierCommand)ToolsManager.getCurrentTool().mCommand).mInitialDrawingMode = false;
			}
		}
		
		// Drops trivial commands before the tool changes, then erases the bitmaps.
		deleteTrivialCommands();
		redraw();
	}

	public void redraw() {
		// Only erases the bitmaps. The picture is rebuilt by the next draw call.
		mCommandDrawer.resetBitmaps();
	}

	public void setNewStack(CommandStack nStack) {
		// clear() also empties the undo history. The given commands are added by reference into
		// the stack that State currently selects.
		clear();
		stack().addAll(nStack);
	}

	public void setScaleFactor(float f) {
		mScale = f;
	}

	public CommandStack stack() {
		return getState().getStack();
	}

	public void undo() {
		// Replaces the contents in place, so State keeps the same stack object.
		if (UndoRedoManager.sInstance.hasSnapshots()) {
			stack().clear();
			stack().addAll(UndoRedoManager.sInstance.undo());
		}
	}
}
