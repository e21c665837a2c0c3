/*
 * A background is stored as one string. A string without a colon is a solid colour such as
 * "#ffffff". A string with a colon names a bitmap that is classed as pack, user-made or embedded.
 * Static helpers classify these strings, build the paths to asset folders, user-made archives and
 * external pack zips, and load thumbnails by type. Bitmap backgrounds are fetched through
 * BackgroundBitmapsHeap using the whole string as the key. BgDrawer draws either that bitmap or a
 * colour fill the size of the scene.
 */
package ru.prinoto.stickman.units;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.background.BackgroundUtils;
import ru.prinoto.stickman.background.PictureMove;

public class BackgroundData {
	
	public static final String USERMADE_PREFIX = "usermade:";

	/**
	 * Side length of the generated thumbnails for solid colours: 80 on tablets and 60 otherwise,
	 * before screen scaling.
	 */
	public static final int THUMB_SIZE = ScrProps.scale(EnvUtils.isTablet() ? 80 : 60);

	public enum BG_TYPE {BG_EMBEDDED, BG_SOLID, BG_PACK, BG_USER_MADE};


	
	public static String WHITE_SOLID = "#ffffff";
	
	private String mStringBg = WHITE_SOLID;

	
	public BackgroundData(String repr) {
		mStringBg = repr;
	}

	@Deprecated
	public boolean isSolid() {
		return getBgType(mStringBg) == BG_TYPE.BG_SOLID;
	}
	
	public static boolean isSolid(String bgName) {
		return getBgType(bgName) == BG_TYPE.BG_SOLID;
	}

	public boolean isBm() {
		return !isSolid();
	}
	
	
	public void setSolid(int color) {
		// Formats as eight hex digits including alpha. For example, 0xFF336699 becomes
		// "#ff336699", which getSolid parses back.
		mStringBg = String.format("#%08x", color);
	}
	
	public int getSolid() {
		// Color.parseColor throws IllegalArgumentException when the string is not a colour, as it
		// is for bitmap backgrounds.
		return Color.parseColor(mStringBg);
	}

    public BG_TYPE getType() {
        return getBgType(mStringBg);
    }
	
	
	@Override
	public boolean equals(Object o) {
		if (o == null || ! (o instanceof BackgroundData)) {
			return false;
		}
		// TextUtils.equals treats two nulls as equal, and hashCode gives 0 for null or empty, so
		// the two stay consistent.
		return TextUtils.equals(((BackgroundData)o).mStringBg, mStringBg);
	}
	
	@Override
	public int hashCode() {
		return TextUtils.isEmpty(mStringBg) ? 0 : mStringBg.hashCode();
	}
	
	public String toString() {
		return mStringBg;
	}
	
	public Bitmap getBm(Scene scene) {
		return BackgroundBitmapsHeap.getInstance().get(mStringBg);
	}
	
	
	public static BG_TYPE getBgType(String bgName) {
		// The checks run in order, and the pack pattern is tested before the user-made prefix.
		// "com.pack:forest" is a pack, "usermade:mine" is user-made, "city:night" is embedded, and
		// "#ff0000" is solid.
		if (!bgName.contains(":")) {
			return BG_TYPE.BG_SOLID;
		} else {
            if (bgName.matches(".+\\..+:.+")) {
                return BG_TYPE.BG_PACK;
            } else if (bgName.startsWith(USERMADE_PREFIX)) {
                return BG_TYPE.BG_USER_MADE;
            } else {
                return BG_TYPE.BG_EMBEDDED;
            }
		}
	}

	/**
	 * Loads a thumbnail by type. Embedded backgrounds read thumb.png from the assets, solid
	 * colours become a filled THUMB_SIZE square, and pack and user-made backgrounds read thumb.png
	 * from their zip. options reaches only the embedded and user-made decoders. A null result
	 * becomes BackgroundUtils.sStubBitmap.
	 */
	public static Bitmap getThumb(String bgString, BitmapFactory.Options options) throws IOException {
		InputStream is = null;
		Bitmap bm = null;
		BG_TYPE type = BackgroundData.getBgType(bgString);
		switch (type) {
		case BG_EMBEDDED:
			String bgName = Scene.extractOwnName(bgString);
			String sceneName = Scene.extractSceneName(bgString);
			try {
				Context ctx = StickmanApp.sInstance;
				// An empty scene part falls back to the "common" asset folder.
				if (!TextUtils.isEmpty(sceneName))
					is = ctx.getAssets().open(BackgroundData.makePathToOwn(sceneName, bgName) + "/thumb.png");
				else
					is  = ctx.getAssets().open(BackgroundData.makePathToOwn("common", bgName) + "/thumb.png");
				bm = BitmapFactory.decodeStream(is, null, options);
			} finally {
				// Closes the stream even when open or decode throws.
				IOUtils.closeQuietly(is);
			}
			break;
		case BG_SOLID:
			bm = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
			bm.eraseColor(Color.parseColor(bgString));
			break;
		case BG_PACK:
			bm = ZipUtils.getBitmap(BackgroundData.pathToExternalPackZip(bgString), "thumb.png");
			break;
		case BG_USER_MADE:
            // Throws IllegalStateException, uncaught here, when neither directory has the archive.
            File zip = findArchiveOfUsermade(bgString);
			bm = ZipUtils.getBitmap(zip, "thumb.png", options);
			break;

		}
		return bm == null ? BackgroundUtils.sStubBitmap : bm;

	}

    /**
     * Looks in the writable directory first, then the read-only one, and throws if neither has the
     * archive.
     */
    public static File findArchiveOfUsermade(String bgString) {
        File archive = new File(StickmanApp.CUSTOM_BG_DIR, Scene.extractOwnName(bgString) + ".zip");
        if (!archive.exists()) {
            archive = new File(StickmanApp.CUSTOM_BG_DIR_RO, Scene.extractOwnName(bgString) + ".zip");
            if (!archive.exists()) {
                throw new IllegalStateException("No bg archive for " + bgString);
            }
        }
        return  archive;
    }
	
	public static String makePathToOwn(String sceneName, String bgName) {
		// For example, ("city", "night") gives "bgs/city/night".
		return "bgs/" + sceneName + "/" + bgName;
	}

	/**
	 * 
	 * @param forUsermadeBg
	 * @return only in RW-storage
	 * @throws IOException
	 */
	@Deprecated
	public static boolean isVector(String forUsermadeBg) throws IOException {
		if (getBgType(forUsermadeBg) == BG_TYPE.BG_EMBEDDED) {
			return "common".equals(Scene.extractSceneName(forUsermadeBg));
		} else if (getBgType(forUsermadeBg) == BG_TYPE.BG_USER_MADE) {
			String path = makePathToUsermade(forUsermadeBg);
			return ( ZipUtils.hasFile(path, "bg.svg"));
		} else {
			return false;
		}
	}
	
	/**
	 * Usermade bgs are kept in separate archives
	 * @param bgName
	 * @return
	 */
	public static String makePathToUsermade(String bgName) {
		String realname = Scene.extractOwnName(bgName);
		File ext = new File(StickmanApp.CUSTOM_BG_DIR, realname + ".zip");

		return ext.getAbsolutePath();
	}

    public static String makePathToUsermadeRO(String bgName) {
        String realname = Scene.extractOwnName(bgName);
        File ext = new File(StickmanApp.CUSTOM_BG_DIR_RO, realname + ".zip");

        return ext.getAbsolutePath();
    }
	
	public static String pathToExternalPackZip(String bgName) {
		String realname = Scene.extractOwnName(bgName);

		// Resolves the pack folder from the scene-name part and appends "/<own name>.zip".
		return ExternalPack.getPath(Scene.extractSceneName(bgName), ExternalPack.ASSET.BGS) + "/" +realname + ".zip";

	}
	
	/**
	 * Returns null when the pack zip is absent. Otherwise it unpacks bg.png beside the zip,
	 * renames it to "<own name>.png" and returns that path.
	 */
	public static String prepareExternalPackBg(String packBgName) throws IOException {
		File pack = new File(pathToExternalPackZip(packBgName));
        if (!pack.exists()) {
            return null;
        }
        File base = pack.getParentFile();
        ZipUtils.unpack(pack.toString(), "bg.png", base.toString());

        String bgName = Scene.extractOwnName(packBgName);
        File tmpPng = new File(base, "bg.png");
        File realPng = new File(base, bgName + ".png");

        tmpPng.renameTo(realPng);

        return realPng.getAbsolutePath();
	}
	
	public static class BgDrawer {
		
		/**
		 * Reused by every draw call and reset at the start of each one, so no matrix or paint
		 * state carries over between calls.
		 */
		private static Matrix sOpMatrix = new Matrix();
		private static Paint sOpPaint = new Paint();

		public static void draw(String bg, Canvas canvas, PictureMove cts, Scene scene,
				ColorFilter cf, PictureMove ctsVector) {
			sOpPaint.reset();
			sOpPaint.setColorFilter(cf);
			// Bitmap backgrounds are placed with the matrix from cts and taken from the shared
			// cache. Solid colours fill a rectangle the size of the scene.
			if (BackgroundData.getBgType(bg) != BG_TYPE.BG_SOLID) {
				sOpMatrix.reset();
				cts.setMoveToMatrix(sOpMatrix);
				canvas.drawBitmap(BackgroundBitmapsHeap.getInstance().get(bg), sOpMatrix, sOpPaint);
			} else {
				sOpPaint.setStyle(Paint.Style.FILL);
				sOpPaint.setColor(Color.parseColor(bg));
				canvas.drawRect(0, 0, scene.mSize.w, scene.mSize.h, sOpPaint);
			}
		}
	}
}
