package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

/**
 * A curve drawn with the brush, line, rectangle, circle or fill tool: a closed curve is filled with
 * mFillColor, a stroke of mStrokeWidth is drawn with mStrokeColor.
 */
public class PathCommand implements ICommand {

    private static final Paint sFill = new Paint();
    private static final Paint sStroke = new Paint();
    private static final RectF sOpsRect = new RectF();

    static {
        sFill.setAntiAlias(true);
        sFill.setDither(true);
        sFill.setStyle(Paint.Style.FILL);
        sStroke.setAntiAlias(true);
        sStroke.setDither(true);
        sStroke.setStyle(Paint.Style.STROKE);
        sStroke.setStrokeJoin(Paint.Join.ROUND);
        sStroke.setStrokeCap(Paint.Cap.ROUND);
    }

    public BezierCurve mBezierCurve;
    public FingerPaint.DRAW_MODE mMode;

    public PathCommand(BezierCurve curve, FingerPaint.DRAW_MODE mode) {
        mBezierCurve = curve;
        mMode = mode;
        curve.updatePath(false);
    }

    @Override
    public void draw(Canvas c, int[] offset) {
        int fill = mBezierCurve.mFillColor;
        int stroke = mBezierCurve.mStrokeColor;
        boolean hasFill = mBezierCurve.isClosed() && Color.alpha(fill) != 0;
        boolean hasStroke = mBezierCurve.mStrokeWidth >= 1 && Color.alpha(stroke) != 0;
        if (!hasFill && !hasStroke) {
            return;
        }

        c.save();
        if (offset != null) {
            c.translate(offset[0], offset[1]);
        }
        Path path = mBezierCurve.getPath();
        sStroke.setStrokeWidth(mBezierCurve.mStrokeWidth);

        int alpha = Color.alpha(fill);
        if (hasFill && hasStroke && alpha < 255) {
            // translucent fill and border as one layer, so they don't darken each other
            sOpsRect.set(getBB(true));
            c.saveLayerAlpha(sOpsRect, alpha, Canvas.ALL_SAVE_FLAG);
            sFill.setColor(fill | 0xff000000);
            sStroke.setColor(stroke | 0xff000000);
            c.drawPath(path, sFill);
            c.drawPath(path, sStroke);
            c.restore();
        } else {
            if (hasFill) {
                sFill.setColor(fill);
                c.drawPath(path, sFill);
            }
            if (hasStroke) {
                sStroke.setColor(stroke);
                c.drawPath(path, sStroke);
            }
        }
        c.restore();
    }

    @Override
    public void offset(int dx, int dy) {
        mBezierCurve.shiftBy(dx, dy);
    }

    @Override
    public void transform(Matrix m) {
        mBezierCurve.transform(m);
    }

    @Override
    public RectF getBB(boolean withStroke) {
        return curveBB(mBezierCurve, withStroke);
    }

    static RectF curveBB(BezierCurve curve, boolean withStroke) {
        RectF r = new RectF();
        curve.updatePath(false).computeBounds(r, false);
        if (withStroke) {
            float half = curve.mStrokeWidth / 2 + 1;
            r.inset(-half, -half);
        }
        return r;
    }

    @Override
    public ICommand copy() {
        return new PathCommand(mBezierCurve.copy(), mMode);
    }
}
