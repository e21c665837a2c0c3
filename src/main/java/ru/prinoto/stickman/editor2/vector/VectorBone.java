/*
 * Stores one bone's picture as numbered states, each a PictureFrame holding a raster bitmap, a
 * thumbnail, an integer offset pair and a vector CommandStack. Frames live in a HashMap keyed by
 * state id, and the first frame added to an empty map becomes the active state. activeFrame needs
 * mActiveState to be set and present in the map, so after reset a frame must be added or
 * mActiveState assigned before it is used. Scaling and trimming run over every frame, and
 * trimmedCopy builds a new bone from trimmed frame copies.
 */
package ru.prinoto.stickman.editor2.vector;

import android.graphics.Bitmap;

import com.lansatro.commons.utils.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.editor2.BitmapCropper;
import ru.prinoto.stickman.editor2.skeleton.UnitDrawingScene;

/**
 * Single unit that contains multiple bitmaps
 */
public class VectorBone {

    /**
     * One state of the bone; both bitmaps start as the shared one-pixel bitmap, so they are
     * non-null until code assigns null.
     */
    public static class PictureFrame {

        public Bitmap mBitmap = BitmapUtils.sOnePixel;
        public Bitmap mThumb = BitmapUtils.sOnePixel;
        public int mXPad, mYPad;
        public CommandStack mCommands = new CommandStack();

        /**
         * The bitmap is copied as an immutable ARGB_8888 bitmap and trimmed only when asked, while
         * the thumbnail reference is shared with the source, not copied.
         */
        protected PictureFrame copy(boolean trim) {
            PictureFrame pf = new PictureFrame();
            pf.mXPad = mXPad;
            pf.mYPad= this.mYPad;
            if (mBitmap != null) {
                pf.mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
                if (trim)
                    pf.trim();
            }
            pf.mThumb = mThumb;
            pf.mCommands = mCommands.copy();
            return pf;
        }

        public void ensureThumb() {
            mThumb = mBitmap == null ? null : UnitDrawingScene.makeThumb(mBitmap, mXPad, mYPad);
        }

        /**
         * Compound assignment truncates the int pads, e.g. mXPad 15 at scale 0.5 becomes 7; bitmap
         * sides are floored to at least 1 px, and the thumbnail is left as it was.
         */
        public void scaleBy(float scale) {
            mXPad *= scale;
            mYPad *= scale;
            if (mBitmap != null) {
                mBitmap = Bitmap.createScaledBitmap(mBitmap,
                            Math.max((int)(mBitmap.getWidth() * scale), 1), Math.max((int)(mBitmap.getHeight() * scale), 1), true);
            }

        }

        /**
         * Crops through BitmapCropper with argument 0 and lowers the pads by the removed left and
         * top amounts, e.g. mXPad 30 with 10 px cropped on the left becomes 20.
         */
        public void trim() {
            if (mBitmap != null) {
                BitmapCropper.Crop cropped = BitmapCropper.crop(mBitmap, 0);
                mBitmap = cropped.mBm;
                mXPad -= cropped.mCropLeft;
                mYPad -= cropped.mCropTop;
            }
        }
    }

    public static final int DEFAULT_LEN = 100;
    public int mLength;

    public Map<Integer, PictureFrame> mFrames;
    // unique picture id
    public int mId;
    /**
     * State id of the active frame; -1 means none, and activeFrame throws until it is set.
     */
    public transient int mActiveState = -1;

    private static int BONE_PIC_GLOBAL_ID = 0;
    /**
     * Static fields initialize in textual order, so the counter is 0 when sEmpty is built; its
     * constructor takes id 1, the static block resets it to 0, and the next new bone gets id 2.
     */
    private static VectorBone sEmpty = new VectorBone();
    static {
        sEmpty.mId = 0;
    }

    public VectorBone() {
        mLength = DEFAULT_LEN;
        mFrames = new HashMap<>();
        mId = genNextPictureId();
    }

    /**
     * Returns one shared, mutable instance with no frames, so changes made through it are seen by
     * every caller.
     */
    public static VectorBone empty() {
        return sEmpty;
    }

    public static int genNextPictureId() {
        return ++BONE_PIC_GLOBAL_ID;
    }

    public PictureFrame activeFrame() {
        if (mActiveState == -1) {
            throw new IllegalStateException("VectorBonePic not initialized");
        }
        if (!mFrames.containsKey(mActiveState)) {
            throw new IllegalStateException("no such state " + mActiveState);
        }
        return mFrames.get(mActiveState);
    }

    /**
     * Add empty state and return state id
     */
    public int addFrame() {
        // With existing keys {0, 2} the new frame gets id 3.
        int newId = genNextFrameId();
        mFrames.put(newId, new PictureFrame());

        // Only the frame added to an empty map becomes active; later additions keep the current
        // state.
        if (mFrames.size() == 1) {
            mActiveState = newId;
        }
        return newId;
    }

    /**
     * Add copy of state and return state id
     */
    public int copyFrameOfState(int sourceId) {
        PictureFrame existingState = mFrames.get(sourceId);
        if (existingState == null) {
            throw new NullPointerException();
        }

        int newId = genNextFrameId();
        // The copy is untrimmed and the active state is not changed.
        mFrames.put(newId, existingState.copy(false));
        return newId;
    }

    /**
     * Will do nothing if only state in bone
     */
    public void deleteFrame(int stateId) {
        // last state can't be deleted
        if (mFrames.size() != 1) {
            mFrames.remove(stateId);

            if (stateId == mActiveState) {
                // Picks whichever key the HashMap iterator returns first, which is not necessarily
                // the lowest id.
                mActiveState = mFrames.keySet().iterator().next();
            }
        }
    }

    /**
     * Return first available state
     */
    public PictureFrame first() {
        // Adding a frame here guarantees the iterator has an element; firstState has no such guard
        // and throws NoSuchElementException on an empty map.
        if (mFrames.isEmpty()) {
            addFrame();
        }
        return mFrames.entrySet().iterator().next().getValue();
    }

    public int firstState() {
        return mFrames.entrySet().iterator().next().getKey();
    }

    /**
     * Returns the largest key plus one, or 0 for an empty map; deleting the highest frame frees
     * its id, so keys {0, 1} after deleting 1 yield 1 again.
     */
    int genNextFrameId() {
        int nextId = -1;
        for (Map.Entry<Integer, PictureFrame> pf : mFrames.entrySet()) {
            if (pf.getKey() > nextId) {
                nextId = pf.getKey();
            }
        }

        return nextId + 1;
    }

    /**
     * Clears all frames and the active state
     */
    public void reset() {
        mActiveState = -1;
        mFrames.clear();
    }

    public void scaleBy(float scale) {
        for (Map.Entry<Integer, PictureFrame> pf : mFrames.entrySet()) {
            pf.getValue().scaleBy(scale);
        }
    }

    public void setState(int state, PictureFrame pictureFrame) {
        // Adds or replaces the frame under that id without touching mActiveState.
        mFrames.put(state, pictureFrame);
    }

    public void trim() {
        for (Map.Entry<Integer, PictureFrame> pf : mFrames.entrySet()) {
            pf.getValue().trim();
        }
    }

    protected VectorBone trimmedCopy() {
        // The copy gets a fresh picture id and the default length; only the frames are carried
        // over, each copied with trim.
        VectorBone bp = new VectorBone();
        for (Map.Entry<Integer, PictureFrame> e : mFrames.entrySet()) {
            bp.mFrames.put(e.getKey(), e.getValue().copy(true));
        }

        // Throws if the source has no frames, since firstState needs at least one key.
        bp.mActiveState = bp.firstState();
        return bp;
    }

}
