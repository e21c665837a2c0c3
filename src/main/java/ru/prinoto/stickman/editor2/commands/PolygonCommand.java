package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;
import ru.prinoto.stickman.editor2.tools.shapes.Polygon;

public class PolygonCommand extends BaseCommand {

    public Polygon mPoly;

    public PolygonCommand(Polygon poly) {
        mPoly = poly;
    }

    @Override
    public BoundingBox getBB() {
        return mPoly.getBoundingBox();
    }

    @Override
    public PolygonCommand clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.POLYGON;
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
