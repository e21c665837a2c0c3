/*
 * Runs a finger-drawing editor that either draws or edits a bone picture or draws or edits a
 * background, chosen in onCreate from the intent action. onCreate builds the draw view, panels and
 * seek bars, then restores the last brush color, width, opacity and offset from the default shared
 * preferences. The onClick methods switch the draw view's mode and paint, and local broadcasts
 * bring color picks, background colors, vector cuts and state deletions back into the activity.
 * Apply (doCreate) saves a bone picture through SaveTools, or writes a background zip and returns
 * its path and name in the result intent.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.commons.utils.ui.FullscreenHint;
import com.lansatro.fingerpaint.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.VectorCropActivity;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.skeleton.BonePicture;
import ru.prinoto.stickman.editor2.skeleton.CustomUnitIO;

public class FingerPaint extends BaseActivity {

		/**
		 * Serves both as a local broadcast action and as the tag handed to
		 * PickerFragment.showPicker in onClickBg, so the picked color arrives in mMessageReceiver
		 * under the "color_created" extra.
		 */
		public static final String ACTION_BG_COLOR = "bg_color";

		public static final String ACTION_VECTOR_CUT = "vector_cut";
		
		public static final String ACTION_NEW_PICTURE = "new_picture";
		
		public static final String ACTION_EDIT_PICTURE = "edit_picture";
		
		public static final String ACTION_NEW_BG = "new_bg";
		
		public static final String ACTION_EDIT_BG = "edit_bg";
		
		/**
		 * Preference keys for the last brush settings. They are written when a setting changes and
		 * read back once in onCreate.
		 */
		private static final String CURRENT_COLOR_PREFS = "last_color";
		private static final String CURRENT_WIDTH_PREFS = "last_width";
		private static final String CURRENT_OPACITY_PREFS = "last_opacity";
		
		public static final String EXTRA_EDGE_BUNDLE = "edge_bundle";
		
		
		public static final String EXTRA_BONEPIC_ID = "edge_id";
		public static final String EXTRA_BONEPIC_LENGTH = "edge_length";
		public static final String EXTRA_PICTURE_ARCHIVE = "pic_archive";
		public static final String EXTRA_PICTURE_ARCHIVE_MANIFEST = "pic_archive_manifest";
		public static final String EXTRA_ONION_PATH = "onion_path";
		
		public static final String EXTRA_XPAD = "xpad";
		public static final String EXTRA_YPAD = "ypad";
		
		public static final String EXTRA_TEMP_DIR = "temp_dir";
		
		public static final String EXTRA_META = "meta";
		
		public static final String EXTRA_PATH = "path";
		
		public static final String EXTRA_NAME = "name";
		
		/**
		 * Holds the same key string as EXTRA_PATH, so both constants read and write the same
		 * bundle entry.
		 */
		public static final String EXTRA_BM_PATH = "path";
		
		public static final String EXTRA_EDIT_BG_PATH= "edit_bg_path";
		
		public static final String EXTRA_EDIT_BG_NAME= "edit_bg_name";
		
		/**
		 * The current mode lives in mDrawView.mMode. updateBrushPanel hides the palette and
		 * opacity bar only for ERASE, and a color broadcast switches MOVE back to BRUSH.
		 */
		public enum DRAW_MODE {BRUSH, FILL, ERASE, SQUARE, CIRCLE, LINE, MOVE, BITMAP, CPICKER};
		
		public static final String ACTION_STATE_CHANGED = "pic_state_changed";
		
		public static final String ACTION_COLOR_CHANGED = "color_changed";
		
		public static final String EXTRA_COLOR_CHANGED = "color_changed_extra";
		
		/**
		 * Read once in onCreate with a default of 0 into mDrawView.mBrushOffset. setBrushOffset
		 * changes it at run time without storing it.
		 */
		public static final String CURRENT_BRUSH_OFFSET = "last_brush_offset";
		
		private FingerDrawView mDrawView;
		private ControlsWidget mControls;
		private SharedPreferences mPrefs;
		private PaletteFragment mPaletteFragment;
		private PickerFragment mPickerFragment;
		
		private SeekBar mSeekBorder;
	    private SeekBar mSeekOpacity;
	    private RelativeLayout mColorContainer;
	    
	    private ImageButton mToggleBrushSettings;
	    private ImageButton mToggleStatesSettings;
	    private LinearLayout mPaletteContainer;
	    private FrameLayout mStatesContainer;
	    
	    /**
	     * Stays null in both background modes, where only mBackground and the draw view's own
	     * state are used.
	     */
	    private BonePicture mBonePicture;
	    /**
	     * Copy of the picture id that onClickCut passes to VectorCropActivity.
	     */
	    private int mBonePictureId;
	    private FullscreenHint mHint;
	    /**
	     * Optional string taken from EXTRA_META in onCreate and put on the background result
	     * intent when non-empty.
	     */
	    private String mMeta;
	    /**
	     * Set by processNewBg and processEditBg. doCreate uses it to choose between saving a
	     * background zip and saving a bone picture.
	     */
	    boolean mBackground;
	    
	    private StatesFragment mStatesFragment;
	    
	    /**
	     * Registered in onCreate and unregistered only in onDestroy, so it keeps receiving while
	     * the activity is stopped, for example while VectorCropActivity is in front.
	     */
	    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	if (ACTION_VECTOR_CUT.equals(intent.getAction())) {
	        		Bundle b = intent.getBundleExtra(EXTRA_EDGE_BUNDLE);
	        		processVectorCut(b);
	        		mControls.init();
	        		Analytics.event("ui", ACTION_VECTOR_CUT, "");
	        	} else if (ACTION_BG_COLOR.equals(intent.getAction())) {
	        		// A missing extra yields -1, which is 0xFFFFFFFF, opaque white.
	        		int c = intent.getIntExtra("color_created", -1);
	        		mDrawView.updateBgColor(c);
	        		Analytics.event("ui", ACTION_BG_COLOR,  Integer.toHexString(c));
	        	}
	        }
	    };
	    
	    /**
	     * Hands the same picture to the draw view again after its states change, for example after
	     * onContextItemSelected deletes a frame.
	     */
	    private BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	               mDrawView.setPicture(mBonePicture);
	        }
	    };
	    
	    /**
	     * Registered in onStart and removed in onStop, so color picks reach the activity only
	     * while it is started.
	     */
	    private BroadcastReceiver mFragmentsReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	if (ACTION_COLOR_CHANGED.equals(intent.getAction())) {
	        		int color = intent.getIntExtra(EXTRA_COLOR_CHANGED, Color.RED);
	        		onColorChanged(color);
	        		// A color pick made while in MOVE mode switches to the brush tool so the new
	        		// color can be drawn with at once.
	        		if (mDrawView.mMode == DRAW_MODE.MOVE) {
	        			mControls.setBrushMode();
	        			onClickBrush();
	        		}
	        		Analytics.event("ui", "brush_color", Integer.toHexString(color));
	        	}
	        }
	    };
	    
	    /**
	     * Static so fragments can send it without holding the activity. It needs
	     * StaticContextHolder.mCtx to be set, and mFragmentsReceiver gets it only between onStart
	     * and onStop.
	     */
	    public static void broadcastColorSelected(int color) {
	    	Intent intent = new Intent(ACTION_COLOR_CHANGED);
	        intent.putExtra(EXTRA_COLOR_CHANGED, color);
	        LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(intent);
	    }
	    
	    public void setBrushOffset(int offset) {
	    	mDrawView.mBrushOffset = offset;
	    }
	    
	    /**
	     * In background mode a null intent means doCreateBg failed and already showed a toast, so
	     * the method returns early and the activity stays open. A bone picture is saved in place,
	     * and a result with no data is set.
	     */
	    private void doCreate() {
	    	Intent intent = null;
	    	if (mBackground) {
	    		intent = doCreateBg();
	    		if (intent == null) {
	    			return;
	    		}
	    	} else {
	    		int edgeId = mBonePicture.mId;
	    		SaveTools.saveBonePicture(
	    				mBonePicture,
	    				mDrawView.mEdgeLength, 
	    				edgeId);
	    	}
	    	
	    	// mMeta goes onto the same intent object that setResult has just received.
	    	if (intent != null) {
	    		setResult(RESULT_OK, intent);
	    		if (!TextUtils.isEmpty(mMeta)) {
	    			intent.putExtra(EXTRA_META, mMeta);
	    		}
	    	} else {
	    		setResult(RESULT_OK);
	    	}
		
	    	finish();
	    }

	    /**
	     * When editing, the existing zip path and name are reused, and the archive's contents
	     * decide the format: with bg.jpg present it calls getBgResult(true, false), otherwise
	     * getBgResult(false, true). A new background is named by the current time in milliseconds
	     * and written as "<millis>.zip" inside BitmapUtils.sUtilDir, which onCreate may have
	     * redirected. An IOException shows a toast and returns null.
	     */
	    private Intent doCreateBg() {
	    	try {
		    		String bgName = "";
		    		File dstFile = null;
		    		SaveTools.Bg bgResult = null;
		    		if (getIntent().hasExtra(EXTRA_EDIT_BG_PATH)) {
		    			// editing
		    			bgName = getIntent().getStringExtra(EXTRA_EDIT_BG_NAME);
		    			dstFile = new File(getIntent().getStringExtra(EXTRA_EDIT_BG_PATH));
		    			boolean hasBg = ZipUtils.hasFile(dstFile.getAbsolutePath(), "bg.jpg");
		    			bgResult = mDrawView.getBgResult(
		    					hasBg, // we only restore jpg bg
		    					!hasBg // if no jpg bg saving svg
		    					);
		    		} else {
		    			// new
		    			bgName = "" + System.currentTimeMillis();
		    			bgResult = mDrawView.getBgResult(false, true);
		    			dstFile = new File(BitmapUtils.sUtilDir, bgName + ".zip");
		    		}
		    		SaveTools.saveStickmanBg(bgResult, dstFile);
		    		
		        	Intent intent = new Intent();
		    		intent.putExtra(EXTRA_PATH, dstFile.getAbsolutePath());
		    		intent.putExtra(EXTRA_NAME, bgName);
		    		return intent;
	    	} catch (IOException e) {
	    		Toast.makeText(this, getString(R.string.save_error), Toast.LENGTH_SHORT).show();
	    		e.printStackTrace();
	    	}
	    	return null;
	    }
	    
	    /**
	     * Writes the full bitmap as bg<millis>.png and a crop as thumb_bg<millis>.png into
	     * projectDirPath, then returns the "bg<millis>" base name. The bitmap passed in is
	     * recycled here, so the caller must not use it afterwards.
	     */
	    private String doSaveBg(String projectDirPath, Bitmap result) throws FileNotFoundException {
	    	Bitmap thumb = makeThumb(result);

	    	String bgName = "bg" + System.currentTimeMillis();
	        File def = new File(projectDirPath, bgName + ".png");
	        File defThumb = new File(projectDirPath, "thumb_" + bgName + ".png");
	        
	        result.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(def));
	        result.recycle(); 
	        
	        thumb.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(defThumb));
	        thumb.recycle();
	        return bgName;
	    }
	    
	    // centered 256x256 crop
	    private static Bitmap makeThumb(Bitmap result) {
	    	// For a 1024x768 image, l = 384 and t = 256, which keeps the crop centred. Both sides
	    	// must be at least 256, or the offsets go negative and Bitmap.createBitmap throws
	    	// IllegalArgumentException.
	    	int l =  (result.getWidth() - 256) / 2;
	    	int t =  (result.getHeight() - 256) / 2;
	    	Bitmap thumb = Bitmap.createBitmap(result, l, t, 256, 256);
	    	return thumb;
	    }
	    
	    /**
	     * Updates both the stored brush color and the live paint, then persists the color with
	     * apply() so the next session starts with it.
	     */
	    public void onColorChanged(int color) {
	    	 mDrawView.mBrushColor = color;
	    	 mDrawView.mPaint.setColor(color);
	    	 mDrawView.invalidate();
	    	 mPrefs.edit().putInt(CURRENT_COLOR_PREFS, color).apply();
	    }
	    
	    public void onWidthChanged(int progress) {
	    	// Maps progress to pixels as (progress + 2) * 1.2, truncated. Progress 0 gives 2 and
	    	// progress 10 gives 14. Only the raw progress is saved, so onCreate runs the same
	    	// mapping again.
	    	mDrawView.mBrushWidth = (int) ((progress + 2) * 1.2);
	        mDrawView.mPaint.setStrokeWidth(mDrawView.mBrushWidth);
	        mDrawView.invalidate();
	    }
	    
	    public void onOpacityChanged(int progress) {
	    	// The progress goes straight to Paint.setAlpha, whose range is 0 to 255.
	    	mDrawView.mBrushOpacity = progress;
	        mDrawView.mPaint.setAlpha(progress);
	        mDrawView.invalidate();
	    }
	    
	    public void onClickBrush() {
	    	// The paint is shared by all modes, so each drawing tool resets its color from
	    	// mBrushColor. ERASE and CPICKER leave the paint untouched.
	    	mDrawView.mMode = DRAW_MODE.BRUSH;
	    	mDrawView.mPaint.setColor(mDrawView.mBrushColor);
	    	updateBrushPanel();
	    }
	    
	    public void onClickEraseAll() {
	    	mDrawView.eraseAllCommand();
	    }
	    
	    public void onClickFill() {
	    	mDrawView.mMode = DRAW_MODE.FILL;
	    	mDrawView.mPaint.setColor(mDrawView.mBrushColor);
	    	updateBrushPanel();
	    }
	    
	    public void onClickMove() {
	    	// Unlike the other tools, this does not refresh the brush panel.
	    	mDrawView.mMode = DRAW_MODE.MOVE;
	    }

	    public void onClickErase() {
	        mDrawView.mMode = DRAW_MODE.ERASE;
	        updateBrushPanel();
	    }

	    public void onClickSquare() {
	        mDrawView.mMode = DRAW_MODE.SQUARE;
	        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
	        updateBrushPanel();
	    }

	    public void onClickCircle() {
	        mDrawView.mMode = DRAW_MODE.CIRCLE;
	        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
	        updateBrushPanel();
	    }

	    public void onClickLine() {
	        mDrawView.mMode = DRAW_MODE.LINE;
	        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
	        updateBrushPanel();
	    }
	    
	    public void onClickColorPicker() {
	        mDrawView.mMode = DRAW_MODE.CPICKER;
	        updateBrushPanel();
	    }
	    
	    public void onClickApply() {
	       doCreate();
	    }
	    
	    public void onClickBg() {
	    	// The chosen color comes back as an ACTION_BG_COLOR broadcast to mMessageReceiver, not
	    	// through a return value.
	    	PickerFragment.showPicker(getFragmentManager(), ACTION_BG_COLOR, mDrawView.mBrushColor, true);
	    }
	    
	    public void onClickCut() {
	    	// Sends the already scaled edge length and the picture id in a nested bundle. The crop
	    	// result returns later as an ACTION_VECTOR_CUT broadcast, not through
	    	// onActivityResult.
	    	Intent intent = new Intent(this, VectorCropActivity.class);
	    	Bundle b = new Bundle();
	    	b.putInt(EXTRA_BONEPIC_LENGTH, mDrawView.mEdgeLength);
	    	b.putInt(EXTRA_BONEPIC_ID, mBonePictureId);
	    	intent.putExtra(EXTRA_EDGE_BUNDLE, b);
	    	startActivity(intent);
	    }
	    
	    public void onClickUndo() {
	    	mDrawView.undo();
	    }
	    
	    @Override
	    public void onBackPressed() {
	    	 // Back closes one layer at a time in this order: the hint, the settings panels, the
	    	 // open controls, and only then the activity.
	    	 if (mHint.getVisibility() == View.VISIBLE) {
	    		 mHint.hide();
	    	 } else if (mColorContainer.getVisibility() == View.VISIBLE) {
	    		 toggleBrushPanel(false);
	    		 toggleStatesPanel(false);
	    	 } else if (mControls.isOpen()) {
	    		 mControls.close();
	    	 } else {
	    		 super.onBackPressed();
	    	 }
	    }
	    

		
	    
		/**
		 * Empty and without a call to super, so the framework saves no view or fragment state for
		 * this activity.
		 */
		@Override
		protected void onSaveInstanceState(Bundle outState) {
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ScrProps.initialize(this);
			UIUtils.basicWindowSetup(this);
		    
		    // If inflation fails, the activity just closes; nothing below can run without these
		    // views.
		    try {
		    	setContentView(R.layout.fingerpaint);
		    } catch (Throwable e) {
		    	e.printStackTrace();
		        finish();
		        return;
		    }
		    
		    // local broadcasts
		    IntentFilter if1 = new IntentFilter();
		    if1.addAction(ACTION_BG_COLOR);
		    if1.addAction(FingerPaint.ACTION_VECTOR_CUT);
		    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, if1);
		    LocalBroadcastManager.getInstance(this).registerReceiver(mStateReceiver,
		            new IntentFilter(ACTION_STATE_CHANGED));
		    
		    // drawing view
		    mDrawView = new FingerDrawView(this);
		    FrameLayout frame = (FrameLayout) findViewById(R.id.raster_frame);
		    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
		            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		    frame.addView(mDrawView, lp);
		    
		    // Left panel with buttons
		    mControls = (ControlsWidget) findViewById(R.id.finger_controls);
		    // Back-reference that lets the controls widget call this activity's onClick methods.
		    mControls.mFingerpaint = this;
		    
		    // top side buttons
		    mColorContainer = (RelativeLayout) findViewById(R.id.drawing_settings_container);
		    mPaletteContainer = (LinearLayout) findViewById(R.id.palette_cont);
		    mStatesContainer = (FrameLayout) findViewById(R.id.states_cont);
		    mToggleBrushSettings = (ImageButton) findViewById(R.id.toggle_brush_sett);
		    mToggleBrushSettings.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// GONE is the closed state. Opening either panel closes the other first.
			    	boolean selected = (mColorContainer.getVisibility() == View.GONE);
			    	if (selected) {
			    		toggleStatesPanel(false);
			           	toggleBrushPanel(true);
			           	updateBrushPanel();
			    	} else {
			    		toggleBrushPanel(false);
			    	}
			    }
		    });
		    mToggleStatesSettings = (ImageButton) findViewById(R.id.toggle_states_sett);
		    mToggleStatesSettings.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	boolean selected = mStatesContainer.getVisibility() == View.GONE;
			    	if (selected) {
			    		toggleBrushPanel(false);
			    		toggleStatesPanel(true);
			    	} else {
			    		toggleStatesPanel(false);
			    	}
			    }
		    });
		    
		    mHint = (FullscreenHint) findViewById(R.id.fs_hint);
		    
		    // Created before the create cases run, because the picture loaders call setPicture and
		    // selectState on it. It is added to the layout only afterwards.
		    mStatesFragment = new StatesFragment();
		    
		    
		    // create cases
		    try {
			    // Any action not listed falls back to a new background. An exception in any case
			    // closes the activity.
			    if (ACTION_NEW_PICTURE.equals(getIntent().getAction())) {
			    	processNewPicture();
			    } else if (ACTION_EDIT_PICTURE.equals(getIntent().getAction())) {
			    	processEditPicture(getIntent().getExtras());
			    } else if (ACTION_EDIT_BG.equals(getIntent().getAction())) {
		    		processEditBg();
		    	} else if (ACTION_NEW_BG.equals(getIntent().getAction())) {
		    		processNewBg();
		    	} else {
		    		processNewBg();
		    	}
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	finish();
		    	return;
		    }
		    
		    getFragmentManager().beginTransaction().add(R.id.states_cont, mStatesFragment).commit();
		    
	    	// Replaces the static work directory for the whole process. doCreateBg uses it for new
	    	// background zips.
	    	if (getIntent().hasExtra(EXTRA_TEMP_DIR)) {
	    		BitmapUtils.sUtilDir = new File(getIntent().getStringExtra(EXTRA_TEMP_DIR));
	    	} 
	    	
	    	mMeta = getIntent().getStringExtra(EXTRA_META);
	    	
		    // color
	        mPaletteFragment = new PaletteFragment();
	        mPickerFragment = new PickerFragment();
	        getFragmentManager().beginTransaction().
	            add(R.id.color_frag, mPaletteFragment).commit();

	        // border
	        mSeekBorder = (SeekBar) findViewById(R.id.seek_brush_width);
	        // While the bar is dragged, the draw view shows a demo line with a label. On release
	        // the demo is hidden and the raw progress is saved.
	        mSeekBorder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					mDrawView.mDrawDemoLine = false;
					mDrawView.invalidate();
					mPrefs.edit().putInt(CURRENT_WIDTH_PREFS, seekBar.getProgress()).apply();
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					mDrawView.mDemoText = getString(R.string.brush_size);
					mDrawView.mDrawDemoLine = true;
					mDrawView.invalidate();
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					onWidthChanged(progress);
				}
			});
	        
	        // opacity
	        mSeekOpacity = (SeekBar) findViewById(R.id.seek_brush_opacity);
	        mSeekOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					mDrawView.mDrawDemoLine = false;
					mDrawView.invalidate();
					mPrefs.edit().putInt(CURRENT_OPACITY_PREFS, seekBar.getProgress()).apply();
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					mDrawView.mDemoText = getString(R.string.brush_opacity);
					mDrawView.mDrawDemoLine = true;
					mDrawView.invalidate();
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					onOpacityChanged(progress);
				}
			});
	        
	        mControls.init();
	        
	        // mPrefs must be assigned before onColorChanged runs on the next lines, since that
	        // method writes to it. The seek handlers use it only after a user touch.
	        mPrefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
	        // Fallbacks for a first run: orange, a third of the width bar, and full opacity. With
	        // a width max of 100, progress 33 gives a 42-pixel brush. setProgress may also fire
	        // the listener, and the explicit calls make sure the values are applied either way.
	        int color = mPrefs.getInt(CURRENT_COLOR_PREFS, Color.parseColor("#ff9a10"));
		        mPaletteFragment.setCurrentColor(color);
		        onColorChanged(color);
	        int width = mPrefs.getInt(CURRENT_WIDTH_PREFS, mSeekBorder.getMax() / 3);
		        mSeekBorder.setProgress(width);
		        onWidthChanged(width);
	        int opacity = mPrefs.getInt(CURRENT_OPACITY_PREFS,  mSeekOpacity.getMax());
		        mSeekOpacity.setProgress(opacity);
		        onOpacityChanged(opacity);
		    int offset = mPrefs.getInt(CURRENT_BRUSH_OFFSET, 0);
		        mDrawView.mBrushOffset = offset;
	        toggleBrushPanel(false);
	        toggleStatesPanel(false);
	        
	        Analytics.screenView("fingerpaint");
	        if (!PrefUtils.isCancelled("fingerpaint.tools"))  {
		        int count = PrefUtils.increment("fingerpaint.tools");
		        
		        if (count == 3) {
		        }
	        }
		}
		
		public void triggerHint() {
			// Adds half the view's height to both x and y, so the point is the view's centre only
			// when it is as wide as it is tall.
			int[] xy = new int[2];
			View v = mControls.findViewById(R.id.tools_string);
			int radius = v.getHeight() / 2;
			v.getLocationOnScreen(xy);
			xy[0] += radius;
			xy[1] += radius;
			mHint.show(xy);
		}
		
		public void toggleBrushPanel(boolean open) {
			// A dark grey button marks the panel as open. The GONE state set here is what the
			// toggle listeners test for.
			int color = getResources().getColor(open ? R.color.dark_grey: R.color.bright_orange);
			mToggleBrushSettings.setBackgroundColor(color);
			mColorContainer.setVisibility(open ? View.VISIBLE : View.GONE);
		}
		
		public void toggleStatesPanel(boolean open) {
			int color = getResources().getColor(open ? R.color.dark_grey: R.color.bright_green);
			mToggleStatesSettings.setBackgroundColor(color);
			mStatesContainer.setVisibility(open ? View.VISIBLE : View.GONE);
		}
		
		public void updateBrushPanel() {
			if (mDrawView.mMode == DRAW_MODE.ERASE) {
				mPaletteContainer.setVisibility(View.GONE);
				mSeekOpacity.setVisibility(View.GONE);
			} else {
				mPaletteContainer.setVisibility(View.VISIBLE);
				mSeekOpacity.setVisibility(View.VISIBLE);
			}
		}
		
		private void processEditPicture(Bundle b) throws Exception {
			// Everything comes from a bundle nested under EXTRA_PICTURE_ARCHIVE, with an edge
			// default of 100 and an id default of 0. The edge is scaled to canvas units, so with a
			// SCALE of 2 an edge of 100 becomes 200.
			Bundle b2 = b.getBundle(EXTRA_PICTURE_ARCHIVE);
			String archive = b2.getString(EXTRA_PICTURE_ARCHIVE);
			String manifest = b2.getString(EXTRA_PICTURE_ARCHIVE_MANIFEST);
			int edge = b2.getInt(EXTRA_BONEPIC_LENGTH, 100);
			int id = b2.getInt(EXTRA_BONEPIC_ID, 0);
			edge = (int) (edge * FingerDrawView.SCALE);
			
			mBonePicture = new BonePicture();
			CustomUnitIO.unpackBonePictureData(mBonePicture, manifest, archive);
			mBonePicture.mId = id;
			mDrawView.mEdgeLength = edge;
			mControls.mHideBg = true;
			
			mBonePictureId = id;
			mDrawView.clearWorkingBitmap();
			mDrawView.setPicture(mBonePicture);
			mStatesFragment.setPicture(mBonePicture);
			mStatesFragment.selectState(mBonePicture.firstState());
			
			// Optional onion-skin image, scaled by the same SCALE and placed SCALE * 300 pixels up
			// and to the left of the edge line start. If decoding fails, it is skipped.
			Bundle bPath = b.getBundle(EXTRA_ONION_PATH);
			if (bPath != null) {
				String path = bPath.getString(EXTRA_PATH);
				Bitmap onion = BitmapFactory.decodeFile(path);
				if (onion != null) {
					onion = Bitmap.createScaledBitmap(onion, 
							(int)(onion.getWidth() * FingerDrawView.SCALE),
							(int)(onion.getHeight() * FingerDrawView.SCALE), 
							true
					);
					Point p = mDrawView.calcEdgeLineStart();

					mDrawView.setFullInitialBitmap(onion,
							(int)(p.x - FingerDrawView.SCALE * 300.0f),
							(int)(p.y - FingerDrawView.SCALE * 300.0f));
				}
			}
			
		}
		
		private void processNewPicture() {
			// The key string matches EXTRA_PICTURE_ARCHIVE. Missing ints read as 0, and the new
			// picture starts with one frame.
			Bundle b = getIntent().getBundleExtra("pic_archive");
			
			mBonePicture = new BonePicture();
			mBonePicture.mId = b.getInt(EXTRA_BONEPIC_ID);
			mBonePictureId = mBonePicture.mId;
			mBonePicture.addFrame();
			mDrawView.setPicture(mBonePicture);
			mStatesFragment.setPicture(mBonePicture);
			
			int edge = (int) (b.getInt(EXTRA_BONEPIC_LENGTH) * FingerDrawView.SCALE);
			mDrawView.mEdgeLength = edge;
			mControls.mHideBg = true;
		}
		
	    /**
	     * A blank background: the states toggle is hidden and the background control stays
	     * visible.
	     */
	    private void processNewBg() {
	    	mBackground = true;
	    	mDrawView.mBackground = true;
	    	mDrawView.setFullInitialBitmap(null);
	    	mControls.mHideBg = false;
	    	mToggleStatesSettings.setVisibility(View.GONE);
			
		}
	    
	    private void processEditBg() throws Exception {
	    	mBackground = true;
	    	mDrawView.mBackground = true;
	    	mToggleStatesSettings.setVisibility(View.GONE);
	    	
	    	// With no path, it starts from an empty history on a blank canvas. Otherwise bg.jpg
	    	// takes precedence and loads as a raster with the background control hidden. bg.svg is
	    	// replayed as a command history. If neither is present, nothing is loaded. doCreateBg
	    	// makes the same jpg check when saving.
	    	if ( TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_EDIT_BG_PATH)) ) {
	    		mControls.mHideBg = false;
				mDrawView.setHistory(new CommandsQueue());
	    		mDrawView.setFullInitialBitmap(null);
	    	} else {
	    		File f = new File(getIntent().getStringExtra(EXTRA_EDIT_BG_PATH));
		    	boolean hasBg = ZipUtils.hasFile(f.getAbsolutePath(), "bg.jpg");
		    	if (hasBg) {
		    		try {
		    			Bitmap b = ZipUtils.getBitmap(f, "bg.jpg");
						mDrawView.setFullInitialBitmap(b);
						mControls.mHideBg = true;
		    		} catch (Exception e) {
		    			throw e;
		    		}
		    		
		    	} else if (ZipUtils.hasFile(f.getAbsolutePath(), "bg.svg")) {
		    		try {
			    		ByteArrayOutputStream baos = ZipUtils.fetchFileAsByteArray(f.getAbsolutePath(), "bg.svg");
			    		mDrawView.setHistory(SVGHelper.readCommandsFromString(baos.toString("UTF-8")));
						mControls.mHideBg = false;
		    		} catch (Exception e) {
		    			throw e;
		    		}
		    	}
	    	}
	    }
	    
		private void processVectorCut(Bundle b) {
			// An empty path means the crop produced nothing, and nothing is added.
			String bitmapPath = b.getString(FingerPaint.EXTRA_PATH);
			if (!TextUtils.isEmpty(bitmapPath)) {
				Bitmap b2 = BitmapFactory.decodeFile(bitmapPath);
				int xpad = b.getInt(FingerPaint.EXTRA_XPAD, 0);
				int ypad = b.getInt(FingerPaint.EXTRA_YPAD, 0);
				// The pads are negated before placing the bitmap, so pads of 40 and 25 place it at
				// (-40, -25).
				xpad = -xpad;
				ypad = -ypad;
				mDrawView.addBitmapCommand(b2, xpad, ypad);
			}
		}

		    @Override
		    protected void onStart() {
		        super.onStart();
		        IntentFilter if1 = new IntentFilter();
		        if1.addAction(ACTION_COLOR_CHANGED);
		        LocalBroadcastManager.getInstance(this).registerReceiver(mFragmentsReceiver, if1);
		    }

		    @Override
		    protected void onStop() {
		        super.onStop();
		        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFragmentsReceiver);
		    }


			@Override
			protected void onDestroy() {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
				LocalBroadcastManager.getInstance(this).unregisterReceiver(mStateReceiver);
				super.onDestroy();
			}
		    
		    @Override
		    public void onCreateContextMenu(ContextMenu menu, View v,
		    		ContextMenu.ContextMenuInfo menuInfo) {
		    	Intent intent = new Intent();
			    int n = (Integer) v.getTag();
			    intent.putExtra("state", n);
		    	menu.add(0, 1, 0, getString(R.string.delete)).setIntent(intent);
		    }
		    
		    @Override
		    public boolean onContextItemSelected(MenuItem item) {
		    	int i = item.getIntent().getIntExtra("state", 0);
		    	switch (item.getItemId()) {
		    	case 1:
		    		mBonePicture.deleteFrame(i);
		    		mStatesFragment.update();
		    		Intent intent = new Intent(ACTION_STATE_CHANGED);
		            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		    		break;
		    	}
		    	return true;
		    }
		    
		    
		
}
