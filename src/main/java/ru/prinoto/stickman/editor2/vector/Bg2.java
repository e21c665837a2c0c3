package ru.prinoto.stickman.editor2.vector;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Background being drawn in the vector editor
 */
public class Bg2 {

    public int mFillColor = Color.WHITE;
    public CommandStack mCommands = new CommandStack();
    // rendered picture, its thumb and the picture the drawing starts from
    public Bitmap mResultBitmap;
    public Bitmap mThumb;
    public Bitmap mInitialBitmap;
}
