package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.Oval;

public class OvalCommand extends PathCommand{

    protected Oval mOval;

    public OvalCommand(Oval oval) {
        mOval = oval.copy();
    }


    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.BEZIER;
    }

    @Override
    public OvalCommand clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    @Override
    public void run(Canvas canvas, Bitmap blended) {

    }
}
