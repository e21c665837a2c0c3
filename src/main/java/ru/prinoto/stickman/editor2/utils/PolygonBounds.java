/*
 * Tests whether a point lies inside a polygon given as parallel x and y arrays, using even-odd ray
 * casting.
 */
package ru.prinoto.stickman.editor2.utils;

import android.util.Log;

public class PolygonBounds {
    private float polyX[];
    private float polyY[];
    private int polySides; //how many corners the polygon has

    public PolygonBounds(Float[] x, Float[] y, int sides) {
        setValues(x, y, sides);
    }

    /**
     * Null input gives null, and null entries become valueForNull.
     */
    public static float[] toPrimitive(Float[] array, float valueForNull){
        if (array == null)
            return null;
        else if (array.length == 0)
            return new float[0];

        final float[] result = new float[array.length];
        for (int i = 0; i < array.length; i++) {
            Float value = array[i];
            result[i] = (value == null) ? valueForNull : value.floatValue();
        }
        return result;
    }

    public boolean contains(float x, float y) {
        boolean odd = false;
        int count = 0;

        // ray casting: count edge crossings to the left of the point
        int j = polySides-1;
        // j trails i, so each pass tests edge (j, i), starting with the closing edge from the last
        // corner to the first. For the square (0,0),(10,0),(10,10),(0,10) and point (5,5), only
        // the left edge crosses to the left, so odd ends true and the point is inside.
        for (int i = 0; i < polySides; i++) {
            // One end must be strictly below y and the other at or above it. A vertex on the ray
            // is then counted once and horizontal edges are skipped, which also keeps the divisor
            // below nonzero.
            if ((polyY[i] < y && polyY[j] >= y 
                    || polyY[j] < y && polyY[i] >= y )) {
                if ( polyX[i]+( y-polyY[i] )/ (polyY[j]-polyY[i])*(polyX[j]-polyX[i]) < x ) {
                    if (!odd) 
                    	odd = true;
                    else
                    	odd = false;

                    count++;
                    Log.e("!!!!!!!!", "" + count);
                }
            }
            j=i;
        }
        return odd;
    }

    public void setValues(Float[] x, Float[] y, int sides) {
        polyX = toPrimitive(x, 0);
        polyY = toPrimitive(y, 0);
        // sides must not exceed the length of either array.
        polySides = sides;
    }


}
