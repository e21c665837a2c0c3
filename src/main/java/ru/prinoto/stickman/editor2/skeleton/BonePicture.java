/*
 * Holds a bone's picture as numbered frames (states), each with a bitmap, pad offsets, a thumbnail
 * and a drawing command queue. Picture ids come from one static counter that both the constructor
 * and genNextPictureId advance. Frame ids are local to each picture. mActiveState names the
 * current frame: addFrame sets it only for the first frame, and deleteFrame moves it when the
 * active frame is removed.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;

import com.lansatro.commons.utils.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;

public class BonePicture {
	
	public static final int DEFAULT_LEN = 100; //hardcoded
	
	private static int BONE_PIC_GLOBAL_ID = 0;
	private static BonePicture sEmpty;
	
	public int mId;
	/**
	 * Marked transient so Java serialization skips it; reset puts it back to -1.
	 */
	public transient int mActiveState = -1;

	public Map<Integer, PictureFrame> mFrames = new HashMap<Integer, PictureFrame>();
	
	static {
		// Building the shared empty picture uses counter value 1 before its id is overwritten with
		// 0, so the next id handed out is 2.
		sEmpty = new BonePicture();
		sEmpty.mId = 0;
	}


	
	public BonePicture() {
		mId = ++BONE_PIC_GLOBAL_ID;
	}
	
	
	public static BonePicture empty() {
		return sEmpty;
	}

	public static int genNextPictureId() {
		return ++BONE_PIC_GLOBAL_ID;
	}
	
	public int addFrame() {
		int id = genNextFrameId();
		mFrames.put(id, new PictureFrame());
		if (mFrames.size() == 1)
			mActiveState = id;
		
		return id;
	}
	
	public int copyFrameOfState(int state) {
		// An unknown state throws NullPointerException. The copy is untrimmed and the active state
		// stays unchanged.
		PictureFrame frame = mFrames.get(state);
		if (frame == null)
			throw new NullPointerException();
		
		int id = genNextFrameId();
		mFrames.put(id, frame.copy(false));
		return id;
	}
	
	public void deleteFrame(int state) {
		// The last remaining frame is never removed. If the active frame goes, whichever key
		// HashMap iteration yields first becomes active, which need not be the lowest id.
		if (mFrames.size() == 1)
			return;
		
		mFrames.remove(state);
		if (state == mActiveState) {
			mActiveState = mFrames.keySet().iterator().next();
		}
	}
	
	public PictureFrame first() {
		if (mFrames.isEmpty()) {
			addFrame();
		}
		return mFrames.entrySet().iterator().next().getValue();
	}
	
	public int firstState() {
		// Unlike first, this never creates a frame, so an empty map makes next() throw
		// NoSuchElementException.
		return mFrames.entrySet().iterator().next().getKey();
	}
	
	int genNextFrameId() {
		// One more than the largest key, or 0 when empty: keys {0, 3} give 4, so gaps left by
		// deletions are not reused.
		int id = -1;
		for (Map.Entry<Integer, PictureFrame> entry : mFrames.entrySet()) {
			if (entry.getKey() > id)
				id = entry.getKey();
		}
		
		id++;
		return id;
	}
	
	public void reset() {
		mActiveState = -1;
		mFrames.clear();
	}	
	
	public void scaleBy(float scale) {
		for (Map.Entry<Integer, PictureFrame> entry : mFrames.entrySet()) {
			entry.getValue().scaleBy(scale);
		}
	}
	
	public void setState(int stateId, PictureFrame frame) {
		mFrames.put(stateId, frame);
	}
	
	public void trim() {
		for (Map.Entry<Integer, PictureFrame> entry : mFrames.entrySet()) {
			entry.getValue().trim();
		}
	}
	
	protected BonePicture trimmedCopy() {
		// Frame keys are kept, but the copy takes a fresh picture id from the shared counter.
		BonePicture bp = new BonePicture();
		for (Map.Entry<Integer, PictureFrame> entry : mFrames.entrySet()) {
			bp.mFrames.put(entry.getKey(), entry.getValue().copy(true));
		}
		bp.mActiveState = bp.firstState();
		return bp;
	}
	

	
	public static class PictureFrame {
		
		public Bitmap mBitmap = BitmapUtils.sOnePixel;
		public int mXPad;
		public int mYPad;
		public Bitmap mThumb = BitmapUtils.sOnePixel;
		public CommandsQueue mCommands = new CommandsQueue();

		protected PictureFrame copy(boolean trim) {
			PictureFrame pf = new PictureFrame();
			pf.mXPad = mXPad;
			pf.mYPad = mYPad;
			if (mBitmap != null) {
				// The bitmap is copied, so trimming the copy leaves this frame alone; the
				// thumbnail reference is shared.
				pf.mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
				if (trim)
					pf.trim();
			}
			
			pf.mThumb = mThumb;
			pf.mCommands = mCommands.clone();
			return pf;
		}

		public void ensureThumb() {
			mThumb = mBitmap == null ? null : UnitDrawingScene.makeThumb(mBitmap, mXPad, mYPad);
		}

		public void scaleBy(float scale) {
			// The pads are ints, so the compound assignment truncates: 15 scaled by 0.5f becomes
			// 7.
			mXPad *= scale;
			mYPad *= scale;
			if (mBitmap != null) {
				mBitmap = Bitmap.createScaledBitmap(mBitmap, 
						Math.max((int)(mBitmap.getWidth() * scale), 1), //just in case scaling by a small scale 
						Math.max((int)(mBitmap.getHeight() * scale), 1), true);
			}
			if (mCommands.mList != null) 
				mCommands.scaleCommands(scale, new float[]{0f, 0f});
		}
		
		public void trim() {
			if (mBitmap != null) {
				// The fully qualified name selects the cropper in the editor2 package, not the
				// skeleton BitmapCropper.
				ru.prinoto.stickman.editor2.BitmapCropper.Crop crop = ru.prinoto.stickman.editor2.BitmapCropper.crop(mBitmap, 0);
				mBitmap = crop.mBm;
				// Pads shrink by the amounts cut from the left and the top, so the trimmed bitmap
				// keeps its place relative to the pad origin.
				mXPad -= crop.mCropLeft;
				mYPad -= crop.mCropTop;
			}
			
		}
	}
}
