package ru.prinoto.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.UndoRedoManager;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

/**
 * A tool of the vector editor: gets the touches in model coordinates and edits the command it holds
 */
public abstract class BaseTool {

    public interface OnSelectionChanged {
        void onSelected(BaseCommand newSelection);
    }

    // command being edited (null - none)
    public BezierCommand mCommand;
    public OnSelectionChanged mListener;

    // set by the drawer: draw the shape itself / its controls
    public boolean mDrawShape = true;
    public boolean mDrawControls = true;

    protected float mLastX = Float.MIN_VALUE;
    protected float mLastY = Float.MIN_VALUE;
    protected double mLastAngle = 0;
    protected boolean mDraggingShape = false;
    protected PointHandler mDraggingHandler;

    public abstract ToolsManager.TOOL getType();

    public abstract boolean handleDown(PointF point);

    public abstract boolean handleMove(PointF point);

    public abstract boolean handleUp(PointF point);

    public void draw(Canvas canvas) {
    }

    public void onDoubleTap(PointF point) {
    }

    /**
     * Makes a new command for this tool and starts editing it
     */
    public BaseCommand createNewCommand() {
        return null;
    }

    /**
     * Puts the command being edited to the commands stack
     */
    public void commitNewCommand() {
        if (mCommand != null) {
            CommandsManager.sInstance.commitCommand(mCommand);
        }
    }

    public void startEditCommand(BaseCommand command) {
        if (command instanceof BezierCommand) {
            mCommand = (BezierCommand) command;
        }
    }

    public void stopEditCommand() {
        resetState();
    }

    /**
     * Remembers the commands stack before a change
     */
    public void commitUndo() {
        CommandsManager.sInstance.commitToUndoManager();
    }

    /**
     * Brings back the stack of the last snapshot
     * @return false if there was nothing to undo
     */
    public boolean undo() {
        if (!UndoRedoManager.sInstance.hasSnapshots()) {
            return false;
        }
        CommandsManager.sInstance.undo();
        // the command held is not in the restored stack anymore
        resetState();
        return true;
    }

    /**
     * Finishes the command being edited
     */
    public boolean commit() {
        if (mCommand == null) {
            return false;
        }
        mCommand.mInitialDrawingMode = false;
        resetState();
        return true;
    }

    public void resetInternalState() {
    }

    /**
     * Drops the command being edited, the next touch starts anew
     */
    public void resetState() {
        resetInternalState();
        mCommand = null;
        mDraggingHandler = null;
        mDraggingShape = false;
        mLastX = Float.MIN_VALUE;
        mLastY = Float.MIN_VALUE;
    }
}
