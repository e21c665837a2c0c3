/*
 * An LRU cache of background bitmaps shared across the process, keyed by background string and
 * bounded by the bitmaps' total byte count. On a miss, create handles "%" by rasterizing an SVG
 * into a square the size of the shorter screen side. Any other key must be a user-made background,
 * read from its zip archive in the writable directory, or from the read-only one when the writable
 * copy is missing. When that read fails, a shared red stub is returned, and the cache keeps it
 * under that key.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.LruCache;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.SVGUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

public class BackgroundBitmapsHeap extends LruCache<String, Bitmap> {

    private static final String TAG = "BackgroundBitmapsHeap";

    /**
     * Counted in bytes, because sizeOf reports each bitmap's getByteCount.
     */
    private static int CACHE_SIZE = 12 * 1024 * 1024; // 12 Mb

    private static BackgroundBitmapsHeap sInstance = new BackgroundBitmapsHeap(CACHE_SIZE);

    public static synchronized BackgroundBitmapsHeap getInstance()
    {
        return sInstance;
    }

    private static Bitmap sStub;

    static {
        // A 100×100 ARGB_8888 stub takes 40,000 bytes of the cache budget each time it is stored.
        sStub = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        sStub.eraseColor(Color.RED);
    }

    public BackgroundBitmapsHeap(int maxSize) {
        super(maxSize);
    }

    @Override
    protected Bitmap create(String key) {
        Log.d(TAG, "creating " + key);
        BackgroundData.BG_TYPE type = BackgroundData.getBgType(key);

        Bitmap bm;

        // "%" marks the vector placeholder background
        if (key.equals("%")) {
            // For example, a 1080×1920 screen gives a 1080×1080 raster.
            int side = Math.min(ScrProps.screenWidth, ScrProps.screenHeight);
            bm = SVGUtils.rasterSVG(side, side, "vector_icon_bw.svg", 0, 1f);
            return bm;
        }

        // Any key that is neither "%" nor user-made fails here with IllegalArgumentException
        // instead of being loaded.
        Preconditions.checkArgument(type == BackgroundData.BG_TYPE.BG_USER_MADE);
        try {
            File archive = new File(BackgroundData.makePathToUsermade(Scene.extractOwnName(key)));
            if (!archive.exists()) {
                archive = new File(BackgroundData.makePathToUsermadeRO(Scene.extractOwnName(key)));
            }

            bm = null;
            // raster
            if (ZipUtils.hasFile(archive.getAbsolutePath(), "bg.png")) {
                bm = ZipUtils.getBitmap(archive, "bg.png");
            } else if (ZipUtils.hasFile(archive.getAbsolutePath(), "bg.jpg")) {
                bm = ZipUtils.getBitmap(archive, "bg.jpg");
            }
        } catch (IOException e) {
            e.printStackTrace();
            bm = null;
        }

        // Replacing null with the stub keeps get from returning null for user-made keys.
        return bm == null ? sStub : bm;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    @Override
    protected void entryRemoved(boolean evicted, String key,
                                Bitmap oldValue, Bitmap newValue) {
        // Removal only logs; the removed bitmap is left as it is.
        Log.d(TAG, "evicted" + key);
    }
}
