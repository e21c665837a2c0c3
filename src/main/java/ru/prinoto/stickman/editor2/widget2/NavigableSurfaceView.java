/*
 * Keeps a view-to-canvas transform for a SurfaceView as a Matrix together with its inverse, so
 * subclasses draw through transform() and map touch points back through inverseTransform(). Every
 * method that changes mMatrix re-inverts it into mInvertMatrix, keeping the pair consistent. Those
 * methods are the reset, absolute scale, shift, step zoom and point-anchored scale. mScaleKoeff
 * tracks the user zoom level apart from the base multiplier fetched in the constructor, and zoom()
 * and unzoom() check it against MAX_ZOOM and MIN_ZOOM. mViewport holds zeros until init() fills
 * it, so setScale() centres a zero-size area if init() has not run.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.lansatro.commons.utils.ScrProps;

public abstract class NavigableSurfaceView extends SurfaceView {

    /**
     * Default viewport is the screen size, read once when the class is loaded.
     */
    private static final int DEF_VIEWPORT_W = ScrProps.screenWidth;
    private static final int DEF_VIEWPORT_H = ScrProps.screenHeight;

    /**
     * These limits are compared with mScaleKoeff, not with the matrix scale, which may also
     * include mDefaultMultiplier.
     */
    public static float MAX_ZOOM = 2.1f;
    public static float MIN_ZOOM = 0.6f;

    public float mScaleKoeff = 1f;
    /**
     * From mScaleKoeff 1, zoom() succeeds seven times (1.1^7 ≈ 1.95, the eighth would give 2.14 >
     * 2.1), and unzoom() succeeds four times (0.9^4 ≈ 0.656, the fifth would give 0.59 < 0.6).
     */
    protected static float ZOOM_KOEFF = 1.1f;
    protected static float UNZOOM_KOEFF = 0.9f;

    protected Matrix mMatrix = new Matrix();
    protected Matrix mInvertMatrix = new Matrix();

    protected float[] mViewport = new float[2];

    protected int mConstantXOffset = 0;
    protected int mConstantYOffset = 0;

    /**
     * Filled from getMultiplier() inside the constructor, so an override runs before the
     * subclass's own field initialisers.
     */
    protected float mDefaultMultiplier = 1f;

    public NavigableSurfaceView(Context context){
        super(context);

        mDefaultMultiplier = getMultiplier();
    }

    public NavigableSurfaceView(Context context, AttributeSet atr){
        super(context, atr);

        mDefaultMultiplier = getMultiplier();
    }

    protected float getMultiplier() {
        return ScrProps.getMultiplier();
    }

    protected void init() {
        mViewport = new float[]{DEF_VIEWPORT_W, DEF_VIEWPORT_H};

        // setScale() replaces the whole matrix, so no earlier translation survives.
        mMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);
        mMatrix.invert(mInvertMatrix);
    }

    /**
     * Преобразовать координаты view в координаты канваса
     */
    public void inverseTransform(float[] point) {
        // Maps x,y pairs in place through the inverse, turning a view pixel into a canvas
        // coordinate.
        mInvertMatrix.mapPoints(point);
    }

    /**
     * Вернуть все на место
     */
    public void resetViewport() {
        mScaleKoeff = 1f;

        mMatrix.reset();
        mMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);

        // Translation is applied after the scale, so the offsets are in unscaled view pixels: with
        // multiplier 2 and offset (10, 0), canvas point (5, 5) lands at (20, 10).
        mMatrix.postTranslate(mConstantXOffset, mConstantYOffset);

        mMatrix.invert(mInvertMatrix);

        // postInvalidate() may be called from any thread, unlike invalidate().
        postInvalidate();
    }

    /**
     * Увеличить/уменьшить до опр размера сразу
     * Относительно центра канваса
     */
    public void setScale(float absoluteKoeff) {
        mScaleKoeff = absoluteKoeff;

        // The scale is absoluteKoeff alone, without mDefaultMultiplier, and any earlier shift is
        // dropped.
        mMatrix.setScale(mScaleKoeff, mScaleKoeff);
        // Centres the scaled viewport: screen width 1080, viewport 1080, koeff 0.5 gives
        // translateX = (1080 − 540) / 2 = 270.
        float translateX = (ScrProps.screenWidth - mViewport[0] * mScaleKoeff) / 2;
        float translateY = (ScrProps.screenHeight - mViewport[1] * mScaleKoeff) / 2;
        mMatrix.postTranslate(translateX, translateY);

        mMatrix.invert(mInvertMatrix);

        invalidate();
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
        // Current translation in view pixels, truncated to int for the limit checks below.
        int xTr = (int) matrixArr[Matrix.MTRANS_X];
        int yTr = (int) matrixArr[Matrix.MTRANS_Y];

        //Кэп не пускает выезжать более чем на 50%
        if ((xTr > ScrProps.screenWidth - ScrProps.screenWidth*0.5 && dx > 0 ) ||
                (xTr < -ScrProps.screenWidth*0.5 && dx < 0 ) ) {
            dx = 0;
        };
        if ( (yTr > ScrProps.screenHeight - ScrProps.screenHeight*0.5 && dy > 0) ||
                (yTr < -ScrProps.screenHeight*0.5 && dy < 0) ) {
            dy = 0;
        }

        mMatrix.postTranslate(dx, dy);

        mMatrix.invert(mInvertMatrix);

        invalidate();
    }

    /**
     * @param absoluteKoeff новый коэф (не относительно старого)
     */
    public void simpleScale(float absoluteKoeff, float[] point, Matrix savedMatrix) {
        // With no saved matrix nothing changes, not even mScaleKoeff.
        if (savedMatrix == null) {
            return;
        }

        mScaleKoeff = absoluteKoeff;

        float[] origMtrx = new float[9];
        mMatrix.getValues(origMtrx);
        float origXOff = origMtrx[2];
        float origYOff = origMtrx[5];

        // Unlike setScale(), the new scale includes mDefaultMultiplier, and the translation is
        // cleared until the anchor correction below.
        mMatrix.setScale(mScaleKoeff * mDefaultMultiplier, mScaleKoeff * mDefaultMultiplier);

        float[] pointBef = new float[]{point[0], point[1]};
        savedMatrix.mapPoints(pointBef);

        float[] pointAfter = new float[]{point[0], point[1]};
        mMatrix.mapPoints(pointAfter);

        // Keeps point, given in canvas coordinates, where savedMatrix showed it. With savedMatrix
        // as identity, point (100, 100) and new scale 2, pointAfter is (200, 200), so dx = dy =
        // −100 and the point stays at (100, 100) on screen.
        float dx = pointBef[0] - pointAfter[0];
        float dy = pointBef[1] - pointAfter[1];

        mMatrix.postTranslate(dx, dy);
        mMatrix.invert(mInvertMatrix);
    }

    /**
     * Преобразовать координаты в соответствии с текущим видом, применить к рисованию
     */
    protected void transform(float[] point) {
        mMatrix.mapPoints(point);
    }

    /**
     *
     * @return true если смогли изменить масштаб
     */
    public boolean unzoom() {
        // The limit is checked before applying, so a refused step leaves mScaleKoeff and the
        // matrix untouched.
        if ((mScaleKoeff * UNZOOM_KOEFF) < MIN_ZOOM) {
            return false;
        }

        mScaleKoeff *= UNZOOM_KOEFF;

        // postScale() scales about the view origin, so content and current translation both shrink
        // toward the top-left corner.
        mMatrix.postScale(UNZOOM_KOEFF, UNZOOM_KOEFF);
        mMatrix.invert(mInvertMatrix);

        invalidate();

        return true;
    }

    /**
     * @return true если смогли изменить масштаб
     */
    public boolean zoom() {
        // Example: at 1.949 the next step would give 2.144 > MAX_ZOOM, so it returns false.
        if ((mScaleKoeff * ZOOM_KOEFF) > MAX_ZOOM) {
            return false;
        }

        mScaleKoeff *= ZOOM_KOEFF;

        mMatrix.postScale(ZOOM_KOEFF, ZOOM_KOEFF);
        mMatrix.invert(mInvertMatrix);

        invalidate();

        return true;
    }
}
