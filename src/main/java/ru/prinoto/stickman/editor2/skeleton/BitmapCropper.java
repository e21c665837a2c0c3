/*
 * Trims rows and columns that are entirely zero from the edges of a bitmap and records how many
 * were cut on each side. The row pass runs first and replaces mBm with the shorter bitmap. The
 * column pass then works on that result, so a column's emptiness is judged only over the rows that
 * were kept.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;

public class BitmapCropper {

	public static Crop crop(Bitmap bm) {
		
		Crop crop = new Crop();
		crop.mBm = bm;
		
		cropTopBottom(crop);
		
		cropLeftRight(crop);
		
		return crop;
		
	}
	
	private static void cropLeftRight(Crop crop) {

		if (crop.mBm == null)
			return;

		Bitmap bm = crop.mBm;

		// trim left
		int left = 0;
		int right = 0;

		int height = bm.getHeight();

		for (int x = 0; x < bm.getWidth(); x++) {
			boolean emptyX = true;
			for (int y = 0; y < height; y++) {
				// Only the exact int 0 counts as empty, so a pixel with zero alpha but nonzero
				// colour bits still stops the scan.
				if (bm.getPixel(x, y) != 0) {
					emptyX = false;
					break;
				}
			}
			if (emptyX) {
				left++;
			} else {
				break;
			}
		}

		// trim right
		for (int x = bm.getWidth() - 1; x > 0; x--) {
			boolean emptyX = true;
			for (int y = 0; y < height; y++) {
				if (bm.getPixel(x, y) != 0) {
					emptyX = false;
					break;
				}
			}
			if (emptyX) {
				right++;
			} else {
				break;
			}
		}

		// Example: width 10 with left 3 and right 2 keeps a 5-pixel-wide strip starting at x = 3.
		int actualWidth = bm.getWidth() - left - right;
		if (actualWidth < 1) {
			// With no columns left, mBm becomes null and the left/right fields keep -1, so callers
			// must check mBm.
			crop.mBm = null;
			return;
		}

		crop.mBm = Bitmap.createBitmap(crop.mBm, left, 0, actualWidth, bm.getHeight(), null, false);
		crop.mCropLeft = left;
		crop.mCropRight = right;
	}
	
	private static void cropTopBottom(Crop crop) {
		Bitmap bm = crop.mBm;
		
		int top = 0;
		int bottom = 0;
		
		// Each row is copied out with getPixels, and the scan stops at the first row holding any
		// nonzero pixel.
		for (int y = 0; y < bm.getHeight(); y++) {
			int[] row = new int[bm.getWidth()];
			bm.getPixels(row, 0, bm.getWidth(), 0, y, bm.getWidth(), 1);
			if (!isRowTransparent(row))
				break;
			top++;
		}
		
		// fully transparent: leave the bitmap as is
		if (top == bm.getHeight()) {
			Bitmap newbm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			newbm.setPixel(0, 0, 0);
			new Crop().mBm = null;
			return;
		}
		
		for (int y = 0; y < bm.getHeight(); y++) {
			int[] row = new int[bm.getWidth()];
			bm.getPixels(row, 0, bm.getWidth(), 0, bm.getHeight() - 1 - y, bm.getWidth(), 1);
			if (!isRowTransparent(row))
				break;
			bottom++;
		}
		
		// Example: height 8 with two blank rows on top and one at the bottom keeps rows 2 to 6, a
		// height of 5.
		int actualHeight = bm.getHeight() - top - bottom;
		crop.mBm = Bitmap.createBitmap(crop.mBm, 0, top, bm.getWidth(), actualHeight, null, false);
		
		crop.mCropTop = top;
		crop.mCropBottom = bottom;
		
	}
	

	private static boolean isRowTransparent(int[] row) {
		for (int i : row) {
			if (i != 0)
				return false;
		}
		
		return true;
	}
	
	public static class Crop {
		public Bitmap mBm;
		/**
		 * Offsets start at -1 and stay there for any side whose pass returned before setting them.
		 */
		public int mCropTop = -1;
		public int mCropLeft = -1;
		public int mCropBottom = -1;
		public int mCropRight = -1;
		
		@Override
		public String toString() {
			return "bm: " + mBm.getWidth() + "x" + mBm.getHeight() + " top " 
					+ mCropTop + " left " + mCropLeft + " bottom " 
					+ mCropBottom + " right " + mCropRight;
		}
	}
}
