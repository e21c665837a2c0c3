package ru.prinoto.stickman.editor2.events;

public class UndoEvent {

    // undo snapshots left
    public int mCount;

    public UndoEvent(int count) {
        mCount = count;
    }
}
