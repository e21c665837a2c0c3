/*
 * Abstract base for editor drawing commands. Each instance takes a fresh id from a static counter
 * shared by all commands. It may also hold a bitmap and a file holding a stored bitmap, which
 * freeResources releases. Subclasses supply drawing, opacity, the bounding box and copying, while
 * getType, center, containsExact and isTrivial return null or false until they are overridden.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import java.io.File;

import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

public abstract class BaseCommand implements Command {
	
	protected static int COMMAND_COUNTER = 0;
	
	public int id = ++COMMAND_COUNTER;
	public String mName;
	public boolean mVisible = true;
	public boolean mInitialDrawingMode = true;
	
	protected Bitmap mBitmap;
	protected File mFileToStoredBitmap;
	
	/**
	 * Copies made with copy keep the source id, so calling this gives such a copy an id of its
	 * own.
	 */
	public void genNewId() {
		id = ++COMMAND_COUNTER;
	}
	
	public abstract boolean hasOpacity();
	
	public ToolsManager.TOOL getType() {
		return null;
	}
	
	public boolean isTrivial() {
		return false;
	}
	
	public PointF center() {
		return null;
	}
	
	public boolean containsExact(PointF p) {
		return false;
	}

	@Override
	public abstract void run(Canvas canvas, Bitmap transparentBitmap);
	
	public abstract BoundingBox getBB();
	
	@Override
	public void freeResources() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		
		// The file is deleted, but the reference stays set, so a second call only repeats the
		// exists check.
		if (mFileToStoredBitmap != null && mFileToStoredBitmap.exists()) {
			mFileToStoredBitmap.delete();
		}
	}
	
	public abstract BaseCommand copy();

}
