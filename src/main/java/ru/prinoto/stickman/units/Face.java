/*
 * A face bitmap with drawing offsets and an id that is unique within a scene. makeFace reuses an
 * existing scene face whose bitmap matches by content. Otherwise it builds a new face numbered one
 * past the highest id, without adding it to the set.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;

import com.lansatro.commons.utils.BitmapUtils;

public class Face {
	
	public int mId = -1;
	
	/**
	 * Marked transient, so Gson leaves the bitmap out when FaceSet serializes faces.
	 */
	transient Bitmap mBitmap;
	
	public int x_offset = 0;
	public int y_offset = 0;


	
	public static Face makeFace(Bitmap bitmap, Scene scene,
			int xOffset, int yOffset) {
		
		// When a match is found, the existing face is returned and the given offsets are ignored.
		for(Face face: scene.mFaces.mSet) {
			// check if it already exists
			if (BitmapUtils.same(bitmap, face.mBitmap)) {
				return face;
			}
		}
		
        // create a new one
        Face result = new Face();
        result.mBitmap = bitmap;
        result.x_offset = xOffset;
        result.y_offset = yOffset;

        // evaluate ID
        int maxId = 0;
        // For example, ids {1, 4} give 5, and an empty set gives 1.
        for(Face face: scene.mFaces.mSet) {
            maxId = Math.max(maxId, face.mId);
        }
        result.mId = maxId + 1;
        
        return result;
	}


	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		
		return ((Face)o).mId == mId;
	}
	
	@Override
	public int hashCode() {
		return BitmapUtils.checksum(mBitmap);
	}
    
}
