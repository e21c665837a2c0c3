package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * A drawing command of a bone picture; coordinates are relative to the picture origin.
 */
public interface ICommand {

    /** draws the command, shifted by offset {dx, dy} (may be null) */
    void draw(Canvas c, int[] offset);

    void offset(int dx, int dy);

    void transform(Matrix m);

    RectF getBB(boolean withStroke);

    ICommand copy();
}
