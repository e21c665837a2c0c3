/*
 * Static 2D geometry helpers: the direction of a segment as an atan2 angle in radians, the angle
 * between two vectors, and Euclidean distance.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.PointF;

public class MathUtils {
  public static double getAngle(float x1, float y1, float x2, float y2) {
    return Math.atan2( (y2-y1), (x2-x1) );
  }
  
  public static double getAngle(float[] v1, float[] v2) {
    return getAngle(v1[0], v1[1], v2[0], v2[1]);
  }
  
  /**
   * Takes acos of the dot product over the product of the lengths, giving 0 to π; (1,0) and (0,1)
   * yield π/2, and a zero vector yields NaN.
   */
  public static double getAngleBetweenVector(float[] v1, float[] v2) {
    float scal = v1[0]*v2[0] + v1[1] * v2[1];
    double l1 = Math.hypot(v1[0], v1[1]);
    double l2 = Math.hypot(v2[0], v2[1]);
    
    double res = scal / (l1*l2);
    return Math.acos(res);
  }
  
  public static float getLength(float x1, float y1, float x2, float y2) {
    return (float) Math.hypot(x2-x1, y2-y1);
  }
  
  public static float getLength(PointF p1, PointF p2) {
    return getLength(p1.x, p1.y, p2.x, p2.y);
  }
}
