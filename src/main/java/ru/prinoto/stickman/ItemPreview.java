/*
 * Shows one item placed at the centre of the default scene in a StickmanView. The item is chosen
 * by name or by file path from the intent extras. A path is first moved into the custom items
 * directory as name.ati and then looked up by that name through Manifest. With neither extra
 * present, the activity logs and finishes.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.util.Log;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;

import java.io.File;
import java.io.IOException;

import roboguice.activity.RoboActivity;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.widgets.StickmanView;

public class ItemPreview extends RoboActivity {

	public static final String ITEM_EXTRA = "item";
	public static final String ITEM_EXTRA_PATH = "path";
	
	private SceneManager mSceneManager = SceneManager.getInstance();
	
	private StickmanView mStickmanView;
	
	/**
	 * Copies the file into the custom items directory under the name from EntryActivity.getName,
	 * deletes the source and returns that name for the Manifest lookup.
	 */
	private String processItem(String path) throws IOException {
		String name = EntryActivity.getName(path);
		
		File src = new File(path);
		File f = new File(StickmanApp.getCustomItemsDir(), name + ".ati");
		// Skipping the copy when source and target have the same absolute path keeps the file from
		// being copied onto itself and then deleted.
		if (!f.getAbsolutePath().equals(src.getAbsolutePath())) {
			FileUtils.copyFile(src, f, true);
			src.delete();
		}

		return name;
	}
	
	/**
	 * Centre in view units: default scene size divided by twice the ScrProps multiplier, for
	 * example width 800 with multiplier 2 gives x = 800 / 4 = 200.
	 */
	private static float[] screenCenter() {
		SceneSize sz = SceneSize.getDefault();
		return new float[] { sz.w / (2f*ScrProps.getMultiplier()), 
                             sz.h / (2f*ScrProps.getMultiplier()) };
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtils.basicWindowSetup(this);
		mStickmanView = new StickmanView(this);
		mStickmanView.mIsItemPreview = true;
		Scene scene = mSceneManager.getDefaultScene();
		mStickmanView.setScene(scene);
		setContentView(mStickmanView);
		
		Manifest.Item item = null;
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey(ITEM_EXTRA)) {
			String name = extras.getString(ITEM_EXTRA);
			item = Manifest.getInstance().makeCustomItemByName(name);
		} else if (extras.containsKey(ITEM_EXTRA_PATH)) {
			String itemPath = extras.getString(ITEM_EXTRA_PATH);
			try {
				String basePath = processItem(itemPath);
				item = Manifest.getInstance().makeCustomItemByName(basePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("stickman.ItemPreview", "no item");
			finish();
			return;
		}
		
		// When processItem threw, item stays null and the default scene is shown with nothing
		// placed.
		if (item != null) {
			float[] sc = screenCenter();
			scene.instantiateItem(item, new UPoint(sc[0], sc[1]), scene.currentFrame());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Forces a redraw so the placed item appears after returning to the activity.
		mStickmanView.invalidate();
	}
	
}
