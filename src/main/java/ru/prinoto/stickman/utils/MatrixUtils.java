package ru.prinoto.stickman.utils;

import android.graphics.Matrix;

import ru.prinoto.stickman.units.UPoint;

public class MatrixUtils {

    /** The scale a matrix applies (the length of the mapped unit x vector). */
    public static float getMatrixMultiplier(Matrix mtx) {
        float[] values = new float[9];
        mtx.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
                + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    /** Maps the point through the matrix in place. */
    public static void translatePoint(Matrix mtx, UPoint p) {
        float[] pts = {p.x, p.y};
        mtx.mapPoints(pts);
        p.x = pts[0];
        p.y = pts[1];
    }
}
