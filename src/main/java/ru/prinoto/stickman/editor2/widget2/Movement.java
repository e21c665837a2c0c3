/*
 * Holds a 2D transform of uniform scale, rotation in degrees and translation, writes it into an
 * Android Matrix, and serializes it as four space-separated floats in the order scale, rotate, tx,
 * ty that deserialize reads back.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.graphics.Matrix;

import java.util.Scanner;

public class Movement implements Cloneable {

    /**
     * in degrees
     */
    public float rotate;
    public float[] translate = new float[2];
    public float scale;

    float[] center = new float[2];

    public Movement() {
        reset();
    }

    /**
     * Post-concatenation applies scale, then rotation about the origin, then translation: point
     * (1, 0) with scale 2, rotate 90 and translate (10, 0) maps to (10, 2).
     */
    public void applyToMatrix(Matrix matrix) {
        matrix.reset();
        matrix.setScale(scale, scale);
        matrix.postRotate(rotate);
        matrix.postTranslate(translate[0], translate[1]);
    }

    // apply rotation and translation to matrix,
    // scale is used with base
    public void applyToMatrix(Matrix matrix, float base) {
        matrix.reset();
        matrix.setScale(base, base);
        // The effective scale is base times scale, e.g. base 2 and scale 1.5 give 3.
        matrix.postScale(scale, scale);
        matrix.postRotate(rotate);
        matrix.postTranslate(translate[0], translate[1]);
    }

    @Override
    public Movement clone() throws CloneNotSupportedException {
        super.clone();
        // A new instance filled by set gets its own translate array rather than sharing this
        // one's.
        Movement m = new Movement();
        m.set(this);
        return m;
    }

    public void deserialize(String str) {
        float scale;
        float rotate;
        float tx, ty;
        // Fields are assigned only after all four values parse, so missing tokens or bad numbers
        // leave the object unchanged.
        try {
            Scanner sc =  new Scanner(str);
            scale = Float.parseFloat(sc.next());
            rotate = Float.parseFloat(sc.next());
            tx = Float.parseFloat(sc.next());
            ty = Float.parseFloat(sc.next());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        this.scale = scale;
        this.rotate = rotate;
        this.translate[0] = tx;
        this.translate[1] = ty;
    }

    public void reset() {
        rotate = 0f;
        translate[0] = 0f;
        translate[1] = 0f;
        scale = 1f;
    }

    public String serialize() {
        return scale + " " + rotate + " " + translate[0] + " " + translate[1];
    }

    public void set(Movement m) {
        reset();
        rotate = m.rotate;
        translate[0] = m.translate[0];
        translate[1] = m.translate[1];
        scale = m.scale;
    }

    @Override
    public String toString() {
        return "r: " + rotate + " t: " + translate[0] + " " + translate[1] + " s:" + scale;
    }
}
