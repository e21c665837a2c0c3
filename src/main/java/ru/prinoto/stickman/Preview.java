/*
 * Abstract base activity for scene previews. It closes itself when SceneManager has no current
 * scene and otherwise hands scene preparation and a Handler to the injected preview widget.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.os.Handler;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.ScrProps;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.PreviewWidget;

public abstract class Preview extends BaseRoboActivity {

	@InjectView(R.id.scene_preview)
	protected PreviewWidget mPreviewWidget;
	
	protected SceneManager mSceneManager = SceneManager.getInstance();
	
	/**
	 * The empty body does not call super, so nothing is saved into outState.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ScrProps.initialize(this.getApplicationContext());
		
		// finish() only requests closing, so onCreate still returns normally after it.
		if (mSceneManager.getCurrentScene() == null) {
			finish();
		}
	}
	
    public Scene preparePreview(Scene scene) {
    	return mPreviewWidget.preparePreview(scene);
    }
    
    public void setHandler(Handler handler) {
    	mPreviewWidget.setHandler(handler);
    }
}
