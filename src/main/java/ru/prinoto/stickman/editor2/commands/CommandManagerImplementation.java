package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import ru.prinoto.stickman.editor2.tools.ToolsManager;

public class CommandManagerImplementation implements CommandManager, Observer {

    public Bitmap mPrimaryBitmap;
    public Bitmap mSecondaryBitmap;

    public static CommandManagerImplementation sInstance;

    private UndoRedoManager mUndoRedoManager = new UndoRedoManager();

    private Canvas mWorkingBitmapCanvas = new Canvas();

    private float mScale = 1f;

    public LinkedList<BaseCommand> mCommandList = new LinkedList<BaseCommand>();
    private int mCommandCounter = 0;
    public int mCommandIndex = 0; // index of next command that is being drawn

    private int findCommandIndexById(int id) {
        for (BaseCommand c : mCommandList){
            if (c.id == id)
                return mCommandList.indexOf(c);
        }
        return -1;
    }

    private void resetBitmaps() {
        mPrimaryBitmap.eraseColor(Color.TRANSPARENT);
        mSecondaryBitmap.eraseColor(Color.TRANSPARENT);
    }

    public RectF calculateJoinedBB() {
        float bbMinX = Float.MAX_VALUE, bbMaxX = -Float.MAX_VALUE,
                bbMinY = Float.MAX_VALUE, bbMaxY = -Float.MAX_VALUE;

        for (BaseCommand c : mCommandList) {
            if (c instanceof BezierCommand && !c.isTrivial()) {
                RectF rec = ((BezierCommand) c).mCurve.getBoundingBox().update();

                if (rec.top < bbMinY) {
                    bbMinY = rec.top;
                }

                if (rec.bottom > bbMaxY) {
                    bbMaxY = rec.bottom;
                }

                if (rec.left < bbMinX) {
                    bbMinX = rec.left;
                }

                if (rec.right > bbMaxX) {
                    bbMaxX = rec.right;
                }
            }
        }

        RectF res = null;

        if (bbMinX < mPrimaryBitmap.getWidth() && bbMinY < mPrimaryBitmap.getHeight()) {
            float bottom = mPrimaryBitmap.getHeight();
            if (bbMaxY > mPrimaryBitmap.getHeight()) {
                bbMaxY = bottom;
            }
            float right = mPrimaryBitmap.getWidth();
            if (bbMaxX > mPrimaryBitmap.getWidth()) {
                bbMaxX = right;
            }

            float left = bbMinX < 0 ? 0 : bbMinX;
            float top = bbMinY < 0 ? 0 : bbMinY;
            res = new RectF(left, top, bbMaxX, bbMaxY);
        }

        return res;
    }

    public boolean canGoDown(BaseCommand command) {
        return mCommandList.indexOf(command) != 0;
    }

    public boolean canGoUp(BaseCommand command) {
        return mCommandList.indexOf(command) != mCommandList.size() - 1;
    }

    public void clear() {
        mCommandList.clear();
        mCommandIndex = mCommandCounter = 0;
    }

    synchronized public boolean commitCommand(final BaseCommand command) {
        mCommandCounter++;
        mCommandIndex = 0;


        return mCommandList.add(command);
    }

    public void copyCurrent() {
        BezierCommand currentCommand = ToolsManager.getCurrentTool().mCommand;
        BezierCommand newCommand = currentCommand.copy();
        newCommand.mCurve.shiftBy(30, 30);
        commitCommand(newCommand);
        redraw();
    }

    public void deleteCommand(BaseCommand command) {
        mCommandList.remove(command);
        mCommandCounter--;
        mCommandIndex = 0;
    }

    public void deleteTrivialCommands() {
        Iterator<BaseCommand> it = mCommandList.iterator();
        while (it.hasNext()) {
            if (it.next().isTrivial()) {
                it.remove();
                mCommandIndex = 0;
                mCommandCounter--;
            }
        }
    }

    /**
     * Running all commands up to currently edited.
     * After that redraws edited command and run all other commands
     */
    public void draw(Canvas canvas) {
        BaseCommand cmd = null;

        if (!mCommandList.isEmpty()) {

            int lastIndex = -1;
            if (ToolsManager.getCurrentTool().mCommand != null) {
                lastIndex = findCommandIndexById(ToolsManager.getCurrentTool().mCommand.id);
            }

            //run up to current
            if (lastIndex != -1) {
                mWorkingBitmapCanvas.setBitmap(mPrimaryBitmap);
                while (mCommandIndex < lastIndex) {
                    cmd = getCommand(mCommandIndex++);
                    if (cmd != null && cmd.mVisible) {
                        cmd.run(mWorkingBitmapCanvas, mPrimaryBitmap);
                    }
                }
                canvas.drawBitmap(mPrimaryBitmap, 0, 0, null);
                ToolsManager.getCurrentTool().mDrawControls = false;
                ToolsManager.getCurrentTool().mDrawShape = true;
                ToolsManager.getCurrentTool().draw(canvas);

                // then redraw
                mCommandIndex++;
                mWorkingBitmapCanvas.setBitmap(mSecondaryBitmap);
                while ((cmd = getNextCommand()) != null) {
                    if (cmd.mVisible) {
                        cmd.run(mWorkingBitmapCanvas, mSecondaryBitmap);
                    }
                }
                canvas.drawBitmap(mSecondaryBitmap, 0, 0, null);
                ToolsManager.getCurrentTool().mDrawShape = false;
                ToolsManager.getCurrentTool().mDrawControls = true;
                ToolsManager.getCurrentTool().draw(canvas);
            } else {
                // erase edited line while we editing curve
                drawCommandsOnly(canvas);
            }
        } else {
            canvas.drawBitmap(mPrimaryBitmap, 0, 0, null);
        }
    }

    public void drawCommandsOnly(Canvas canvas) {
        if (!mCommandList.isEmpty()) {
            mWorkingBitmapCanvas.setBitmap(mPrimaryBitmap);
            BaseCommand cmd;
            while ((cmd = getNextCommand()) != null) {
                if (cmd.mVisible) {
                    cmd.run(mWorkingBitmapCanvas, mPrimaryBitmap);
                }
            }
            canvas.drawBitmap(mPrimaryBitmap, 0, 0, null);
        } else {
            canvas.drawBitmap(mPrimaryBitmap, 0, 0, null);
        }
    }

    public BaseCommand findCommandInPoint(PointF p, BaseCommand exception) {

        BaseCommand command = null;

        LinkedList<BaseCommand> options = new LinkedList<BaseCommand>();

        final Iterator<BaseCommand> descendingIterator = mCommandList.descendingIterator();
        if (descendingIterator.hasNext()) {
            int i = 0;
            while (descendingIterator.hasNext()) {
                BaseCommand c = descendingIterator.next();
                if (c.containsExact(p) && c != exception) {
                    options.add(c);
                }
                i++;
            }

            if (options.size() != 0) {
                command = options.getFirst();
            }
        }

        return command;
    }

    public synchronized BaseCommand getCommand(int index) {
        if (index >= mCommandList.size())
            return null;

        return mCommandList.get(index);
    }

    public synchronized BaseCommand getNextCommand() {
        if (mCommandList.isEmpty() || mCommandIndex >= mCommandCounter) {
            return null;
        }
        return mCommandList.get(mCommandIndex++);
    }

    public int getNumberOfCommands() {
        return mCommandCounter;
    }

    public float getScaleFactor() {
        return mScale;
    }

    public boolean goDown(BaseCommand c) {
        int index = mCommandList.indexOf(c);
        mCommandList.remove(index);
        mCommandList.add(index - 1, c);
        redraw();
        return true;
    }

    public boolean goUp(BaseCommand c) {
        int index = mCommandList.indexOf(c);
        mCommandList.remove(index);
        mCommandList.add(index + 1, c);
        redraw();
        return true;
    }

    /**
     * Account for ClearCommand
     */
    public boolean hasCommands() {
        return mCommandCounter > 1;
    }

    public synchronized boolean hasNextCommand() {
        return mCommandIndex < mCommandCounter;
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    public void preToolChange() {
        //just in case we are not going to edit anymore
        if (ToolsManager.getCurrentTool().getType() == ToolsManager.TOOL.BEZIER)
            ((BezierCommand) ((BezierCommand) ToolsManager.getCurrentTool().mCommand)).mInitialDrawingMode = false;
        deleteTrivialCommands();
        mCommandCounter = mCommandList.size();
        redraw();
    }

    public void redraw() {
        resetBitmaps();
        mCommandIndex = 0;  // bring it back to initial
    }

    @Override
    synchronized public void resetAndClear() {
        if (mPrimaryBitmap != null && !mPrimaryBitmap.isRecycled()) {
            mPrimaryBitmap.recycle();
            mPrimaryBitmap = null;
        }
        for (int i=0; i<mCommandList.size(); i++) {
            mCommandList.get(i).freeResources();
        }
        mCommandList.clear();
        mCommandList.add(new ClearCommand());
        mCommandCounter = 1;
        mCommandIndex = 1;
    }

    public Bitmap screenshot() {
        Bitmap scaledBitmap = Bitmap.createBitmap(mPrimaryBitmap);
        scaledBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(scaledBitmap);
        drawCommandsOnly(canvas);
        return scaledBitmap;
    }

    public void setBitmapsPair(Bitmap bm1, Bitmap bm2) {
        if (mPrimaryBitmap != null) mPrimaryBitmap.recycle();
        if (mSecondaryBitmap != null) mSecondaryBitmap.recycle();

        mPrimaryBitmap = bm1;
        mSecondaryBitmap = bm2;
        mCommandList.clear();
        mCommandIndex = mCommandCounter = 0;
    }

    public void setScaleFactor(float scale) {
        mScale = scale;
    }

    public void startCommandEditing(BaseCommand command) {
        mCommandIndex = 0;

        resetBitmaps();
    }
}
