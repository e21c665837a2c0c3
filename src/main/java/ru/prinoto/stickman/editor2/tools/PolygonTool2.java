/*
 * Draws a closed four-point BezierTool curve as a rectangle centered on the press point and
 * stretched to the current finger position, then hands later gestures to BezierTool. Releasing
 * ends initial drawing mode and creates and commits a new command.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

public class PolygonTool2 extends BezierTool {
    private PointF mCenter;

    @Override
    public boolean handleDown(PointF p) {
        if (mCommand.mInitialDrawingMode) {
            mCenter = p;
            return true;
        }
        return super.handleDown(p);
    }

    @Override
    public boolean handleMove(PointF p) {
        // A null mCenter means no press was seen in this drawing pass, so the move goes to
        // BezierTool.
        if (mCommand.mInitialDrawingMode && mCenter != null) {
            makeRectangle(mCenter, p);
            mCurve.updatePath(true);
            return true;
        }
        return super.handleMove(p);
    }

    @Override
    public boolean handleUp(PointF p) {
        if (mCommand.mInitialDrawingMode) {
            mCenter = null;
            mCommand.mInitialDrawingMode = false;
            createNewCommand();
            commitNewCommand();
            return true;
        }
        return super.handleUp(p);
    }

    public void makeRectangle(PointF center, PointF corner) {
        mCurve.mPoints.clear();
        // The corner is mirrored through the center: center (10,10) and corner (14,13) give dx 4
        // and dy 3, and the points (6,7), (14,7), (14,13) and (6,13).
        float dx = corner.x - center.x;
        float dy = corner.y - center.y;
        mCurve.mPoints.add(new BezierPoint(center.x - dx, center.y - dy));
        mCurve.mPoints.add(new BezierPoint(center.x + dx, center.y - dy));
        mCurve.mPoints.add(new BezierPoint(center.x + dx, center.y + dy));
        mCurve.mPoints.add(new BezierPoint(center.x - dx, center.y + dy));
        mCurve.setClosed(true);
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.BEZIER;
    }

    @Override
    public void onDoubleTap(PointF point) {
        super.onDoubleTap(point);
    }
}
