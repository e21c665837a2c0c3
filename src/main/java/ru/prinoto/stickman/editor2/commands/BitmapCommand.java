/*
 * Abstract command that keeps its own bitmap built with Bitmap.createBitmap from the given one.
 * run clears the transparent layer only when a bitmap is held, and getBB always throws.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

public abstract class BitmapCommand extends BaseCommand {

	public BitmapCommand(Bitmap bitmap) {
		super();
		if (bitmap != null) {
			// A null source leaves mBitmap null, and run then does nothing but return.
			mBitmap = Bitmap.createBitmap(bitmap);
		}
	}

	@Override
	public void run(Canvas canvas, Bitmap transparentBitmap) {
		if (mBitmap != null) {
			if (transparentBitmap != null) {
				transparentBitmap.eraseColor(Color.TRANSPARENT);
			}
			Log.e("!!!!!!!!!!", "BM COMMANS");
		}
		
	}

	@Override
	public BoundingBox getBB() {
		throw new IllegalArgumentException();
	}

}
