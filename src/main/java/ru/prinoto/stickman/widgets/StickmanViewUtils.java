/*
 * Static helpers that render a Scene's current frame through an off-screen StickmanView in preview
 * mode. The rendered frame is then scaled into an icon, cropped into a square thumbnail, or saved
 * as a PNG and offered for sharing.
 */
package ru.prinoto.stickman.widgets;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Random;

import roboguice.util.Ln;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

public class StickmanViewUtils {
	
	/**
	 * Scales the frame so its width fills width and centres it vertically, cutting equal parts off
	 * the top and bottom. For example, a 300x400 frame into 150x150 gives scale 0.5, a 200 px tall
	 * image and toCut 25, so it moves up 25 px. A frame that ends up shorter than height gives a
	 * negative toCut and moves down instead.
	 */
	public static Bitmap makeBigIcon(Context ctx, Scene s, int width, int height) {
		StickmanView generator = new StickmanView(ctx);
		generator.setPreviewMode(true);
		generator.setScene(s);
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		Bitmap curFrame = generator.makeBitmapFromCurrentFrame(1f);
		float scale = (float)width/curFrame.getWidth();

		int toCut = (int) ((curFrame.getHeight() * scale - height) / 2f);

		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postTranslate(0, -toCut);

		Canvas resCanvas = new Canvas(b);
		resCanvas.drawBitmap(curFrame, m, null);
		
		return b;
	}

	/**
	 * Create a square thumb around a randomly picked unit point of the current frame. Default point will be used if there're no suitable units
	 *
	 * @param size - in pixels (not dip)
	 */
	public static Bitmap makeThumb(Context context, Scene scene, int size) {

		StickmanView generator = new StickmanView(context);
		generator.setPreviewMode(true);
		generator.setScene(scene);

		Frame frame = generator.getScene().currentFrame();

		//full frame
		Bitmap full = generator.makeBitmapFromCurrentFrame(1f);

		//try to pick the most appropriate point
		UPoint point = null;
		// The loop pre-decrements, so at most three random unit points are tried.
		int counter = 4;

		if (frame.getUnits().size() > 0) {
			Random rand = new Random();

			while (--counter != 0) {
				int randomUInd = rand.nextInt(frame.getUnits().size());
				Unit rndUnit = frame.getUnits().get(randomUInd);
				int randomPInd = rand.nextInt(rndUnit.getPoints().size());

				point = rndUnit.getPoints().get(randomPInd);

				// A point qualifies only if it lies more than size pixels inside every edge of the
				// full frame.
				if (point.x > size && point.y > size && point.x < full.getWidth() - size && point.y < full.getHeight() - size) {
					break;
				}

				point = null;

			}
		}

		if (point == null) {
			// Fallback centre; for example, with size 64 the crop starts at (118,118).
			point = new UPoint(150f, 150f);
		}

		// The crop is centred on the point: its top-left corner sits size/2 up and left of it.
		return Bitmap.createBitmap(full, (int)(point.x - size / 2), (int)(point.y - size / 2), size, size, null, true);

	}

	public static void screenshot(Context ctx, Scene scene) {
		StickmanView generator = new StickmanView(ctx);
		generator.setPreviewMode(true);
		generator.setScene(scene);

		Random rand = new Random();

		String path;
		File f;
		// Draws random names until one does not exist yet in StickmanApp.INTERNAL_UTIL.
		do {
			int code = rand.nextInt();
			path = StickmanApp.INTERNAL_UTIL + "/scr" + code + ".png";
			f = new File(path);
		} while (f.exists());


		FileOutputStream state;
		try {
			state = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// If the file cannot be opened, nothing is rendered, registered or shared.
			return;
		}

		Bitmap b = generator.makeBitmapFromCurrentFrame(1f);
		// PNG is lossless, so the quality argument has no effect.
		b.compress(Bitmap.CompressFormat.PNG, 100, state);

		ContentValues values = new ContentValues(6);
		values.put(MediaStore.Images.Media.TITLE, "Test");
		values.put(MediaStore.Images.Media.DATE_ADDED,
				System.currentTimeMillis() / 1000);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "Animating Touch");
		values.put(MediaStore.Images.Media.DATA, path);

		// Registers the file in the media store by its path, asks the media scanner to scan the
		// returned uri, and shares that uri through a chooser. A toast is shown when no activity
		// can take it.
		Uri uri = ctx.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		ctx.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

		Ln.i("Sharing uri: " + uri);
		Intent shareIt = new Intent();
		shareIt.setAction(Intent.ACTION_SEND);
		shareIt.setType("image/png");
		shareIt.putExtra(Intent.EXTRA_STREAM,
				uri);

		try {
			ctx.startActivity(Intent.createChooser(shareIt,
					"Upload the image via:"));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(ctx, "cannot share", Toast.LENGTH_SHORT)
					.show();
		}
	}
}
