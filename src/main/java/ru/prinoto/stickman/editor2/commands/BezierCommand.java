/*
 * Command that wraps a BezierCurve. Drawing, hit testing, the triviality check and the center all
 * delegate to that curve. getBB refreshes the curve's bounding box before returning it, so callers
 * always get a box that matches the current points.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

public class BezierCommand extends BaseCommand {
	
	public BezierCurve mCurve;

	/**
	 * Leaves mCurve null, so subclasses such as FreeHandCommand must assign it themselves.
	 */
	BezierCommand() {
		super();
	}
	
	public BezierCommand(BezierCurve curve) {
		super();
		mCurve = curve;
	}
	
	@Override
	public PointF center() {
		BoundingBox bb = mCurve.getBoundingBox();
		return bb.getCenter();
	}
	
	@Override
	public boolean containsExact(PointF p) {
		return mCurve.containsExact(p.x, p.y);
	}
	
	@Override
	public boolean hasOpacity() {
		int fillAlpha = mCurve.getFillOpacity();
		int strokeAlpha = mCurve.getStrokeOpacity();
		// Only partial transparency counts. Alpha 0 (invisible) and 0xFF (opaque) both give false,
		// so a fill alpha of 128 returns true, while fill and stroke alphas of 0 and 255 return
		// false.
		return (fillAlpha < 0xFF && fillAlpha > 0) ||
				(strokeAlpha < 0xFF && strokeAlpha > 0);
	}

	@Override
	public void run(Canvas canvas, Bitmap transparentBitmap) {
		mCurve.draw(canvas);		
	}

	@Override
	public BoundingBox getBB() {
		mCurve.updateBB();
		return mCurve.getBoundingBox();
	}
	
	@Override
	public ToolsManager.TOOL getType() {
		return ToolsManager.TOOL.BEZIER;
	}

	@Override
	public boolean isTrivial() {
		return mCurve.isTrivial();
	}

	@Override
	public BezierCommand copy() {
		// Deep-copies the curve and carries over id, name, visibility and drawing mode, so the
		// copy shares the original's id rather than drawing a new one from the counter.
		BezierCommand copy = new BezierCommand(mCurve.copy());
		copy.mVisible = mVisible;
		copy.id = id;
		copy.mName = mName;
		copy.mInitialDrawingMode = mInitialDrawingMode;
		return copy;
	}
}
