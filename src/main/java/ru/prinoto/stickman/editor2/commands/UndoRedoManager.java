/*
 * Process-wide singleton keeping a bounded history of CommandStack snapshots. commit stores a copy
 * of the given stack, undo removes and returns the newest one, and clear empties the list. Each of
 * these posts an UndoEvent with the remaining count on the default EventBus.
 */
package ru.prinoto.stickman.editor2.commands;

import android.util.Log;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.events.UndoEvent;
import ru.prinoto.stickman.editor2.vector.CommandStack;

public class UndoRedoManager {
	
	public static final UndoRedoManager sInstance = new UndoRedoManager();
		
	private final static int MAX_COMMANDS = 8;
	private static final String TAG = "UndoRedoManager";
	
	private LinkedList<CommandStack> mSnapshots = new LinkedList<CommandStack>();

	public synchronized CommandStack undo() {
		// Returns null when no snapshot is left, and the event is still posted, with count 0.
		CommandStack s = mSnapshots.pollLast();
		EventBus.getDefault().post(new UndoEvent(mSnapshots.size()));
		return s;
	}
	
	public synchronized void redo() {
	}

	public void commit(CommandStack stack) {
		// The size check runs before adding, so the list can hold MAX_COMMANDS + 1 = 9 snapshots:
		// with 9 held, the oldest is dropped and the new one brings it back to 9.
		if (mSnapshots.size() > MAX_COMMANDS) {
			mSnapshots.pollFirst();
		}
		CommandStack cp = stack.copy();
		mSnapshots.add(cp);
		EventBus.getDefault().post(new UndoEvent(mSnapshots.size()));
		Log.d(TAG, "committed " + mSnapshots.size());
	}
	
	public void clear() {
		mSnapshots.clear();
		EventBus.getDefault().post(new UndoEvent(mSnapshots.size()));
	}
	
	public boolean hasSnapshots() {
		return ! mSnapshots.isEmpty();
	}
}
