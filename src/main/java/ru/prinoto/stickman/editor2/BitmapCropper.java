/*
 * Trims the border of a bitmap where every pixel equals one given color, and reports how many rows
 * and columns were removed from the top and left. Rows are trimmed first, then columns are scanned
 * on the already row-trimmed bitmap; each pass counts matching lines inward from both edges until
 * the first line with any other pixel.
 */
package ru.prinoto.stickman.editor2;

import android.graphics.Bitmap;

public class BitmapCropper {
	
	public static class Crop {
		public Bitmap mBm;
		public int mCropTop = 0;
		public int mCropLeft = 0;
	}
	
	
	/**
	 * Example: a 10x10 bitmap with one non-matching pixel at x 3, y 4 loses 4 top and 5 bottom
	 * rows, then 3 left and 6 right columns, leaving 1x1 with mCropTop 4 and mCropLeft 3.
	 */
	public static Crop crop(Bitmap src, int transparent) {
		
		Crop crop = new Crop();
		crop.mBm = src;
		
		cropTopBottom(crop, transparent);
		cropLeftRight(crop, transparent);
		
		return crop;
	}
	
	
	private static void cropLeftRight(Crop crop, int transparentColor) {
		
		if (crop.mBm == null) return;
		
		Bitmap src = crop.mBm;
		int offset = 0, right = 0;
		boolean finger = true;
		
		int tHeight = src.getHeight();
		for (int i = 0; i < src.getWidth(); ++i) {
			
			finger = true;
			
			for (int j = 0; j < tHeight; ++j) {
				if (src.getPixel(i, j) != transparentColor) {
					finger = false; 
					break;
				}
			}
			
			if (finger) {
				++offset;
			} else {
				break;
			}				
		}
		
		for (int i = src.getWidth() - 1; i > 0; --i) {
			
			finger = true;
			
			for (int j = 0; j < tHeight; ++j) {
				if (src.getPixel(i, j) != transparentColor) {
					finger = false; 
					break;
				}
			}
			
			if (finger) {
				++right;
			} else {
				break;
			}				
		}
		
		int width = src.getWidth() - offset - right;
		// If fewer than one column remains, mBm becomes null and mCropLeft stays 0.
		if (width < 1) {
			crop.mBm = null;
			return;
		}
		
		crop.mBm = Bitmap.createBitmap(crop.mBm, offset, 0, width, src.getHeight(), null, false);
		crop.mCropLeft = offset;
		
	}
	
	private static void cropTopBottom(Crop crop, int transparent) {
		Bitmap src = crop.mBm;
		
		int offset = 0, bottom = 0;
		boolean finger = true;
		
		for (int i = 0; i < src.getHeight(); ++i) {
			int[] pixels = new int[src.getWidth()];
			src.getPixels(pixels, 0, src.getWidth(), 0, i, src.getWidth(), 1);
			
			finger = isRowTransparent(pixels, transparent);
			
			if (finger) {
				++offset;
			} else {
				break;
			}
		}
		
		
		if (offset == src.getHeight()) {
			// the bitmap is completely empty!
			Bitmap er = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			er.setPixel(0, 0, 0);
			
			crop = new Crop();
			crop.mBm = null;
			
			return;
		}
		
		
		for (int i = 0; i < src.getHeight(); ++i) {
			int[] pixels = new int[src.getWidth()];
			src.getPixels(pixels, 0, src.getWidth(), 0, src.getHeight()-1-i, src.getWidth(), 1);
			finger = isRowTransparent(pixels, transparent);
			
			if (finger) {
				++bottom;
			} else {
				break;
			}
		}
		
		int height = src.getHeight() - offset - bottom;
		
		crop.mBm = Bitmap.createBitmap(crop.mBm, 0, offset, src.getWidth(), height, null, false);
		crop.mCropTop = offset;
	}
	
	/**
	 * Exact int comparison, so a pixel differing from the color in any channel, alpha included,
	 * counts as content; an empty row counts as matching.
	 */
	private static boolean isRowTransparent(int[] row, int transparent) {
		
		for (int pixel : row) {
			if (pixel != transparent) return false;
		}
		
		return true;
	}
}
