/*
 * Keeps two kinds of undo for one scene: a single deleted frame with its old index, or a stack of
 * clones of the frame being edited. The stack belongs to one frame id, and moving to another frame
 * empties it. A deleted frame takes priority in undo, and any new edit discards it. The callback
 * reports when undo becomes available and when nothing remains.
 */
package ru.prinoto.stickman.units;

import java.util.Stack;

/**
 * 
 * Stores cloned Frames for undoing
 *
 */
public class UndoManager {
	
	private Stack<Frame> mUndoFrames = new Stack<Frame>();
	private Scene mScene;
	private Callback mCallback;
	private Frame mDeletedFrame;
	private int mDeletedFrameIndex = -1;
	
	public static abstract interface Callback {
		
		public abstract void onFrameAdded();
		
		public abstract void onClean();
		
	}
	
	UndoManager(Scene s) {
		mScene = s;
	}
	
	public boolean undo() {
		if (mDeletedFrame != null) {
			// The frame returns to its old index and becomes current only if the scene actually
			// accepted it.
			mScene.insertFrame(mDeletedFrame, mDeletedFrameIndex);
			// at the frames limit the frame is not inserted
			if (mScene.getIndexOf(mDeletedFrame) != -1) {
				mScene.setCurrentFrame(mDeletedFrame);
			}
			mDeletedFrame = null;
			if (mCallback != null) {
				mCallback.onClean();
			}
			
			return true;
		} else if (mUndoFrames.size() != 0) {
			// The stack only applies to the frame it was recorded on; if another frame is current,
			// the stack is dropped and undo reports false.
			if (mScene.currentFrame().getId() != mUndoFrames.lastElement().getId()) {
				cleanUndo();
				return false;
			}
			
			Frame restFrame = mUndoFrames.pop();
			mScene.currentFrame().readUndoStateFrom(restFrame);
			
			if (mUndoFrames.size() == 0 && mCallback != null) {
				mCallback.onClean();
			}
		}
		
		// Also returns true when there was nothing to undo.
		return true;
	}
	
	public void addUndoDeleteFrame(Frame f, int index) {
		// A deletion replaces any edit history, leaving only the deleted frame to restore.
		cleanUndo();
		mDeletedFrame = f;
		mDeletedFrameIndex = index;
		if (mCallback != null) {
			mCallback.onFrameAdded();
		}
	}
	
	/**
	 * Puts frame copy to undo stack
	 */
	public void addUndoFrame(Frame f) {
		mDeletedFrame = null;
		
		// Edits on the same frame keep stacking; the first edit on a different frame starts a new
		// stack.
		if (mUndoFrames.size() == 0
				|| f.getId() == mUndoFrames.lastElement().getId()) {
			
		} else {
			cleanUndo();
		}
	
		// A clone is pushed so later changes to the live frame do not alter the saved state.
		mUndoFrames.push(f.clone());
		
		if (mCallback != null) {
			mCallback.onFrameAdded();
		}
	}
	
	void cleanUndo() {
		mUndoFrames.clear();
	}
	
	public boolean isUndoAvailable() {
		// the undo stack belongs to the current frame
		boolean undoIsOnline = (mUndoFrames.size() != 0 && (mScene.currentFrame().getId() == mUndoFrames.lastElement().getId()));
		
		return undoIsOnline || mDeletedFrame != null;
	}
	
	public void setCallback(Callback c) {
		mCallback = c;
	}
	
}
