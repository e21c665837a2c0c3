/*
 * Keeps undo states on a LinkedList used as a stack: commit appends a state, and undo removes and
 * returns the newest one.
 */
package ru.prinoto.stickman.editor2.tools;

import java.util.LinkedList;

/**
 * 
 * @param <T> class, containing the state object
 */
public class UndoRedoManager<T> {
	
	private static final int MAX_COMMANDS = 128;
	
	private LinkedList<T> mStates = new LinkedList<T>();
	
	private int mCommandCounter = 1;
	public int mCommandIndex = 1;
	
	public UndoRedoManager() {

	}
	
	public void commit(T state) {
		mStates.add(state);
	}
	
	public boolean hasCommands() {
		return mStates.size() != 0;
	}
	
	public synchronized boolean hasNextCommand() {
		return mCommandIndex < mCommandCounter;
	}
	
	public synchronized void redo() {
	}

	public synchronized T undo() {
		T result = null;
		// With no states left this returns null, so callers must handle a null result.
		if (mStates.size() == 0) {
			return result;
		}
		result = mStates.removeLast();
		// Both counters drop by one on each successful undo, so the gap between them that
		// hasNextCommand checks stays the same.
		mCommandCounter--;
		mCommandIndex--;
		
		return result;
	}

}
