/*
 * Base for drawing one unit on an Android canvas. Subclasses supply draw and update, while the
 * base draws editing aids from the unit held in mUnit: drawSkeleton draws the unit's edges as
 * lines with a dot at each end, and drawBoundingBox marks the corners of the unit's box. The two
 * static paints are shared by every drawer instance, and each subclass draw resets sOpsPaint
 * before using it.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.StickmanView;

public abstract class AbstractDrawer {

    protected Unit mUnit;
    protected Matrix mImgMatrix = new Matrix();

    static Paint sAlphaPaint = new Paint();
    static Paint sOpsPaint = new Paint();

    /**
     * Dot radius for a skeleton node is 0 for fixed points, so no dot shows, 4 for base points and
     * 2 otherwise. Fixed is tested first, so a fixed base point gets 0.
     */
    private int getNodeSize(UPoint p) {
        return p.isFixed() ? 0 : p.isBase() ? 4 : 2;
    }

    /**
     * The default adds no filter. Subclasses can return one to tint the skeleton, and drawSkeleton
     * applies it.
     */
    public ColorFilter addComplimentaryColorFilter() {
        return null;
    }

    /**
     * Draws an L-shaped bracket with two arms at each of the four corners, each arm
     * ScrProps.scale(7) long, taking bb[0] and bb[1] as opposite corners. The stroke width is set
     * back to 1 afterwards because the paint belongs to the caller.
     */
    public void drawBoundingBox(Canvas canvas, Paint p) {
        UPoint[] bb = mUnit.getBoundingBox();
        p.setColor(StickmanApp.getSettings().mSkeletonColor);
        p.setStrokeWidth(2.0f);
        final float w = ScrProps.scale(7);
        canvas.drawLine(bb[0].x, bb[0].y, bb[0].x + w, bb[0].y, p);
        canvas.drawLine(bb[1].x, bb[0].y, bb[1].x, bb[0].y + w, p);
        canvas.drawLine(bb[1].x, bb[1].y, bb[1].x - w, bb[1].y, p);
        canvas.drawLine(bb[0].x, bb[1].y, bb[0].x, bb[1].y - w, p);

        // These four lines draw the second arm of each corner, in the same corner order as the
        // first four.
        canvas.drawLine(bb[0].x, bb[0].y, bb[0].x, bb[0].y + w, p);
        canvas.drawLine(bb[1].x, bb[0].y, bb[1].x - w, bb[0].y, p);
        canvas.drawLine(bb[1].x, bb[1].y, bb[1].x, bb[1].y - w, p);
        canvas.drawLine(bb[0].x, bb[1].y, bb[0].x + w, bb[1].y, p);
        p.setStrokeWidth(1.0f);
    }

    public abstract void draw(Canvas canvas, ColorFilter colorFilter, Matrix matrix, boolean rapid);

    public void drawOverlay(Canvas canvas, Paint p) {}

    public void drawSkeleton(Canvas canvas, Paint p, boolean rapid, StickmanView view) {
        final int skeletonColor;
        final int selectedColor;

        int color = StickmanApp.getSettings().mSkeletonColor;
        // In rapid mode every line and dot is light grey, so selected points are not highlighted.
        skeletonColor = rapid ? 0xFFCCCCCC : color;
        selectedColor = rapid ? 0xFFCCCCCC : 0xFFFF0000;

        p.setColor(skeletonColor);
        p.setStrokeWidth(2.0f);
        final ColorFilter colorFilter = addComplimentaryColorFilter();
        p.setColorFilter(colorFilter);
        // A point shared by two edges gets its dot drawn once per edge. The colour is reset after
        // each edge because drawing the dots changes it.
        for (UEdge e : mUnit.getEdges()) {
            canvas.drawLine(e.mStart.x, e.mStart.y, e.mEnd.x, e.mEnd.y, p);

            int radius = getNodeSize(e.mStart);
            p.setColor(e.mStart.isSelected() ? selectedColor : skeletonColor);
            canvas.drawCircle(e.mStart.x, e.mStart.y, radius, p);

            radius = getNodeSize(e.mEnd);
            p.setColor(e.mEnd.isSelected() ? selectedColor : skeletonColor);
            canvas.drawCircle(e.mEnd.x, e.mEnd.y, radius, p);
            p.setColor(skeletonColor);
        }
        // The caller's paint is returned to width 1 with no filter.
        p.setStrokeWidth(1.0f);
        p.setColorFilter(null);
    }

    public abstract void update();
}
