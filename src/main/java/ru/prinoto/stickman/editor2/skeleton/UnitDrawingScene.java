package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * The figure being edited: its skeleton (EditUnit), the bone pictures by id, and the skeleton undo history.
 */
public class UnitDrawingScene {

    private static final String TAG = "UnitDrawingScene";

    private static final int MAX_UNDO = 30;
    public static final int THUMB_SIZE = 96;

    private static UnitDrawingScene sInstance;

    private EditUnit mUnit = EditUnit.makeInitUnit(false);
    private final List<BonePicture> mPictures = new ArrayList<BonePicture>();
    private final LinkedList<EditUnit> mUndo = new LinkedList<EditUnit>();

    private UnitDrawingScene() {
    }

    public static synchronized UnitDrawingScene getInstance() {
        if (sInstance == null) {
            sInstance = new UnitDrawingScene();
        }
        return sInstance;
    }

    public EditUnit unit() {
        return mUnit;
    }

    /** an empty figure: only the base point, no pictures, no undo */
    public void reset() {
        mUnit = EditUnit.makeInitUnit(false);
        mPictures.clear();
        mUndo.clear();
    }

    public void writeUndo() {
        try {
            mUndo.addLast(mUnit.clone());
            if (mUndo.size() > MAX_UNDO) {
                mUndo.removeFirst();
            }
        } catch (CloneNotSupportedException e) {
            Log.d(TAG, "undo snapshot failed", e);
        }
    }

    public boolean hasUndo() {
        return !mUndo.isEmpty();
    }

    public void undo() {
        if (mUndo.isEmpty()) {
            return;
        }
        EditUnit prev = mUndo.removeLast();
        prev.mName = mUnit.mName;
        prev.mPack = mUnit.mPack;
        mUnit = prev;
        mUnit.updateAssets();
    }

    public BonePicture getPictureById(int id, boolean orEmpty) {
        for (BonePicture p : mPictures) {
            if (p.mId == id) {
                return p;
            }
        }
        return orEmpty ? BonePicture.empty() : null;
    }

    /** a picture without frames with the given id, registered in the scene when add is true */
    public BonePicture createEmptyPicture(int id, boolean add) {
        BonePicture p = new BonePicture();
        p.mId = id;
        // ids made later must not meet this one
        while (BonePicture.genNextPictureId() < id) {
        }
        if (add) {
            mPictures.add(p);
        }
        return p;
    }

    /** a copy of the picture under a new id */
    public BonePicture copy(int id) {
        BonePicture src = getPictureById(id, false);
        if (src == null) {
            return null;
        }
        BonePicture copy = src.trimmedCopy();
        mPictures.add(copy);
        return copy;
    }

    public List<EditEdge> getEdgesUsingPicture(int id) {
        List<EditEdge> edges = new ArrayList<EditEdge>();
        for (EditEdge e : mUnit.mEdges) {
            if (e.getPictureId() == id) {
                edges.add(e);
            }
        }
        return edges;
    }

    public Collection<BonePicture> getBonesPictures() {
        return mPictures;
    }

    /** pictures attached to the figure's edges, each once */
    public ArrayList<BonePicture> getUsedPictures() {
        ArrayList<BonePicture> used = new ArrayList<BonePicture>();
        for (EditEdge e : mUnit.mEdges) {
            BonePicture p = getPictureById(e.getPictureId(), false);
            if (p != null && !used.contains(p)) {
                used.add(p);
            }
        }
        return used;
    }

    public boolean isMultiframed() {
        for (BonePicture p : getUsedPictures()) {
            if (p.mFrames.size() > 1) {
                return true;
            }
        }
        return false;
    }

    /** crops the transparent margins of the used pictures */
    public void optimizeBitmaps() {
        for (BonePicture p : getUsedPictures()) {
            p.trim();
        }
    }

    /** scales the skeleton around its base point and all pictures */
    public void scale(float scale) {
        EditPoint base = mUnit.getBasePoint();
        for (EditPoint p : mUnit.mPoints) {
            p.x = base.x + (p.x - base.x) * scale;
            p.y = base.y + (p.y - base.y) * scale;
        }
        for (BonePicture p : mPictures) {
            p.scaleBy(scale);
        }
        mUnit.updateAssets();
    }

    /** a square thumbnail of a bone picture whose bone starts at (xPad, yPad) */
    public static Bitmap makeThumb(Bitmap bm, int xPad, int yPad) {
        RectF bounds = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        bounds.union(xPad, yPad);
        float scale = THUMB_SIZE / Math.max(Math.max(bounds.width(), bounds.height()), 1f);

        Matrix m = new Matrix();
        m.setTranslate(-bounds.left, -bounds.top);
        m.postScale(scale, scale);
        m.postTranslate((THUMB_SIZE - bounds.width() * scale) / 2, (THUMB_SIZE - bounds.height() * scale) / 2);

        Bitmap thumb = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
        new Canvas(thumb).drawBitmap(bm, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return thumb;
    }

    /**
     * Re-saves an .ati figure as another file: trimmed bitmaps, SVG sources kept only with saveCommands,
     * under newName (null keeps the name).
     */
    public static void copyItem(File from, File to, boolean saveCommands, String newName) throws Exception {
        UnitDrawingScene scene = new UnitDrawingScene();
        CustomUnitIO.loadItemFromPath(from.getAbsolutePath(), scene);
        scene.optimizeBitmaps();

        EditUnit unit = scene.unit();
        String name = unit.mName;
        if (newName != null) {
            name = newName;
            unit.mMeta.name = newName;
        }
        Bitmap thumb = ZipUtils.hasFile(from.getAbsolutePath(), "thumb.png") ? ZipUtils.getBitmap(from, "thumb.png") : null;
        CustomUnitIO.save(scene, to.getAbsolutePath(), name, unit.mPack, thumb, saveCommands);
        Log.d(TAG, "copied " + from + " to " + to);
    }
}
