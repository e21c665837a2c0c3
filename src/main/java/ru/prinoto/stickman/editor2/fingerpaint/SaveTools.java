/*
 * Stores background drawings and bone pictures. A background save writes a zip holding a PNG
 * thumbnail, an optional raster image and an optional bg.svg from SVGSerializer, and isBgVector
 * treats a bg.svg entry as the mark of a vector background. Bone pictures are rasterized frame by
 * frame into bitmaps that share one bounding box, then packed and sent as a local broadcast.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.skeleton.BonePicture;
import ru.prinoto.stickman.editor2.skeleton.CustomUnitIO;
import ru.prinoto.stickman.editor2.skeleton.UnitDrawingScene;
import ru.prinoto.stickman.editor2.vector.Bg2;

public class SaveTools {

    /**
     * True only when the file exists and its zip holds a bg.svg entry; a missing file gives false.
     */
    public static boolean isBgVector(String bgPath) throws IOException {
        File f = new File(bgPath);
        if (f.exists()) {
            return ZipUtils.hasFile(bgPath, "bg.svg");
        }
        return false;
    }

    public static class Bg {
        public static final int[] THUMB_SIZE = {196, 196};
        public Bitmap mBitmap;
        public Bitmap mThumb;
        public CommandsQueue mCommands;
        public String mName = "" + System.currentTimeMillis();

    }

    public static class Edge {
        public int mEdgeId;
        public Bitmap mBitmap;
        public int mXPad;
        public int mYPad;
        public int mLength;
        public CommandsQueue mVectorCommands;

        @Override
        public String toString() {
            return "" + "xpad: " + mXPad + " ypad: " + mYPad + " len: " + mLength;
        }
    }

    /**
     * Computes one bounding box across all frames and renders every non-empty frame into it, so
     * all frame bitmaps share one size and one padding. The box is drawn at full drawing scale,
     * then shrunk by scale for the stored bitmap and pads.
     */
    private static void rasterizeBonePicture(BonePicture bonePic, int targetW, float scale) {
        // hack: set correct bb for all frames
        RectF bb = new RectF(0, 0, targetW, 1);
        for (Map.Entry<Integer, BonePicture.PictureFrame> e : bonePic.mFrames.entrySet()) {
            BonePicture.PictureFrame frame = e.getValue();
            bb.union(frame.mCommands.getCommandsBB(true));
        }

        for (Map.Entry<Integer, BonePicture.PictureFrame> e : bonePic.mFrames.entrySet()) {
            BonePicture.PictureFrame frame = e.getValue();
            if (!frame.mCommands.mList.isEmpty()) {
                // The box starts at the origin and union only grows it, so bb.left and bb.top are
                // never above 0 and the pads are never negative. Example: bb.left -40 at scale 2
                // gives mXPad 20.
                frame.mXPad = (int) (-bb.left / scale);
                frame.mYPad = (int) (-bb.top / scale);

                Bitmap bmp = Bitmap.createBitmap((int) bb.width(), (int) bb.height(), Bitmap.Config.ARGB_8888);
                // The offsets shift the drawing so that the box's top-left corner lands on bitmap
                // pixel (0,0).
                int offsets[] = {(int) (-bb.left), (int) (-bb.top)};

                FingerDrawView.drawCommands(new Canvas(bmp), offsets, frame.mCommands);

                // Downscales with filtering, e.g. a 400 by 300 box at scale 2 gives a 200 by 150
                // bitmap. Frames with no commands keep their previous bitmap and thumb.
                frame.mBitmap = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() / scale), (int) (bmp.getHeight() / scale), true);
                frame.mThumb = UnitDrawingScene.makeThumb(frame.mBitmap, frame.mXPad, frame.mYPad);
            }
        }
    }

    /**
     * Rasterizes the frames at FingerDrawView.SCALE before packing, then sends the packed bundle
     * under "pic_archive" in a "bonepic" local broadcast, which stays inside the app process. Any
     * exception is printed and swallowed, so nothing is sent and the caller is not told.
     */
    public static void saveBonePicture(BonePicture bonePicture, int targetW, int maxScalePx) {
        try {
            rasterizeBonePicture(bonePicture, targetW, FingerDrawView.SCALE);
            
            Intent intent = new Intent("bonepic");
            Bundle data = CustomUnitIO.packBonePictureData(bonePicture, targetW, maxScalePx);
            intent.putExtra("pic_archive", data);
            LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveStickmanBg(Bg bg, File fn) throws IOException {
        ZipOutputStream zos = null;
        try {
            // An existing file is replaced, never appended to.
            if (fn.exists()) {
                fn.delete();
            }
            fn.createNewFile();
            FileOutputStream fos = new FileOutputStream(fn);

            zos = new ZipOutputStream(fos);

            ZipEntry e = new ZipEntry("thumb.png");
            zos.putNextEntry(e);
            // mThumb must be non-null: the thumbnail is always written, as lossless PNG.
            bg.mThumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
            zos.closeEntry();

            if (bg.mBitmap != null) {
                ZipEntry e2 = new ZipEntry("bg.jpg");
                zos.putNextEntry(e2);
                // The raster background is stored as JPEG at quality 90.
                bg.mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, zos);
                zos.closeEntry();
            }

            if (bg.mCommands != null) {
                ZipEntry e3 = new ZipEntry("bg.svg");
                zos.putNextEntry(e3);
                // This save overload catches its own exceptions and leaves zos open, so the entry
                // is closed here and later entries can still follow.
                SVGSerializer.save(bg.mCommands, zos);
                zos.closeEntry();
            }

        } finally {
            // Closing the zip stream finishes the archive and closes the file stream under it.
            IOUtils.closeQuietly(zos);
        }
    }

    /**
     * Same layout for Bg2, except that the raster goes into bg.png as lossless PNG, and SVG write
     * errors propagate as IOException instead of being caught.
     */
    public static void saveStickmanBg2(Bg2 bg, File fn) throws IOException {
        ZipOutputStream zos = null;
        try {
            if (fn.exists()) {
                fn.delete();
            }
            fn.createNewFile();
            FileOutputStream fos = new FileOutputStream(fn);

            zos = new ZipOutputStream(fos);

            ZipEntry e = new ZipEntry("thumb.png");
            zos.putNextEntry(e);
            bg.mThumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
            zos.closeEntry();

            if (bg.mResultBitmap != null) {
                ZipEntry e2 = new ZipEntry("bg.png");
                zos.putNextEntry(e2);
                bg.mResultBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
                zos.closeEntry();
            }

            if (bg.mCommands != null) {
                ZipEntry e3 = new ZipEntry("bg.svg");
                zos.putNextEntry(e3);
                SVGSerializer.save(bg.mCommands, zos);
                zos.closeEntry();
            }
        } finally {
            IOUtils.closeQuietly(zos);
        }
    }

}
