/*
 * Singleton holding the editor's model selection and background-editing settings, along with the
 * Intent extra keys used to pass them. getStack picks the active command list in a fixed order:
 * the background's commands first, then the bone's active frame, then the plain stack, and it
 * throws if none of these is set. setBackground and setBgMode post EventBus events so subscribers
 * can refresh. init reads the mode, the background path and name, and the working directory from
 * the launching Intent.
 */
package ru.prinoto.stickman.editor2.vector;

import android.content.Intent;
import android.text.TextUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.events.EditorStateUpdated;
import ru.prinoto.stickman.editor2.events.ModelUpdated;

public class State {

	public static final State sInstance = new State();
	
	public static final String ACTION_BG_COLOR = "bg_color";
	public static final String EXTRA_BG_COLOR = "bg_color_extra";
	public static final String EXTRA_EDIT_BG_NAME = "edit_bg_name";
	public static final String EXTRA_EDIT_BG_PATH = "edit_bg_path";
	public static final String EXTRA_BONEPIC_LENGTH = "edge_length";
	public static final String EXTRA_BONEPIC_ID = "edge_id";
	public static final String EXTRA_EDGE_BUNDLE = "edge_bundle";
	public static final String EXTRA_META = "meta";
	public static final String EXTRA_SVG_PATH = "svg_path";
	public static final String EXTRA_PICTURE_ARCHIVE = "pic_archive";
	public static final String EXTRA_PICTURE_ARCHIVE_MANIFEST = "pic_archive_manifest";
	public static final String EXTRA_ONION_PATH = "onion_path";
	public static final String EXTRA_BG = "draw_bg";
	public static final String EXTRA_BM_PATH = "path";
	public static final String EXTRA_PATH = "path";
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_YPAD = "ypad";
	public static final String EXTRA_XPAD = "xpad";
	public static final String EXTRA_TEMP_DIR = "temp_dir";
	
	public boolean mBgMode = false;
	/**
	 * Used only when neither a background nor a bone is set. initPureStack creates it.
	 */
	public CommandStack mPureStack;
	public Bg2 mBackground;
	public String mBgPath;
	public String mBgName;
	public File mDir;
	public VectorBone mBone;
	public String mMeta;
	
	public int getFillColor() {
		// Returns 0, which is transparent, when no background is loaded.
		return mBackground == null ? 0 : mBackground.mFillColor;
	}
	
	public CommandStack getStack() {
		CommandStack ret = null;
		if (mBackground == null) {
			if (mBone == null) {
				if (mPureStack != null) {
					ret = mPureStack;
				} else {
					// Thrown when no model has been set up. Callers must set a background or bone,
					// or call initPureStack, first.
					throw new IllegalStateException();
				}
			} else {
				ret = mBone.activeFrame().mCommands;
			}
		} else {
			ret = mBackground.mCommands;
		}
		return ret;
	}
	
	/**
	 * Common initialization method (after or before model is created)
	 * @param i
	 */
	public void init(Intent i) {
		// Goes through setBgMode, so init also posts EditorStateUpdated.
		setBgMode(i.getBooleanExtra(EXTRA_BG, false));
		
		mBgPath = i.getStringExtra(EXTRA_EDIT_BG_PATH);
		mBgName = i.getStringExtra(EXTRA_EDIT_BG_NAME);
		String tmp = i.getStringExtra(EXTRA_TEMP_DIR);

		// TODO why here
		mDir = new File(TextUtils.isEmpty(tmp) ? AppStatic.EXTERNAL_UTIL_DIR : tmp);
	}

	public void initPureStack() {
		mPureStack = new CommandStack();
	}
	
	public void setBackground(Bg2 bg2) {
		mBackground = bg2;
		// The bone is cleared when a background is set, and listeners are told through
		// ModelUpdated that the model changed.
		mBone = null;
		EventBus.getDefault().post(new ModelUpdated(true));
	}
	
	public void setBgMode(boolean enabled) {
		mBgMode = enabled;
		EventBus.getDefault().post(new EditorStateUpdated());
	}
}
