/*
 * Keeps a matrix that maps scene coordinates to screen pixels, together with its inverse, and
 * offers zoom, pan and reset operations on it. The total scale is the device multiplier read at
 * construction times the zoom factor mScaleKoeff. Each method that changes mMatrix recomputes
 * mInvertMatrix straight after, so inverseTransform can turn screen touches back into scene
 * points. Subclasses supply the scene size, which shift uses to limit panning.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.UPoint;

public abstract class NavigableView extends View {

    /**
     * Both default viewport sizes are the screen size, read once when the class loads.
     */
    private static final int DEF_VIEWPORT_W = ScrProps.screenWidth;
    private static final int DEF_VIEWPORT_H = ScrProps.screenHeight;

    public static float MAX_ZOOM = 2.1f;
    public static float MIN_ZOOM = 0.6f;

    protected static float ZOOM_KOEFF = 1.1f;
    protected static float UNZOOM_KOEFF = 0.9f;

    public float              mScaleKoeff = 1;
    public Matrix mMatrix = new Matrix();
    protected Matrix mInvertMatrix = new Matrix();

    public float[]            mViewport = new float[2];

    // translation applied to the content when the viewport is reset
    public int mConstantXOffset = 0;
    public int mConstantYOffset = 0;

    public float mDefaultMultiplier = 1;


    protected float getMultiplier() {
        return ScrProps.getMultiplier();
    }

    protected abstract SceneSize getSceneSize();

    public NavigableView(Context context) {
        super(context);
        mDefaultMultiplier = getMultiplier();
    }

    public NavigableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDefaultMultiplier = getMultiplier();
    }

    /**
     * Starts with a pure scale by the device multiplier and no offset. The viewport is reset to
     * the full screen.
     */
    protected void init() {
        mViewport = new float[]{DEF_VIEWPORT_W, DEF_VIEWPORT_H};
        mMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);
        mMatrix.invert(mInvertMatrix);
    }

    public void inverseTransform(float[] point) {
        mInvertMatrix.mapPoints(point);
    }

    /**
     * One matrix reused by every resetMatrix call; callers that keep the returned reference will
     * see it overwritten by the next call.
     */
    Matrix mOpsMatrix = new Matrix();
    public Matrix resetMatrix() {
        mOpsMatrix.reset();
        mOpsMatrix.setScale(sceneScale(), sceneScale());
        // The translate comes after the scale, so offsets are in screen pixels. With sceneScale 2
        // and offset (10, 0), scene point (5, 5) maps to (20, 10).
        mOpsMatrix.postTranslate(mConstantXOffset, mConstantYOffset);
        return mOpsMatrix;
    }

    public void resetViewport() {
        mScaleKoeff = 1;
        mMatrix.set(resetMatrix());
        mMatrix.invert(mInvertMatrix);
        postInvalidate();
    }

    public void resetViewport(int xOffset, int yOffset) {
        mConstantXOffset = xOffset;
        mConstantYOffset = yOffset;
        resetViewport();
    }

    public float sceneScale() {
        return mDefaultMultiplier * mScaleKoeff;
    }

    /**
     * Uses k alone, without the device multiplier, and centres the scaled viewport on screen. With
     * screen and viewport width 1080 and k = 0.9, deltaX = (1080 - 972) / 2 = 54.
     */
    public void setScale(float k) {
        mScaleKoeff = k;
        mMatrix.setScale(mScaleKoeff, mScaleKoeff);

        float deltaX = (ScrProps.screenWidth - mViewport[0]*mScaleKoeff)/2;
        float deltaY = (ScrProps.screenHeight - mViewport[1]*mScaleKoeff)/2;
        mMatrix.postTranslate(deltaX, deltaY);

        mMatrix.invert(mInvertMatrix);

        invalidate();
    }

    public void shift(float x, float y) {
        float[] ii = new float[9];
        // Values 2 and 5 of the 3x3 matrix are its X and Y translation, truncated to whole pixels
        // here.
        mMatrix.getValues(ii);
        int ix = (int) ii[2];
        int iy = (int) ii[5];

        SceneSize size = getSceneSize();
        // A move to the right is dropped once the left edge is past screenWidth minus half the
        // scene width. A move to the left is dropped once the edge is past minus half the scene
        // width. Movement back toward the screen is still allowed.
        if (ix > ScrProps.screenWidth - size.w * 0.5 && x > 0 || ix < -size.w * 0.5 && x < 0)
            x = 0;
        if (iy > ScrProps.screenHeight - size.h * 0.5 && y > 0 || iy < -size.h * 0.5 && y < 0)
            y = 0;

        mMatrix.postTranslate(x, y);
        mMatrix.invert(mInvertMatrix);
        invalidate();
    }


    /**
     * Zooms around a fixed point. The point is mapped through the caller's old matrix m and
     * through the new scale-only matrix, and the new matrix is shifted by the difference. If m
     * puts (100, 100) at (150, 150) and the new scale puts it at (200, 200), the post-translate is
     * (-50, -50). Returns with no change when m is null.
     */
    public void simpleScale(float scale, float[] point, Matrix m) {
        if (m == null) {
            return;
        }
        mScaleKoeff = scale;
        mMatrix.setScale(mScaleKoeff * mDefaultMultiplier, mScaleKoeff * mDefaultMultiplier);

        float[] p = new float[]{point[0], point[1]};
        m.mapPoints(p);
        float[] pp = new float[]{point[0], point[1]};
        mMatrix.mapPoints(pp);

        // transform TO screen
        float delx = p[0] - pp[0];
        float dely = p[1] - pp[1];

        mMatrix.postTranslate(delx, dely);

        mMatrix.invert(mInvertMatrix);
        invalidate();
    }

    public void transform(UPoint p) {
        // Maps the point from scene to screen coordinates in place.
        float[] temp = new float[] {p.x, p.y};
        mMatrix.mapPoints(temp);
        p.x = temp[0];
        p.y = temp[1];
    }

    protected void transform(float[] point) {
        mMatrix.mapPoints(point);
    }

}
