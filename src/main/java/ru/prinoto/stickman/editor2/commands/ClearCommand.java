/*
 * Command that fills the whole transparent layer with one color, transparent by default, instead
 * of drawing on the canvas. It reports no opacity and has no bounding box, since getBB throws.
 * copy returns null, so callers that copy command lists must cope with that.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

public class ClearCommand extends BaseCommand {
	
	protected int mColor = Color.TRANSPARENT;
	
	public ClearCommand() {
		super();
	}
	
	public ClearCommand(int color) {
		super();
		mColor = color;
	}
	
	@Override
	public boolean hasOpacity() {
		return false;
	}

	@Override
	public void run(Canvas canvas, Bitmap transparentBitmap) {
		// With a null layer, run only writes the log line.
		if (transparentBitmap != null) {
			transparentBitmap.eraseColor(mColor);
		}
		Log.e("!!!!!!!!!!", "ERASE COMMANS");
	}

	@Override
	public BoundingBox getBB() {
		throw new IllegalArgumentException();
	}

	@Override
	public BaseCommand copy() {
		return null;
	}

}
