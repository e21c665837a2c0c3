/*
 * Keeps the same view-to-canvas Matrix and inverse pair for an ImageView. resetViewport(), shift()
 * and simpleScale() each re-invert mMatrix into mInvertMatrix after changing it, so transform()
 * and inverseTransform() stay opposite. In this class mScaleKoeff is written only by
 * resetViewport() and simpleScale().
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;

public abstract class NavigableView extends ImageView {

    private static final int DEF_VIEWPORT_W = ScrProps.screenWidth;
    private static final int DEF_VIEWPORT_H = ScrProps.screenHeight;

    public static float MAX_ZOOM = 2.1f;
    public static float MIN_ZOOM = 0.6f;

    public float mScaleKoeff = 1f;
    protected static float ZOOM_KOEFF = 1.1f;
    protected static float UNZOOM_KOEFF = 0.9f;

    protected Matrix mMatrix = new Matrix();
    protected Matrix mInvertMatrix = new Matrix();

    protected float[] mViewport = new float[2];

    protected int mConstantXOffset = 0;
    protected int mConstantYOffset = 0;

    protected float mDefaultMultiplier = 1f;

    public NavigableView(Context context){
        super(context);

        mDefaultMultiplier = getMultiplier();
    }

    public NavigableView(Context context, AttributeSet atr){
        super(context, atr);

        mDefaultMultiplier = getMultiplier();
    }

    protected float getMultiplier() {
        return ScrProps.getMultiplier();
    }

    protected void init() {
        mViewport = new float[]{DEF_VIEWPORT_W, DEF_VIEWPORT_H};

        // Base scale only; setScale() discards any previous translation.
        mMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);
        mMatrix.invert(mInvertMatrix);
    }

    /**
     * Преобразовать координаты view в координаты канваса
     */
    public void inverseTransform(float[] point) {
        mInvertMatrix.mapPoints(point);
    }

    /**
     * Вернуть все на место
     */
    public void resetViewport() {
        mScaleKoeff = 1f;

        mMatrix.reset();
        // Calls getMultiplier() again, so the reset uses its current value, while simpleScale()
        // uses the value cached at construction.
        mMatrix.setScale(getMultiplier(), getMultiplier());

        // Offsets are added after scaling, so they stay in view pixels.
        mMatrix.postTranslate(mConstantXOffset, mConstantYOffset);

        mMatrix.invert(mInvertMatrix);

        postInvalidate();
    }

    /**
     * Переместить вьюпорт
     *
     * @param dx смещение вправо
     * @param dy смещение вниз
     */
    public void shift(float dx, float dy) {
        float[] matrixArr = new float[9];
        mMatrix.getValues(matrixArr);
        int xTr = (int) matrixArr[Matrix.MTRANS_X];
        int yTr = (int) matrixArr[Matrix.MTRANS_Y];

        // The shift is applied in view pixels with no bound.
        mMatrix.postTranslate(dx, dy);

        mMatrix.invert(mInvertMatrix);

        invalidate();
    }

    /**
     * @param absoluteKoeff новый коэф (не относительно старого)
     */
    public void simpleScale(float absoluteKoeff, float[] point, Matrix savedMatrix) {
        // Without a saved matrix the call does nothing, and mScaleKoeff keeps its old value.
        if (savedMatrix == null) {
            return;
        }

        mScaleKoeff = absoluteKoeff;

        float[] origMtrx = new float[9];
        mMatrix.getValues(origMtrx);
        float origXOff = origMtrx[2];
        float origYOff = origMtrx[5];

        // Clears any translation; the anchor correction below restores one.
        mMatrix.setScale(mScaleKoeff * mDefaultMultiplier, mScaleKoeff * mDefaultMultiplier);

        float[] pointBef = new float[]{point[0], point[1]};
        savedMatrix.mapPoints(pointBef);

        float[] pointAfter = new float[]{point[0], point[1]};
        mMatrix.mapPoints(pointAfter);

        // Difference between where savedMatrix and the new scale put the same canvas point. With
        // savedMatrix scaling 1 and translating (50, 0), point (10, 10) and new scale 2, pointBef
        // is (60, 10) and pointAfter is (20, 20), so the shift (40, −10) keeps the point in place
        // on screen.
        float dx = pointBef[0] - pointAfter[0];
        float dy = pointBef[1] - pointAfter[1];

        mMatrix.postTranslate(dx, dy);
        mMatrix.invert(mInvertMatrix);

        invalidate();
    }

    /**
     * Преобразовать координаты в соответствии с текущим видом, применить к рисованию
     */
    protected void transform(float[] point) {
        mMatrix.mapPoints(point);
    }
}
