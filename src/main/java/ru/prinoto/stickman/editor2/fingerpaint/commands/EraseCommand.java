package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

/**
 * An eraser stroke: clears the pixels under the curve's stroke.
 */
public class EraseCommand implements ICommand {

    private static final Paint sPaint = new Paint();

    static {
        sPaint.setAntiAlias(true);
        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setStrokeJoin(Paint.Join.ROUND);
        sPaint.setStrokeCap(Paint.Cap.ROUND);
        sPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public BezierCurve mBezierCurve;

    public EraseCommand(BezierCurve curve) {
        mBezierCurve = curve;
        curve.updatePath(false);
    }

    @Override
    public void draw(Canvas c, int[] offset) {
        c.save();
        if (offset != null) {
            c.translate(offset[0], offset[1]);
        }
        sPaint.setStrokeWidth(mBezierCurve.mStrokeWidth);
        c.drawPath(mBezierCurve.getPath(), sPaint);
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

    /** an eraser adds nothing to the picture's extent */
    @Override
    public RectF getBB(boolean withStroke) {
        return new RectF();
    }

    @Override
    public ICommand copy() {
        return new EraseCommand(mBezierCurve.copy());
    }
}
