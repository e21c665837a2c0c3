package com.lansatro.commons.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Bitmap helpers: decoding at a reasonable size, SVG rasterizing, saving, comparing.
 */
public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /** Temp dir shared between the editor and the app (set by the editor activities). */
    public static File sUtilDir;

    public static Bitmap sOnePixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /** Writes a PNG into dir and returns its absolute path, or null on failure. */
    public static String saveTo(Bitmap bm, File dir, String name) {
        dir.mkdirs();
        File f = new File(dir, name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            return f.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "cannot save " + f, e);
            return null;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public static void debugSave(Bitmap bm, String tag) {
        File dir = sUtilDir != null ? sUtilDir : StaticContextHolder.mCtx.getCacheDir();
        String path = saveTo(bm, dir, "debug_" + tag + "_" + System.currentTimeMillis() + ".png");
        Log.d(TAG, "debug bitmap " + tag + " -> " + path);
    }

    public static Bitmap rasterizeSvgFromAssets(String assetPath, int w, int h, int bgColor) {
        return SVGUtils.rasterSVG(w, h, assetPath, bgColor, 1f);
    }

    public static Bitmap rasterizeSvgFromString(String svg, int w, int h, int bgColor) {
        try {
            return SVGUtils.render(SVG.getFromString(svg), w, h, bgColor, 1f);
        } catch (Exception e) {
            Log.e(TAG, "cannot raster svg string", e);
            return null;
        }
    }

    /** Decodes a content uri subsampled to about w x h (not smaller); null on failure. */
    public static Bitmap getReasonableBitmap(Uri uri, int w, int h, Bitmap.Config config) {
        return decode(StaticContextHolder.mCtx, uri, null, w, h, config);
    }

    public static Bitmap getReasonableBitmapFromAssets(String assetPath, int w, int h, Bitmap.Config config) {
        return decode(StaticContextHolder.mCtx, null, assetPath, w, h, config);
    }

    /**
     * Decodes a gallery image at about w x h; on OutOfMemoryError tries again at half the size.
     * With exact the result is scaled to w x h.
     */
    public static Bitmap getSafeOptimizedBitmap(Context ctx, Uri uri, int w, int h, boolean exact) {
        Bitmap bm = null;
        int tw = w, th = h;
        while (bm == null && tw > 0 && th > 0) {
            try {
                bm = decode(ctx, uri, null, tw, th, Bitmap.Config.ARGB_8888);
                if (bm == null) {
                    return null;
                }
                if (exact && (bm.getWidth() != w || bm.getHeight() != h)) {
                    bm = Bitmap.createScaledBitmap(bm, w, h, true);
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "OOM decoding " + uri + " at " + tw + "x" + th);
                bm = null;
                tw /= 2;
                th /= 2;
            }
        }
        return bm;
    }

    private static Bitmap decode(Context ctx, Uri uri, String assetPath, int w, int h, Bitmap.Config config) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            InputStream in = open(ctx, uri, assetPath);
            try {
                BitmapFactory.decodeStream(in, null, opts);
            } finally {
                IOUtils.closeQuietly(in);
            }
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
                sample *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = config;
            in = open(ctx, uri, assetPath);
            try {
                return BitmapFactory.decodeStream(in, null, opts);
            } finally {
                IOUtils.closeQuietly(in);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot decode " + (uri != null ? uri : assetPath), e);
            return null;
        }
    }

    private static InputStream open(Context ctx, Uri uri, String assetPath) throws IOException {
        InputStream in = uri != null ? ctx.getContentResolver().openInputStream(uri) : ctx.getAssets().open(assetPath);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }

    public static boolean same(Bitmap a, Bitmap b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
            return false;
        }
        return Arrays.equals(pixels(a), pixels(b));
    }

    public static int checksum(Bitmap bm) {
        if (bm == null) {
            return 0;
        }
        return 31 * (31 * bm.getWidth() + bm.getHeight()) + Arrays.hashCode(pixels(bm));
    }

    private static int[] pixels(Bitmap bm) {
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        return px;
    }
}
