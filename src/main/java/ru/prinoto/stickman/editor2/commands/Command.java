package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A drawing step of the vector editor
 */
public interface Command {

    void run(Canvas canvas, Bitmap transparentBitmap);

    void freeResources();
}
