package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.LinkedList;

/**
 * The drawing history of a bone picture frame: commands are replayed in order, undo drops the last one.
 */
public class CommandsQueue {

    public LinkedList<ICommand> mList = new LinkedList<ICommand>();

    private final Matrix mOpsMatrix = new Matrix();

    public void add(ICommand command) {
        mList.add(command);
    }

    public int size() {
        return mList.size();
    }

    public boolean undo() {
        if (mList.isEmpty()) {
            return false;
        }
        mList.removeLast();
        return true;
    }

    @Override
    public CommandsQueue clone() {
        CommandsQueue q = new CommandsQueue();
        for (ICommand c : mList) {
            q.mList.add(c.copy());
        }
        return q;
    }

    public void eraseCommands() {
        mList.clear();
    }

    public void moveCommands(float dx, float dy) {
        mOpsMatrix.setTranslate(dx, dy);
        transformCommands(mOpsMatrix);
    }

    public void rotateCommands(float degrees, float[] center) {
        mOpsMatrix.setRotate(degrees, center[0], center[1]);
        transformCommands(mOpsMatrix);
    }

    public void scaleCommands(float scale, float[] center) {
        mOpsMatrix.setScale(scale, scale, center[0], center[1]);
        transformCommands(mOpsMatrix);
    }

    private void transformCommands(Matrix m) {
        for (ICommand c : mList) {
            c.transform(m);
        }
    }

    /** union of the commands' bounds; empty when there are no commands */
    public RectF getCommandsBB(boolean withStroke) {
        RectF bb = new RectF();
        for (ICommand c : mList) {
            RectF r = c.getBB(withStroke);
            if (bb.isEmpty()) {
                bb.set(r);
            } else {
                bb.union(r);
            }
        }
        return bb;
    }
}
