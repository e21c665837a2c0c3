/*
 * Static cubic Bezier helpers on PointF: linear interpolation, evaluating a point at parameter t,
 * and a brute-force nearest-point search. distance samples the curve through bezier and measures
 * each sample with MathUtils.getLength. BezierCurve uses these for hit testing and for splitting
 * segments.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.PointF;
import android.util.Pair;

import ru.prinoto.stickman.editor2.skeleton.MathUtils;

public final class BezierMath {

    /**
     * Sampling step for distance, giving about 100 samples per segment, so the returned t comes in
     * steps of 0.01.
     */
    private static final float BEZIER_SEARCH_STEP = 0.01f;

    /**
     * Get point between A(t=0) and B(t=1)
     * @param t parameter
     */
    public static PointF between(PointF main, PointF second, float t) {
        PointF ret = new PointF();
        float _1_minus_t = 1 - t;
        ret.x = main.x * _1_minus_t + second.x * t;
        ret.y = main.y * _1_minus_t + second.y * t;
        return ret;
    }

    /**
     * Bernstein form of the cubic: t = 0 returns b1 and t = 1 returns b2, while c1 and c2 only
     * pull the curve toward them.
     */
    public static PointF bezier(PointF b1, PointF c1, PointF c2, PointF b2, float t) {
        PointF ret = new PointF();
        ret.x = (float) ((Math.pow(1-t, 3) * b1.x) + 3 * t * Math.pow(1-t, 2) * c1.x
                + 3 * Math.pow(t, 2) * (1-t)*c2.x + Math.pow(t, 3) * b2.x);
        ret.y = (float) ((Math.pow(1-t, 3) * b1.y) + 3 * t * Math.pow(1-t, 2) * c1.y
                + 3 * Math.pow(t, 2) * (1-t)*c2.y + Math.pow(t, 3) * b2.y);
        return  ret;
    }

    /**
     * @return first: distance to closest bezier, second: t value of bezier of that point
     */
    static Pair<Float, Float> distance(PointF point, PointF b1, PointF c1, PointF c2, PointF b2) {
        // The strict comparison keeps the smallest t when several samples are equally close.
        float lowestDistance = Float.MAX_VALUE;
        float returnT = 0;

        for (float t = 0; t <= 1; t += BEZIER_SEARCH_STEP) {
            PointF bezierOfT = BezierMath.bezier(b1, c1, c2, b2, t);
            float dist = MathUtils.getLength(point.x, point.y, bezierOfT.x, bezierOfT.y);
            if (dist < lowestDistance) {
                lowestDistance = dist;
                returnT = t;
            }
        }
        return new Pair<>(lowestDistance, returnT);
    }
}
