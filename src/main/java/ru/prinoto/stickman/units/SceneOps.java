/*
 * Transforms every point of every unit in every frame of a scene with one android Matrix. moveBy
 * translates and scale scales about a pivot, also multiplying each unit's mScale. Both refresh
 * each unit's bounding box after the points change.
 */
package ru.prinoto.stickman.units;

import android.graphics.Matrix;

public class SceneOps {
    
    public static void applyMatrix(Scene scene, Matrix m) {
        for (Frame f : scene.mFrames) {
            for (Unit u : f.getUnits()) {
                for (UPoint p : u.getPoints()) {
                    Unit.applyMatrix(p, m);
                }
            }
        }
    }   

    public static void moveBy(Scene scene, float x, float y) {

        Matrix m = new Matrix();
        m.setTranslate(x, y);
        
        applyMatrix(scene, m);
        
        for (Frame f : scene.mFrames) {
            for (Unit u : f.getUnits()) {
                u.updateBoundingBox();
            }
        }
        
    }

    public static void scale(Scene scene, float factor, float[] pivot) {
        
        Matrix m = new Matrix();
        // The pivot must hold at least two values, x then y.
        m.setScale(factor, factor, pivot[0], pivot[1]);
        
        applyMatrix(scene, m);
        
        for (Frame f : scene.mFrames) {
            for (Unit u : f.getUnits()) {
                u.mScale *= factor;
                u.updateBoundingBox();
            }
        }
                
    }
    
}
