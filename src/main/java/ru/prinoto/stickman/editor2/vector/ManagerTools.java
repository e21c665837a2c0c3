/*
 * Produces a saved background from the editor's current state. The canvas is rendered without tool
 * overlays into a result bitmap, and a thumbnail is built from that render. Optionally the command
 * stack is copied with a full-canvas fill rectangle added beneath it. doCreateBg writes this
 * result to a file and returns an Intent that carries the file path and name.
 */
package ru.prinoto.stickman.editor2.vector;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.fingerpaint.SaveTools;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

public class ManagerTools {

	private static final String TAG = "ManagerTools";

	public static Intent doCreateBg(CommandsManager cm) throws IOException {

		State s = cm.getState();
		if (s.mBackground == null) {
			// A background object is required, because getBgResult reads and writes its fields.
			throw new IllegalStateException();
		}

		String bgName = null;
		File bgFile = null;
		// An existing path is overwritten in place; otherwise a new zip file named after the
		// current millisecond time is created in the state directory, with its parent folders made
		// first.
		if (!TextUtils.isEmpty(s.mBgPath)) {
			bgName = s.mBgName;
			bgFile = new File(s.mBgPath);
			Log.d(TAG, "Saving bg " + bgName + " to " + s.mBgPath);
		} else {
			bgName = System.currentTimeMillis() + "";
			bgFile = new File(s.mDir, bgName + ".zip");
			bgFile.getParentFile().mkdirs();
		}

		Bg2 bres = getBgResult(cm, true, true);

		// Reached with an empty name when a path exists but mBgName is empty; a generated "bg"
		// plus millisecond name then fills in.
		if (TextUtils.isEmpty(bgName)) {
			bgName = "bg" + System.currentTimeMillis();
		}

		SaveTools.saveStickmanBg2(bres, bgFile);

		Intent ret = new Intent();	
		ret.putExtra(State.EXTRA_BM_PATH, bgFile.getAbsolutePath());
		ret.putExtra(State.EXTRA_NAME, bgName);

		Log.d(TAG, "Created bg " + bgName + " to " + bgFile.getAbsolutePath());

		return ret;

	}

	public static Bg2 getBgResult(CommandsManager cm, boolean drawResult, boolean copyCommands) {
		Bg2 bres = cm.getState().mBackground;
		
		if (drawResult) {
			// The screenshot is stored on the live background, not only on the returned copy.
			bres.mResultBitmap = screenshot();
		}
		
		// create scaled bitmap
		int[] size = cm.getCanvasSize();

		// scale
		float scaleFactor = ((float)SaveTools.Bg.THUMB_SIZE[0]) / Math.min(size[0], size[1]);
		Matrix scale = new Matrix();
		scale.setScale(scaleFactor, scaleFactor);

		// set it to bg			
		bres.mThumb = Bitmap.createBitmap(SaveTools.Bg.THUMB_SIZE[0], SaveTools.Bg.THUMB_SIZE[1], Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bres.mThumb);
		// Adds bitmap filtering to every draw, for a smoother downscale.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
		// Areas the scaled render leaves uncovered show the fill colour.
		bres.mThumb.eraseColor(bres.mFillColor);
		// Without a stored result, a fresh screenshot is used for the thumbnail only and is not
		// kept.
		Bitmap rbm = bres.mResultBitmap == null ? screenshot() : bres.mResultBitmap;
		canvas.drawBitmap(rbm, scale, null);
		
		if (copyCommands) {
			// the result takes a copy of the stack, so the editor's own background and stack stay as they are
			Bg2 live = bres;
			bres = new Bg2();
			bres.mFillColor = live.mFillColor;
			bres.mResultBitmap = live.mResultBitmap;
			bres.mThumb = live.mThumb;
			bres.mInitialBitmap = live.mInitialBitmap;
			bres.mCommands = cm.stack().copy();

			// full-canvas rectangle filled with the background colour, placed under all commands
			BezierCurve bgCurve = new BezierCurve();
			bgCurve.addPoint(new BezierPoint(0, 0));
			bgCurve.addPoint(new BezierPoint(size[0], 0));
			bgCurve.addPoint(new BezierPoint(size[0], size[1]));
			bgCurve.addPoint(new BezierPoint(0, size[1]));
			bgCurve.setClosed(true);
			bgCurve.mFillColor = cm.getState().mBackground.mFillColor;
			bgCurve.mStrokeColor = Color.TRANSPARENT;
			bgCurve.mStrokeWidth = 0;
			BezierCommand bgCommand = new BezierCommand(bgCurve);
			bgCommand.mName = "background";
			// Index 0 makes the rectangle run first, under every copied command.
			bres.mCommands.add(0, bgCommand);
		}
		
		return bres;
	}

	public static Bitmap screenshot() {
		CommandsManager cm = CommandsManager.sInstance;
		// The screenshot has the same size as the drawer's primary bitmap. drawCommandsOnly also
		// redraws into that primary bitmap, so tool shapes and controls are left out.
		Bitmap bm = Bitmap.createBitmap(cm.mCommandDrawer.mPrimaryBitmap.getWidth(), cm.mCommandDrawer.mPrimaryBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(bm);
		cm.mCommandDrawer.drawCommandsOnly(cm, canvas);
		return bm;
	}
}
