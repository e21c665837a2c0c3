package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

/**
 *
 * Command that has it's own path. That gives a way to interactivelly create a
 * command like bezier or rect with a couple of clicks.
 *
 */
public class PathCommand extends BaseCommand {

    protected static int GLOBAL_ID = 0;

    private int mPathId = GLOBAL_ID++;

    public PathCommand() {
    }

    public int getId(){
        return mPathId;
    }

    @Override
    public BoundingBox getBB() {
        throw new IllegalArgumentException();
    }

    @Override
    public void run(Canvas canvas, Bitmap blended) {

    }

    @Override
    public boolean hasOpacity() {
        return false;
    }

    @Override
    public BaseCommand copy() {
        return null;
    }

}
