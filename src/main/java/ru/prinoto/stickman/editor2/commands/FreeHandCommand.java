/*
 * BezierCommand variant whose curve is a FreehandLine2. It draws the line directly, reports the
 * same BEZIER tool type and judges triviality by point count.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.FreehandLine2;

public class FreeHandCommand extends BezierCommand {
	
	public FreeHandCommand() {
		super();
	}
	
	public FreeHandCommand(FreehandLine2 curve) {
		super();
		// The no-arg super constructor leaves mCurve null, so it is set here.
		mCurve = curve;
	}
	
	@Override
	public void run(Canvas canvas, Bitmap transparentBitmap) {
		mCurve.draw(canvas);
	}

	@Override
	public ToolsManager.TOOL getType() {
		return ToolsManager.TOOL.BEZIER;
	}

	@Override
	public boolean isTrivial() {
		// Fewer than three points counts as trivial, so a line of two points gives true.
		return this.mCurve.getPoints().size() < 3;
	}
	
	@Override
	public FreeHandCommand clone() throws CloneNotSupportedException {
		// Builds a new command from a cloned line. The new command gets a fresh id and default
		// name, visibility and mode, unlike copy, which carries them over.
		FreehandLine2 b = (FreehandLine2) getLine().clone();
		return new FreeHandCommand(b);
	}
	
	public FreehandLine2 getLine() {
		return (FreehandLine2) mCurve;
	}
}
