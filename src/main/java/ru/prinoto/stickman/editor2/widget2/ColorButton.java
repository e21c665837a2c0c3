/*
 * Image button that paints a centered color swatch instead of its image. In FILL mode it draws a
 * 50 px square in mColor with a white 2 px outline; in STROKE mode it also punches a smaller
 * square hole through the swatch so only a colored frame remains, then outlines the hole in white.
 * setColor redraws at once, while setType takes effect on the next draw.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ColorButton extends ImageButton {

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float SIDE = 50;
    private int mColor;
    private TYPE mType = TYPE.FILL;
    private Paint mPaint = new Paint();

    /**
     * super.onDraw is not called, so the button's image drawable is never painted; for a 100 x 80
     * view the outer square spans (25, 15) to (75, 65).
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // background
        RectF bg = new RectF((getWidth() - SIDE) / 2f,
                (getHeight() - SIDE) / 2f,
                (getWidth() + SIDE) / 2f,
                (getHeight() + SIDE) / 2f);

        // The inner square is 60% of SIDE, i.e. 30 px.
        float smallSide = SIDE / 10f * 6;
        RectF smallBg = new RectF((getWidth() - smallSide) / 2f,
                (getHeight() - smallSide) / 2f,
                (getWidth() + smallSide) / 2f,
                (getHeight() + smallSide) / 2f);

        Path pbg = new Path();
        pbg.addRect(bg, Path.Direction.CCW);

        Path smallPath = new Path();
        smallPath.addRect(smallBg, Path.Direction.CCW);

        if (mType == TYPE.STROKE) {
            // The offscreen layer makes the XOR cut clear only the layer's own pixels, so after
            // restore the view's background shows through the hole.
            canvas.saveLayer(null, null, Canvas.MATRIX_SAVE_FLAG |
                    Canvas.CLIP_SAVE_FLAG |
                    Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                    Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                    Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        }

        mPaint.setStrokeWidth(2f);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        canvas.drawPath(pbg, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        canvas.drawPath(pbg, mPaint);

        if (mType == TYPE.STROKE) {

            // XOR of an opaque color over the opaque fill leaves zero alpha, cutting a transparent
            // hole.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mColor);
            canvas.drawPath(smallPath, mPaint);

            mPaint.setStyle(Paint.Style.STROKE);
            // The xfermode is cleared before restore so later draws, including the next onDraw,
            // use normal blending.
            mPaint.setXfermode(null);

            canvas.restore();

            mPaint.setStrokeWidth(2f);
            mPaint.setColor(Color.WHITE);
            // Drawn after restore, so this outline lands on the view canvas and is not cut by the
            // XOR.
            canvas.drawPath(smallPath, mPaint);
        }
    }

    public void setType(TYPE type) {
        mType = type;
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public static enum TYPE {
        FILL,
        STROKE
    }
}
