/*
 * A dialog that lets the user give the active unit a new face from a cropped picture, or reset its
 * assets. The crop runs in another activity, and its bitmap path and padding come back through a
 * local broadcast. The receiver decodes the bitmap into a Face, registers it with the scene and
 * assigns its id to the unit's instances. init must run before any click, because the handlers
 * read the scene and unit it stores, and the receiver lives from onCreate to onDestroy.
 */
package ru.prinoto.stickman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.units.Face;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.IntentConnections;

public class SelectFaceFragment extends DialogFragment implements View.OnClickListener {
	
	private static final String TAG = "SelectFaceFrag";

	/**
	 * Consecutive request codes: CROP_FACE is 20002 and CAMERA_PIC_REQUEST is 20003.
	 */
	public static int PICK_IMG = 20001;
	public static int CROP_FACE = PICK_IMG + 1;
	public static int CAMERA_PIC_REQUEST = CROP_FACE + 1;

	private Button mOpenAlbums;
	private Button mReset;
	private Button mCam;
	private Button mPredFaces;

	private Unit mActiveUnit;
	private String mUnitname; //full
	private Scene mScene;

	/*
	 * radio
	 */
	private RadioButton mPutOnAllFrames;
	private RadioButton mPutOnNextFrames;
	private RadioButton mPutOnThisFrame;
	
	/**
	 * A null unit leaves mUnitname null, so the crop path does nothing and reset receives a null
	 * name.
	 */
	public void init(Scene scene, Unit unit) {
		mScene = scene;
		mActiveUnit = unit;
		if (mActiveUnit != null) {
			mUnitname = mActiveUnit.getName();
		}
	}

	protected void makeFace(int faceId) {

		// Sets the id on each unit the scene returns for the active unit's name, so mActiveUnit
		// must be non-null here.
		for (Unit u : mScene.getInstancesFromActiveFrames(mActiveUnit.getName())) {
			u.mFaceId = faceId;
		}
	}

		@Deprecated
	protected void makeFaceOnAllFrames(int faceId) {
		for (Frame frame : mScene.getFrames()) {
			doSetFace(faceId, mUnitname, frame);
		}
	}
	
	@Deprecated
	protected void makeFaceOnCurrentFrame(int faceId) {
		doSetFace(faceId, mUnitname, mScene.currentFrame());
	}

	@Deprecated
	public void makeFaceOnNextFrames(int faceId) {
		// The start index is inclusive, so the current frame is changed too: at index 2 of 5
		// frames, frames 2, 3 and 4 are set.
		for (int i=mScene.getCurrentIndex(); i<mScene.getFramesNumber(); i++) {
			Frame frame = mScene.getFrameByIndex(i);
			doSetFace(faceId, mUnitname, frame);
		}
	}

	@Deprecated
	private void doSetFace(int faceId, String unitname, Frame f) {
		// With no captured name nothing changes, and frames lacking an exact-name match are
		// skipped.
		if (mUnitname != null) {
			Unit u = f.findUnitByExactName(unitname);
			if (u != null) {
				u.mFaceId = faceId;
			}
		}
	}

	@Override
	public void onClick(View aV) {
		switch (aV.getId()) {
		case R.id.cam_face:
		case R.id.face_method_albums:

			// Units without a manifest item or a face point (isFaceable returning -1) make both
			// buttons do nothing.
			if (mActiveUnit != null && Manifest.getInstance().findItemByFullName(mActiveUnit.getName()) != null) {
				int faceP = mActiveUnit.isFaceable();
				if (faceP != -1) {
					// The crop limit is the manifest length from the face point to its parent
					// point, scaled for the screen; the boolean picks camera over albums.
					int maxLength = Manifest.getInstance().originalLength(mUnitname, mActiveUnit.findPointById(faceP).getParent().getId(), faceP);
					Intent i1 = IntentConnections.vectorCrop(ScrProps.scale(maxLength), aV.getId() == R.id.cam_face, 
							StickmanApp.INTERNAL_UTIL, 0);
					i1.putExtra("extra_make_face", true);
					startActivityForResult(i1, CROP_FACE);
				}
			}
			break;
		case R.id.use_chuck:
			// The predefined-faces dialog gets the scene name taken from the full unit name, and
			// keeps this fragment as its host.
			PredefinedFaces predeff = new PredefinedFaces(getActivity(), Scene.extractSceneName(mUnitname));
			predeff.mHost = this;
			predeff.show();
			break;
		case R.id.reset_face:
			// Reset refreshes the activity's widgets, then closes the dialog.
			mScene.resetAssetsForUnit(mUnitname);
			updateActivity();
			dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_lay_face2, null);

		return v;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		mOpenAlbums = (Button)v.findViewById(R.id.face_method_albums);
		mReset = (Button)v.findViewById(R.id.reset_face);
		mCam = (Button)v.findViewById(R.id.cam_face);
		mPredFaces = (Button)v.findViewById(R.id.use_chuck);
		
		mPutOnAllFrames = (RadioButton)v.findViewById(R.id.put_on_all);
		mPutOnNextFrames = (RadioButton)v.findViewById(R.id.put_on_next);
		mPutOnThisFrame = (RadioButton)v.findViewById(R.id.put_on_this);

		mOpenAlbums.setOnClickListener(this);
		mCam.setOnClickListener(this);
		mReset.setOnClickListener(this);
		mPredFaces.setOnClickListener(this);

		getDialog().setTitle(R.string.choose_face);
		
		// Only the albums and reset buttons stay visible; the radio buttons are found, but nothing
		// reads them.
		mPredFaces.setVisibility(View.GONE);
		mCam.setVisibility(View.GONE);
	}

	public void applyFace(Face f) {
		// A null face is ignored, with no widget update or analytics event.
		if (f != null) {
			makeFace(f.mId);
			updateActivity();		
			Analytics.event("face", "custom_set", "");
		}
	}

	/** a face from a picture: a cropped photo (with its padding) or one of the predefined ones */
	void applyFace(Bitmap bm, int xOffset, int yOffset) {
		// The padding arrives negated, so an xpad of 12 gives an xOffset of -12; the face is
		// registered before its id is assigned.
		Face f = Face.makeFace(bm, mScene, xOffset, yOffset);
		mScene.faces().registerFace(f);
		applyFace(f);
		mScene.currentFrame().updateBoundingBoxes();
	}

	private void updateActivity() {
		// After detach there is no activity to update, and the cast requires MainActivity2 as
		// host.
		if (getActivity() != null) {
			((MainActivity2)getActivity()).updateWidgets();
		}

	}
	
	/**
	 * super is not called, so nothing is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// тут нечего сохранять (
	}
	
	
	private BroadcastReceiver mFaceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The sender must put "path", "xpad" and "ypad" inside a bundle under "edge_bundle".
			Bundle extras = intent.getBundleExtra("edge_bundle");
			String s = extras.getString("path");
			int xpad = extras.getInt("xpad");
			int ypad = extras.getInt("ypad");
			Bitmap bm = BitmapFactory.decodeFile(s);
			
			Log.d(TAG, "Got face bm " + bm.getWidth() + "x" + bm.getHeight());
			
			applyFace(bm, -xpad, -ypad);
		}
	};
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered on the application instance so that the result still arrives while the crop
		// activity is in front.
		LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(mFaceReceiver, 
				new IntentFilter("action_make_face"));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mFaceReceiver);
	}
}
