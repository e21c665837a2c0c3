/*
 * Plays the current scene full-screen in one of two modes, chosen by the EXTRA_VARSPEEDS intent
 * extra. The general mode shows a tap-to-replay overlay with optional author credits and a banner
 * or interstitial ad. The variable-speed mode shows a VariableSpeedFragment next to the player for
 * retiming frames. onCreate works out the scene, builds the matching overlay, wires the seek bar
 * and starts preparePreviewAsync. The PreviewWidget reports back through a Handler, and play and
 * stop switch the overlay buttons for each mode. Interstitial lifecycle forwarding happens only in
 * general mode, and only after mTryInterstitial has been set.
 */
package ru.prinoto.stickman;

import ads.AdFragmentInterface;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.editor2.widget2.VariableSpeedFragment;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.AdsUtils;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.widgets.PreviewWidget;

public class FullPreviewOld extends BaseRoboActivity implements View.OnClickListener {

	private static final String TAG = "FullPreview";
	public static final String ACTION_FULL_PATH = "ru.prinoto.stickman.PREVIEW_FULL_PATH";
	public static final String EXTRA_FULL_PATH = "full_path";
	public static final String EXTRA_AUTOEXIT = "autoexit";
	public static final String EXTRA_NOADS = "no_ads";
	public static final String EXTRA_CREDITS = "credits";
	public static final String EXTRA_VARSPEEDS = "varspeeds";
	
	/**
	 * Shared singleton holding the scene being previewed; applyVarSpeed writes the edited pivot
	 * points back into its current scene.
	 */
	protected SceneManager mSceneManager = SceneManager.getInstance();
	
	/**
	 * Kept so that onStop can cancel a running preparation and onStart can start a new one if that
	 * happened.
	 */
	private AsyncTask<Void, Void, Boolean> mTask;
	private boolean mAutoExit = false;
	private boolean mNoAds = false;
	private boolean mShowCredits = false;
	/**
	 * Set in onCreate before either overlay is built; almost every branch in play, stop, the
	 * handlers and the lifecycle methods reads it.
	 */
	private boolean mVarSpeedsMode = false;
	
	@InjectView(R.id.ad_cont) 
	private RelativeLayout mBannerCont;
	
	private VariableSpeedFragment mVarSpeedFragment;
	@InjectView(R.id.var_speed_cont) 
	private FrameLayout mVarSpeedCont;
	@InjectView(R.id.varspeed_apply) 
	private Button mVSApply;
	@InjectView(R.id.varspeed_replay) 
	private Button mVSPlay;
	
	@InjectView(R.id.scene_preview) 
	protected PreviewWidget mPreviewWidget;
	
	@InjectView(R.id.preview_timeline) 
	private SeekBar mProgress;
	
	@InjectView(R.id.tap_n_ad) 
	private LinearLayout mTapNAd;
	@InjectView(R.id.tap_replay) 
	private TextView mTap;
	
	@InjectView(R.id.preview_remove_ad) 
	private Button mRemoveAd;
	
	private AdFragmentInterface mAdFragment;
	
	/**
	 * True only when general mode decided to load an interstitial; it gates every
	 * InterstitialCallback lifecycle call and the back-press handoff.
	 */
	boolean mTryInterstitial = false;
	
	
	/**
	 * Copies the fragment's edited pivot points into the scene, then recreates the activity so
	 * onCreate rebuilds the overlay and prepares the preview again with the new timing.
	 */
	private void applyVarSpeed() {
		mSceneManager.getCurrentScene().mPivotPoints = mVarSpeedFragment.mPivotPoints;
		recreate();
	}
	
	/**
	 * Prepares preview frames off the UI thread, though movie scenes skip preparePreview entirely.
	 * A null result from preparePreview makes the task return false, which leads onPostExecute to
	 * show an error toast and finish.
	 */
	private void preparePreviewAsync() {
		mTask = new AsyncTask<Void, Void, Boolean>() {
				
			@Override
			protected void onPreExecute() {
				mProgress.setVisibility(View.GONE);
				// The tap overlay stays hidden in variable-speed mode, so status text is only
				// shown in general mode.
				if (!mVarSpeedsMode) {
					mTapNAd.setVisibility(View.VISIBLE);
					mTap.setText(R.string.preparing);
				}
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				if (!mPreviewWidget.getScene().isMovie()) {
					if (mPreviewWidget.preparePreview(mSceneManager.getCurrentScene()) == null) {
						return false;
					}
				}
				// Publishes with no values; onProgressUpdate only switches the status text to the
				// audio stage on the UI thread.
				publishProgress();
				return true;
			}
			
			@Override
			protected void onProgressUpdate(Void... values) {
				mTap.setText(R.string.preparing_audio);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					mProgress.setVisibility(View.VISIBLE);
					mPreviewWidget.updateViewportProps();
					mPreviewWidget.fitSceneIntoScreen();
					// A tap on the preview resumes from the current frame instead of restarting.
					mPreviewWidget.setOnSimpleClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							play(false);
						}});
					if (mVarSpeedsMode) {
						mVarSpeedCont.setVisibility(View.VISIBLE);
						mVarSpeedFragment.setPreparingStatus(false);
						mVSPlay.setVisibility(View.VISIBLE);
						mVSApply.setVisibility(View.GONE);
					} else {
						// The non-null tag is what lets a tap_replay click in onClick restart
						// playback. It stays null until preparation succeeds, so taps made while
						// "preparing" is shown do nothing.
						mTap.setTag(Boolean.TRUE);
						if (mShowCredits) {
							// Builds two HTML lines: the large author label and the scene's author
							// name, then the tap-to-replay hint below them.
							String text = String.format("<big>%1$s - %2$s</big><br>%3$s", 
									getString(R.string.author),
									mSceneManager.getCurrentScene().mMetadata.mAuthor,
									getString(R.string.tap_to_replay));
							mTap.setText(Html.fromHtml(text));
						} else 
							 mTap.setText(R.string.tap_to_replay);
						// General mode starts playing at once from frame 0; variable-speed mode
						// waits for the replay button.
						play(true);
					}
					
				} else {
					Toast.makeText(FullPreviewOld.this, getString(com.lansatro.newvp.R.string.error), Toast.LENGTH_SHORT).show();
					finish();
				}
				
			}
		};
		mTask.execute();
	}
	
	/**
	 * Copies the content behind the URI into a randomly named .ats file in
	 * StickmanApp.INTERNAL_UTIL. It then stores that path as EXTRA_FULL_PATH, so the path-loading
	 * branch of onCreate picks it up. On an IOException it finishes the activity.
	 */
	private void readFromUri(Uri data) {
		try {
			InputStream is = getContentResolver().openInputStream(data);
			File fResult = new File(StickmanApp.INTERNAL_UTIL, "" + new Random().nextInt() + ".ats");
			// Deleting first and then creating the file leaves an empty file at that name even if
			// an earlier run used the same random number.
			fResult.delete();
			fResult.createNewFile();
			IOUtils.copyLarge(is, new FileOutputStream(fResult));
			getIntent().putExtra(EXTRA_FULL_PATH, fResult.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			finish();
		}
	}
	
	/**
	 * Builds the variable-speed layout: the preview, its progress handler and the
	 * VariableSpeedFragment that edits the scene's pivot points.
	 */
	private void setupEffectsOverlay() {
		Scene scene = mSceneManager.getCurrentScene();
		try {
			// The injected views exist only after setContentView. If inflation fails, the activity
			// finishes before any of them is touched.
			setContentView(R.layout.full_preview2mode);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
		
		mPreviewWidget.setScene(scene);
		mPreviewWidget.updateViewportProps();
		mPreviewWidget.fitSceneIntoScreen();
		
		mVSPlay.setOnClickListener(this);
		mVSApply.setOnClickListener(this);
		
		// настроить VarSpeeds
		mVarSpeedCont.setVisibility(View.VISIBLE);
		mTapNAd.setVisibility(View.GONE);
		// Handler codes: 0 moves the seek bar and highlights the frame's parent index in the
		// fragment; 1 ends playback; 101 shows preparation percent; 2 restarts audio from index 0.
		mPreviewWidget.setHandler(new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 0) {
					mProgress.setProgress((int) ((mPreviewWidget.getProgress()) * 100));
					mVarSpeedFragment.hlFrame(mPreviewWidget.getScene().currentFrame().mStartParentIndex);
				} else if (msg.what == 1) {
					mVarSpeedCont.setVisibility(View.VISIBLE);
					stop();
				} else if (msg.what == 101) {
					// Integer percent, for example arg1 = 30 and arg2 = 120 gives 3000 / 120 = 25,
					// shown as "preparing 25%".
					int perc = msg.arg1 * 100 / msg.arg2;
					mTap.setText(getString(R.string.preparing) + " " + perc + "%");
				} else if (msg.what == 2) {
					mPreviewWidget.playVideoAudio(0);
				}	
				return true;
			}
		}));
		mVarSpeedFragment = new VariableSpeedFragment();
		// The scene's points and frame count go into the fragment, and the returned list replaces
		// scene.mPivotPoints, so the scene and the fragment start from the same points.
		scene.mPivotPoints = mVarSpeedFragment.setPivotPoints(scene.mPivotPoints, scene.getFramesNumber(), false);
		mVarSpeedFragment.mHlFrame = 0;
		// Uses the platform fragment manager, while the ad fragment in setupGeneralOverlay uses
		// the support one.
		getFragmentManager().beginTransaction().add(R.id.var_speed_frame_cont, mVarSpeedFragment).commit();
		mVSApply.setVisibility(View.GONE);
		mVSPlay.setVisibility(View.GONE);
		
		// Any message from the fragment counts as an edit: replay is hidden and apply is shown, so
		// the new timing has to be applied before it can be replayed.
		mVarSpeedFragment.mEventHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				mVSPlay.setVisibility(View.GONE);
				mVSApply.setVisibility(View.VISIBLE);
				return true;
			}
		});
	}
	
	/**
	 * Builds the plain preview layout, adds the banner fragment, reads the credits, auto-exit and
	 * no-ads extras, and decides between a banner and an interstitial.
	 */
	private void setupGeneralOverlay() {
		Scene scene = mSceneManager.getCurrentScene();
		try {
			setContentView(R.layout.full_preview2mode);
			
			mAdFragment = new AdmobFragment();
			Fragment f = ((Fragment)mAdFragment);
			// Retained so the ad fragment instance outlives configuration changes.
			f.setRetainInstance(true);
			getSupportFragmentManager().beginTransaction().add(R.id.ad_fragment_subst, f).commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
		
		mPreviewWidget.setScene(scene);
		mPreviewWidget.updateViewportProps();
		mPreviewWidget.fitSceneIntoScreen();

		mVarSpeedCont.setVisibility(View.GONE);
		mTapNAd.setVisibility(View.VISIBLE);
		
		mShowCredits = getIntent().getBooleanExtra(EXTRA_CREDITS, false);
		// Credits are shown only when they were requested and the scene has a non-empty author.
		mShowCredits &= !TextUtils.isEmpty(scene.mMetadata.mAuthor);
		
		mAutoExit = getIntent().getBooleanExtra(EXTRA_AUTOEXIT, false);
		// Ads are suppressed by the global hideAds switch, by EXTRA_NOADS, or whenever auto-exit
		// is on.
		mNoAds = AdsUtils.hideAds() || getIntent().getBooleanExtra(EXTRA_NOADS, false) || mAutoExit;
		
		mTap.setOnClickListener(this);
		mRemoveAd.setOnClickListener(this);
		mRemoveAd.setVisibility(View.GONE);
		
		mPreviewWidget.setHandler(new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 0) {
					mProgress.setProgress((int) ((mPreviewWidget.getProgress()) * 100));
				} else if (msg.what == 1) {
					// At the end of playback an auto-exit preview closes. Otherwise the replay
					// overlay returns, with an interstitial if one was chosen and has loaded.
					stop();
					if (mAutoExit) {
						finish();
					} else {
						mTapNAd.setVisibility(View.VISIBLE);
						if (mNoAds) {
							mRemoveAd.setVisibility(View.GONE);
						} 
						else {
							mRemoveAd.setVisibility(View.VISIBLE);
							boolean showFull = false;
							// The banner container is hidden only when the interstitial path was
							// taken below, so that is the only case in which an interstitial is
							// considered here.
							if (!mNoAds && mBannerCont.getVisibility() == View.GONE) {
								showFull = AdsUtils.shouldLoadInterstitial();
							}
							
							if (showFull) {
								if (InterstitialCallback.isLoaded()) {
									InterstitialCallback.show(FullPreviewOld.this);
									// Tells AdsUtils the ad was shown; a failed load reports false
									// through the delegate set up in InterstitialCallback.init.
									AdsUtils.onInterstitialShown(true);
								}
							}
						}
					}
				} else if (msg.what == 101) {
					int perc = msg.arg1 * 100 / msg.arg2;
					mTap.setText(getString(R.string.preparing) + " " + perc + "%");
				} else if (msg.what == 2) {
					mPreviewWidget.playVideoAudio(0);
				}	
				return true;
			}
		}));
		
		// Either the banner stays or, when an interstitial should load, the banner is hidden, the
		// ad SDK is started and the ad is cached.
		if (mNoAds) {
			mBannerCont.setVisibility(View.GONE);
		} else {
			if (AdsUtils.shouldLoadInterstitial()) {
				mBannerCont.setVisibility(View.GONE);
				InterstitialCallback.init(this);
				InterstitialCallback.doLoad(this);
				mTryInterstitial = true;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// The ad SDK gets the back press first only when an interstitial was tried; if it does not
		// consume it, default back handling runs.
		if (mVarSpeedsMode || !mTryInterstitial) {
			super.onBackPressed();
		} else {
			if (!InterstitialCallback.onBackPressed()) {
				super.onBackPressed();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.preview_remove_ad:
			startActivity(IntentConnections.purchase());
			break;
		case R.id.tap_replay:
			// Ignored until preparation has succeeded and set the tag.
			if (mTap.getTag() != null)
				play(true);
			break;
		case R.id.varspeed_replay:
			// Restarts from frame 0 only when the scene has reached its end; otherwise it resumes
			// from the current index.
			play(mPreviewWidget.getScene().isEnd());
			break;
		case R.id.varspeed_apply:
			applyVarSpeed();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// A data URI is first copied to a local file, which adds EXTRA_FULL_PATH for the branch
		// below.
		if (getIntent().getData() != null) {
			readFromUri(getIntent().getData());
		}
		
		// A path extra replaces SceneManager's current scene with the loaded one. Without it,
		// whatever scene is already current gets previewed. If loading throws or returns null, the
		// activity finishes.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_FULL_PATH)) {
			String path = getIntent().getStringExtra(EXTRA_FULL_PATH);
			Scene s = null;
			try {
				s = mSceneManager.getSceneFromPath(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (s == null) {
				finish();
				return;
			}
			mSceneManager.setCurrentScene(s);
		} 

		// With fewer than two frames there is nothing to animate, so the activity closes.
		if (mSceneManager.getCurrentScene().getFramesNumber() < 2) {
			finish();
			return;
		}
		
		mVarSpeedsMode = getIntent().getBooleanExtra(EXTRA_VARSPEEDS, false);
		if (mVarSpeedsMode) {
			setupEffectsOverlay();
		} else {
			setupGeneralOverlay();
		}
		
		
		// mProgress is only injected once setContentView has run in the overlay setup, so null
		// means that setup failed or returned early.
		if (mProgress == null) {
			finish();
			Toast.makeText(this, "Inflating error 158", Toast.LENGTH_LONG).show();
			return;
		}
		
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek. Programmatic setProgress calls from the handler arrive
				// with fromUser false, so they do not feed back into the widget.
				if (fromUser) {
					mPreviewWidget.setProgress(progress);
					if (mVarSpeedsMode)
						mVarSpeedFragment.hlFrame(
								mPreviewWidget.getScene()
								.getFrameByIndex(mPreviewWidget.getScene().getCurrentIndex()).mStartParentIndex);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Dragging stops playback, so the playback handler no longer moves the seek bar
				// while the user drags.
				stop();
				if (!mVarSpeedsMode)
					mTapNAd.setVisibility(View.GONE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
		});
		
		preparePreviewAsync();
		
		Analytics.screenView("preview");

	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!mVarSpeedsMode && mTryInterstitial)
			InterstitialCallback.onDestroy(this);
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		if (!mVarSpeedsMode && mTryInterstitial)
			InterstitialCallback.onPause(this);
		stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mVarSpeedsMode && mTryInterstitial)
			InterstitialCallback.onResume(this);
	}
	
	/**
	 * Leaves the bundle untouched, so nothing from this activity is saved for recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
	}
	
	@Override
	protected void onStart() {
		// If super.onStart throws, the activity finishes instead of crashing.
		try {
			super.onStart();
		} catch (Throwable t) {
			t.printStackTrace();
			finish();
			return;
		}
		
		// Starts preparation again if onStop cancelled it.
		if (mTask != null && mTask.isCancelled()) {
			preparePreviewAsync();
		}
		
		if (!mVarSpeedsMode) {
			if (mTryInterstitial)
				InterstitialCallback.onStart(this);
			if (mAdFragment != null && !mNoAds) {
				// Banner refreshes are limited to one per 60 seconds across instances by the
				// static AdmobFragment.mLastLoaded. For example, 45 s since the last load skips
				// the refresh, while 61 s refreshes and resets the timestamp.
				if ((System.currentTimeMillis() - AdmobFragment.mLastLoaded) / 1000 > 60) {
					AdmobFragment.mLastLoaded = System.currentTimeMillis();
					mAdFragment.refresh();
				}
			}
		}
	}
	
	@Override
	protected void onStop() {
		try {
			super.onStop();
		} catch (Throwable t) {
			t.printStackTrace();
			finish();
			return;
		}
		if (!mVarSpeedsMode && mTryInterstitial)
			InterstitialCallback.onStop(this);
		// Cancels only a task that is still running, which onStart then detects through
		// isCancelled.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (StickmanApp.getSettings().mFullScreen)
			UIUtils.makeFullScreen(hasFocus, this);
	}
	
	/**
	 * Starts audio and video at index 0, or at the scene's current index when resuming, then hides
	 * the controls that only make sense while stopped.
	 */
	public void play(boolean fromStart) {
		mPreviewWidget.playVideoAudio(fromStart ? 0 : mPreviewWidget.getScene().getCurrentIndex());
		mProgress.setVisibility(View.VISIBLE);
        if (mVarSpeedsMode) {
        	mVSPlay.setVisibility(View.GONE);
        } else {
        	mTapNAd.setVisibility(View.GONE);
        	mRemoveAd.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Stops the widget. In variable-speed mode it then shows apply if the fragment was edited, or
	 * replay if it was not.
	 */
	public void stop() {
		mPreviewWidget.stopAll();
		if (mVarSpeedsMode) {
			if (mVarSpeedFragment.mTampered) {
				mVSApply.setVisibility(View.VISIBLE);
				mVSPlay.setVisibility(View.GONE);
			} else {
				mVSApply.setVisibility(View.GONE);
				mVSPlay.setVisibility(View.VISIBLE);
			}
		}
		
	}

}
