package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A bitmap placed with mTransform (a photo cut, an initial raster picture or the onion skin).
 */
public class BitmapCommand implements ICommand {

    public Bitmap mBitmap;
    public Matrix mTransform = new Matrix();
    public String mName = "";

    private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix mOpsMatrix = new Matrix();

    public BitmapCommand(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public BitmapCommand(Bitmap bitmap, int x, int y) {
        this(bitmap, (float) x, (float) y);
    }

    public BitmapCommand(Bitmap bitmap, float x, float y) {
        mBitmap = bitmap;
        mTransform.setTranslate(x, y);
    }

    public BitmapCommand(Bitmap bitmap, int x, int y, ColorFilter filter) {
        this(bitmap, x, y);
        mPaint.setColorFilter(filter);
    }

    @Override
    public void draw(Canvas c, int[] offset) {
        if (mBitmap == null) {
            return;
        }
        mOpsMatrix.set(mTransform);
        if (offset != null) {
            mOpsMatrix.postTranslate(offset[0], offset[1]);
        }
        c.drawBitmap(mBitmap, mOpsMatrix, mPaint);
    }

    @Override
    public void offset(int dx, int dy) {
        mTransform.postTranslate(dx, dy);
    }

    @Override
    public void transform(Matrix m) {
        mTransform.postConcat(m);
    }

    @Override
    public RectF getBB(boolean withStroke) {
        RectF r = new RectF();
        if (mBitmap != null) {
            r.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mTransform.mapRect(r);
        }
        return r;
    }

    @Override
    public ICommand copy() {
        BitmapCommand bc = new BitmapCommand(mBitmap);
        bc.mTransform.set(mTransform);
        bc.mName = mName;
        bc.mPaint = new Paint(mPaint);
        return bc;
    }
}
