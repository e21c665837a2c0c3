/*
 * The scene's collection of faces. registerFace removes duplicates by bitmap content: a duplicate
 * takes the existing face's id, and a new face is stored and reported to UnitAssets. findFaceById
 * scans the set in a linear pass. makeJsonDescription serializes only faces that have bitmaps into
 * a JSON array using the shared Gson.
 */
package ru.prinoto.stickman.units;

import android.util.Log;

import com.lansatro.commons.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashSet;

import ru.prinoto.stickman.StickmanApp;

public class FaceSet {
	
	public HashSet<Face> mSet = new HashSet<Face>();
	private UnitAssets mUnitsAssets;
	
	
	FaceSet(UnitAssets aUnitsAssets) {
		mUnitsAssets = aUnitsAssets;
	}
	
	public Face findFaceById(int id) {
		for(Face e: mSet) {
			if (e.mId == id) {
				return e;
			}
		}
		return  null;
	}
	
	public String makeJsonDescription() {
		ArrayList<Face> withBitmaps = new ArrayList<Face>(mSet.size());
		for (Face e: mSet) {
			if (e.mBitmap != null) {
				withBitmaps.add(e);
			}
		}
		return StickmanApp.sGson.toJson(withBitmaps.toArray(new Face[0]));
	}

	public void registerFace(Face face) {
		if (face.mBitmap == null) {
			// A null bitmap is only logged, and registration still goes ahead.
			Log.e("FaceSet", "null bitmap");
		}
		
		boolean newOne = true;
		for (Face f : mSet) {
			// On a duplicate, the caller's face gets the existing id but is not stored, so callers
			// must rely on that id.
			if (BitmapUtils.same(f.mBitmap, face.mBitmap)) {
				newOne = false;
				face.mId = f.mId;
				break;
			}
		}
		
		if(newOne) {
			// The HashSet places faces by the bitmap checksum in hashCode and compares them by id
			// in equals.
			mSet.add(face);
			
			mUnitsAssets.addAssetWithFace(face);
		}
		
	}
}
