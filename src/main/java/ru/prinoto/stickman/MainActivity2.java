/*
 * Runs the main editing screen of a frame-by-frame stick figure animator. It binds the canvas, the
 * frame seek bar, the toolbar and the side drawer to the current Scene held by the SceneManager
 * singleton, and sends toolbar and drawer taps through one onClick switch that always ends in
 * updateWidgets. Four embedded panels (item chooser, unit properties, present units, frame ops)
 * share one container and are tracked in a tag map, so at most one is shown at a time. Setup that
 * needs measured views, including the first-launch tutorial and sizing an empty scene, runs once
 * from a global layout listener. Other screens are started with intents, and saving goes through a
 * prompt dialog that sends a local broadcast when it finishes.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.CommonDialog;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ui.FullscreenHint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.audio.SoundMakerActivity;
import ru.prinoto.stickman.background.BackgroundUtils;
import ru.prinoto.stickman.background.BgAnimatorActivity2;
import ru.prinoto.stickman.background.BgChooserFragment;
import ru.prinoto.stickman.camera.CameraAnimatorActivity;
import ru.prinoto.stickman.share.ShareFragment;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SceneOps;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.UndoManager;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitAnimation;
import ru.prinoto.stickman.utils.AppRater2;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.utils.ManifestUtils;
import ru.prinoto.stickman.widgets.RangeCallback;
import ru.prinoto.stickman.widgets.RangeOpsFragment;
import ru.prinoto.stickman.widgets.ScreenFlash;
import ru.prinoto.stickman.widgets.SeekFramesBar;
import ru.prinoto.stickman.widgets.StickmanView;
import ru.prinoto.stickman.widgets.Tutorials;

/**
 * Also serves as the IRangeDialog host: showRangeDialog below opens the frame range picker either
 * for a unit animation or for the scene's active range.
 */
public class MainActivity2 extends BaseRoboActivity implements View.OnClickListener, IRangeDialog {

    /**
     * Boolean intent extra read by the layout listener. When true the screen runs the simple
     * tutorial, where only the canvas is usable. The play-from-hint path sets it to false before
     * recreating the activity.
     */
    public static final String EXTRA_FIRST_LAUNCH = "first_launch";

    /**
     * Boolean intent extra. When true, onCreate opens the preview at once with auto-exit on and
     * ads skipped.
     */
    public static final String EXTRA_LAUNCH_DEMO = "demo";

    /**
     * String intent extra naming an embedded background. It is applied only when the scene is
     * empty, and it is processed off the UI thread at the scene size computed in the layout
     * listener.
     */
    public static final String EXTRA_LOAD_BG = "load_bg";

    @InjectView(R.id.scene_view)
    public StickmanView mStickmanView;

    @InjectView(R.id.frame_seekbar)
    private SeekFramesBar mSeekBar;

    @InjectView(R.id.btn_fwd)
    private ImageButton mNextFrame;

    @InjectView(R.id.btn_back)
    private ImageButton mPrevFrame;

    @InjectView(R.id.main_btn_undo)
    private Button mUndoBtn;

    @InjectView(R.id.main_btn_insert)
    private Button mInsert;

    @InjectView(R.id.main_btn_play)
    private Button mAnimate;

    @InjectView(R.id.main_btn_props)
    private Button mEdit;

    @InjectView(R.id.main_btn_frame)
    private Button mFrames;

    @InjectView(R.id.main_btn_nav)
    private ImageButton mNavBtn;

    @InjectView(R.id.drawer_layout)
    public DrawerLayout mDrawerLayout;

    @InjectView(R.id.fragment_cont)
    public FrameLayout mFragmentCont;

    @InjectView(R.id.scr_flash)
    public ScreenFlash mFlash;

    @InjectView(R.id.fs_hint)
    public FullscreenHint mFullscreenHint;

    @InjectView(R.id.seekbar_margin)
    public View mFramesContainer;

    @InjectView(R.id.controls)
    private LinearLayout mControls;

    @InjectView(R.id.main_sidebar_save)
    public Button mSidebarSave;

    @InjectView(R.id.main_sidebar_settings)
    public Button mSidebarSettings;

    @InjectView(R.id.main_sidebar_camera)
    public Button mCamera;

    @InjectView(R.id.main_sidebar_bg)
    private Button mBackground;

    @InjectView(R.id.main_sidebar_audio)
    private Button mAddAudio;

    @InjectView(R.id.main_sidebar_props)
    public Button mSidebarSceneProps;

    @InjectView(R.id.main_sidebar_constr)
    public Button mSidebarConstr;

    @InjectView(R.id.main_sidebar_tutorials)
    public Button mHelp;

    @InjectView(R.id.main_sidebar_share)
    public Button mSidebarStepShare;

    @InjectView(R.id.main_sidebar_varspeeds)
    private Button mVarSpeeds;

    /**
     * mCurrentScene is first read when the activity is constructed, and reloadScene reads it again
     * in onCreate, so the field follows the manager's current scene at creation time.
     */
    private SceneManager mSceneManager = SceneManager.getInstance();
    private Scene mCurrentScene = mSceneManager.getCurrentScene();

    /**
     * Maps the tags items, unit, scene and frame to the embedded panels. getShownFragment,
     * getFragmentTag, hideAllFragments and showSingleFragment all walk this map, so a panel that
     * is not in it is never hidden or reported as shown.
     */
    Map<String, Fragment> mFragments = new HashMap<String, Fragment>();

    private ItemChooserFragment2 mItemsFragment;
    private UnitPropertiesFragment2 mPropsFragment;
    private PresentUnitsFragment mSceneFragment;
    private SharedPreferences mPrefs;
    private GlobalLayoutListener mListener;
    /**
     * When true, the layout listener sizes the scene to the free screen width, rescales the
     * content and moves it to the bottom-right corner, and the play button skips ads.
     */
    private boolean mOnboardingMode = false;
    /**
     * True while the first-launch tutorial runs. It is read from EXTRA_FIRST_LAUNCH inside the
     * layout listener, so it stays false until the first layout pass.
     */
    private boolean mSimpleTutorial = false;

    /**
     * Counts bone drags during the simple tutorial. Checks use exact equality: the toast fires at
     * 3 and the seek bar and hint appear at 6, and later moves trigger nothing.
     */
    private int mTutorialBonesMoved = 0;


    //////////////////////////////
    //////////////////////////////
    //////////////////////////////
    /////////// onCreate
    //////////////////////////////
    //////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The injected views are available only after the content view is set. reloadScene then
        // binds the seek bar and canvas to the scene before setListeners attaches the undo
        // callback to that same scene.
        setContentView(R.layout.main);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        reloadScene();

        setListeners();

        registerForContextMenu(mStickmanView);

        // retreive fragments from the manager and add them to the mFragments map
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.items_fragment);
        if (frag != null)
            mItemsFragment = (ItemChooserFragment2) frag;

        frag = getSupportFragmentManager().findFragmentById(R.id.props_fragment);
        if (frag != null)
            mPropsFragment = (UnitPropertiesFragment2) frag;

        frag = getSupportFragmentManager().findFragmentById(R.id.scene_fragment);
        if (frag != null)
            mSceneFragment = (PresentUnitsFragment) frag;

        frag = getSupportFragmentManager().findFragmentById(R.id.frame_ops_fragment);
        if (frag != null)
            mFrameOpsFragment = (FrameOpsFragment) frag;

        // The face picker is a dialog fragment created here rather than found in the layout. It is
        // not put into mFragments, so hideAllFragments never touches it.
        mFacesFragment = new SelectFaceFragment();

        mFragments.put("items", mItemsFragment);
        mFragments.put("unit", mPropsFragment);
        mFragments.put("scene", mSceneFragment);
        mFragments.put("frame", mFrameOpsFragment);

        // The listener carries the setup that needs real view sizes. Widths and heights are still
        // zero during onCreate, so that work waits for the first layout.
        mListener = new GlobalLayoutListener();

        scheduleUpdateControls();

        // retain fragments
        for (String tag : mFragments.keySet()) {
            mFragments.get(tag).setRetainInstance(true);
        }

        // Panels start hidden on phones or when the scene already has content. Only a tablet with
        // an empty scene opens the item chooser straight away.
        if (!EnvUtils.isTablet() || !mCurrentScene.isEmpty()) {
            hideAllFragments();

        } else {
            insertItem();
        }

        if (getIntent().getBooleanExtra(EXTRA_LAUNCH_DEMO, false)) {
            startPlay(true, true);
        }

        mFullscreenHint.mDoNotShow.setText(R.string.do_not_show_tutorial);
        // Hides the hint overlay and switches tips off through TipsList, so later triggerHint
        // calls guarded by TipsList.shouldShow are skipped.
        mFullscreenHint.mDoNotShow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFullscreenHint.setVisibility(View.GONE);
                TipsList.turnOff();
            }
        });

        mCurrentScene.ffToStart();

        // Toolbar buttons get typeface 3 here, while sidebar buttons get font 2 in setListeners.
        Button[] toChange = {
                mAnimate,
                mInsert,
                mFrames,
                mUndoBtn,
                mEdit
        };

        for (Button b : toChange) {
            b.setTypeface(Fonts.getTypeface(3));
        }

        Analytics.screenView("main");
    }

    /**
     * Runs the one-time setup that depends on layout: it positions the panel container, then
     * either enters the simple tutorial or prepares the scene size, background and onboarding
     * content.
     */
    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            // Removes itself first so the body runs once per scheduleUpdateControls call. Global
            // layout events fire on every layout pass, and without this the scene would be resized
            // and moved again each time.
            findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(this);

            // On phones in portrait the panel container is pinned to the right edge and fills the
            // height between the toolbar and the seek bar with 10px gaps. For example, a 120px
            // toolbar and a 90px seek bar give a top margin of 130 and a bottom margin of 100.
            if (!EnvUtils.isTablet() && !EnvUtils.isLandscape(MainActivity2.this)) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, mControls.getHeight() + 10, 0, mSeekBar.getHeight() + 10);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mFragmentCont.setLayoutParams(params);
            }

            mSimpleTutorial = getIntent().getBooleanExtra(EXTRA_FIRST_LAUNCH, false);
            // The tutorial locks the drawer closed, hides the seek bar, toolbar and panels, and
            // turns off handlers, gestures and scene movement. Dragging bones is then the only
            // thing left to do, and onBoneMoved counts those drags.
            if (mSimpleTutorial) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mFramesContainer.setVisibility(View.GONE);
                mControls.setVisibility(View.GONE);
                mFragmentCont.setVisibility(View.GONE);
                mStickmanView.mUseHandlers = false;
                mStickmanView.mAllowGestures = false;
                mStickmanView.mAllowSceneMovements = false;
                mStickmanView.updateViewportProps();
                mStickmanView.invalidate();
                UIUtils.niceToast(MainActivity2.this, getString(R.string.move_me), Toast.LENGTH_LONG);

            } else {
            boolean nocurrent = mCurrentScene.isEmpty();
            // Width is the screen width minus both side columns, each widened by a scaled 10
            // units, divided by the screen multiplier. For example, screen 1920, controls 200,
            // seek bar 100, end column 20 and multiplier 2 give (1920 - 220 - 120) / 2 = 790.
            if (mOnboardingMode || nocurrent) {
                int endColumnW = ScrProps.scale(10);

                int controlsW = mControls.getWidth() + endColumnW;
                int framesW = mFramesContainer.getWidth() + endColumnW;
                // Starts from the size with id 9 and then replaces its width and height with
                // values that fit this screen.
                mCurrentScene.mSize = SceneSize.findById(9);
                mCurrentScene.mSize.w = (int) ((ScrProps.screenWidth - controlsW - framesW) / ScrProps.getMultiplier());
                // Height is two thirds of the width, with the integer division done first: a width
                // of 790 gives 790 / 3 = 263, times 2 = 526.
                mCurrentScene.mSize.h = mCurrentScene.mSize.w / 3 * 2;
            }

            if (nocurrent) {
                if (getIntent().hasExtra(EXTRA_LOAD_BG)) {
                    // Processing the background can be slow, so it runs in doInBackground behind a
                    // progress dialog. It uses the scene size set just above, which is why this
                    // block comes after the sizing.
                    new AsyncTask<String, Void, String>() {

                        ProgressDialog mPd = new ProgressDialog(MainActivity2.this);

                        @Override
                        protected String doInBackground(String... bgs) {
                            return BgChooserFragment.processEmbeddedBg(bgs[0], mCurrentScene.mSize.w, mCurrentScene.mSize.h);
                        }

                        @Override
                        protected void onPostExecute(String bgName) {
                            // Runs on the UI thread, so the scene and view can be updated
                            // directly. The background is set only on the current frame.
                            mCurrentScene.currentFrame().setBg(bgName);
                            BackgroundUtils.sAsyncThumbsCache.get(bgName);

                            mPd.dismiss();
                            mStickmanView.updateViewportProps();
                            mStickmanView.invalidate();
                        }

                        @Override
                        protected void onPreExecute() {
                            mPd.setMessage(getString(R.string.loading));
                            mPd.show();
                        }
                    }.execute(getIntent().getStringExtra(EXTRA_LOAD_BG));
                }
            } else if (mOnboardingMode) {
                // Scales the content around its bounding-box centre so its height becomes the
                // scene height divided by 1.5. For example, scene height 526 gives a target of
                // about 350.7, and a box 200 high gets a scale of about 1.75.
                RectF rf = mCurrentScene.currentFrame().joinedBB();
                float[] center = {
                        rf.centerX(),
                        rf.centerY()
                };

                float desiredH = mCurrentScene.mSize.h / 1.5F;
                float scale = desiredH / rf.height();
                SceneOps.scale(mCurrentScene, scale, center);

                // The bounding box is measured again because scaling changed it. The move then
                // puts the box's bottom-right corner on the scene's bottom-right corner; a 790x526
                // scene with box right 500 and bottom 400 moves by (290, 126).
                rf = mCurrentScene.currentFrame().joinedBB();
                float dx = mCurrentScene.mSize.w - rf.right;
                float dy = mCurrentScene.mSize.h - rf.bottom;
                SceneOps.moveBy(mCurrentScene, dx, dy);

                // Replaces the text of every unit of type bubble in every frame, not only the
                // current one, so the prompt stays the same through the animation.
                String text = getString(R.string.press_blue);
                for (Frame fr : mCurrentScene.mFrames) {
                    for (Unit u : fr.getUnits()) {
                        if ("bubble".equals(u.getType())) {
                            ((SpeechBubble) u).setText(text);
                        }
                    }
                }
            }

            // Puts the seek bar on the first index of the active range, which onStart has set to
            // the current frame. The view is then refreshed for the new scene size.
            mSeekBar.setActiveFrameIndex(mCurrentScene.getActiveRange()[0], false);
            mStickmanView.updateViewportProps();
            mStickmanView.invalidate();
            }
        }
    }

    /**
     * Registers the one-time layout listener only while the observer is alive, because registering
     * on a dead ViewTreeObserver throws.
     */
    private void scheduleUpdateControls() {
        ViewTreeObserver observer = findViewById(android.R.id.content).getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(mListener);
        }
    }


    /**
     * Wires the toolbar and sidebar buttons to onClick, and connects the seek bar, canvas and undo
     * manager so that changes made in any of them refresh the widgets.
     */
    private void setListeners() {

        mNextFrame.setOnClickListener(this);
        mPrevFrame.setOnClickListener(this);
        mUndoBtn.setOnClickListener(this);
        mInsert.setOnClickListener(this);
        mAnimate.setOnClickListener(this);
        mEdit.setOnClickListener(this);
        mNavBtn.setOnClickListener(this);
        mFrames.setOnClickListener(this);

        TextView[] sidebarButtons = {
            mSidebarSave,
            mSidebarSceneProps,
            mSidebarSettings,
            mSidebarStepShare,
            mAddAudio,
            mBackground,
            mVarSpeeds,
            mSidebarConstr,
            mHelp,
            mCamera,
        };

        for (TextView button : sidebarButtons) {
            Fonts.setFont(button, 2);
            button.setOnClickListener(this);
        }

        // The help button is hidden for one build type.
        if (BuildType.isKDDI()) {
            mHelp.setVisibility(View.GONE);
        }

        mSeekBar.setOnSeekListener(new SeekFramesBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekFramesBar seekBar, int progress, boolean fromUser) {

                // Only drags by the user change the frame. Progress changes set in code are
                // ignored, so they do not loop back into setFrame.
                if (fromUser) {
                    // The old index is captured before setFrame so the canvas can be told both the
                    // old and the new frame.
                    int prevIndex = mCurrentScene.getCurrentIndex();
                    mCurrentScene.setFrame(progress);

                    mStickmanView.onFrameChanged(prevIndex, progress);
                    updateWidgets();

                    if (mFrameOpsFragment != null) {
                        mFrameOpsFragment.updateUI();
                    }
                }

            }
        });

        mStickmanView.setOnSelectedListener(new StickmanView.OnItemsChangedListener() {
            @Override
            public void onSelected(Unit newActiveItem) {
                updateWidgets();
                // The panel follows the selection. If the unit or scene panel is open, showProps
                // switches to unit properties when a unit is selected and to the scene list when
                // none is.
                String tag = getFragmentTag(getShownFragment());
                if ("unit".equals(tag) || "scene".equals(tag)) {
                    showProps();
                }
            }

            @Override
            public void onUnitPresenceChanged(Unit item, boolean present) {

            }

            @Override
            public void onBoneMoved(Unit item, UPoint res, float dx, float dy) {
                // Outside the tutorial, bone moves have no effect on this activity.
                if (mSimpleTutorial) {
                    mTutorialBonesMoved++;
                    if (mTutorialBonesMoved == 3) {
                        UIUtils.niceToast(MainActivity2.this, getString(R.string.move_me_more), Toast.LENGTH_SHORT);

                    } else if (mTutorialBonesMoved == 6) {
                        mFramesContainer.setVisibility(View.VISIBLE);
                        triggerHint(1001);
                    }
                }
            }
        });

        // Frame additions and clean events from the scene's undo manager refresh the seek bar's
        // frame list and the button states.
        mCurrentScene.getUndoManager().setCallback(new UndoManager.Callback() {

            @Override
            public void onFrameAdded() {
                mSeekBar.updateFrames();
                updateWidgets();
            }

            @Override
            public void onClean() {
                mSeekBar.updateFrames();
                updateWidgets();
            }
        });
    }

    /**
     * Flashes at the centre of the given view in screen coordinates. For example, a view at (300,
     * 50) that is 100x40 flashes at (350, 70).
     */
    private void flashView(View v) {
        mFlash.setVisibility(View.VISIBLE);

        int[] viewPosition = new int[2];
        v.getLocationOnScreen(viewPosition);

        viewPosition[0] += v.getWidth()/2;
        viewPosition[1] += v.getHeight()/2;

        mFlash.start(viewPosition[0], viewPosition[1], ScreenFlash.TYPE.ORANGE);
    }

    /**
     * Flashes at the seek bar's active point: blue when a frame was added or pasted, red when one
     * is about to be deleted.
     */
    private void flashActiveFrame(boolean moved) {
        mFlash.setVisibility(View.VISIBLE);

        int[] pholder = mSeekBar.activePointPosition();

        mFlash.start(pholder[0], pholder[1], moved ? ScreenFlash.TYPE.BLUE : ScreenFlash.TYPE.RED);
    }

    /**
     * Shown when the scene refuses to add a frame. The dialog's only button opens Settings, where
     * the frame limit presumably can be changed.
     */
    private void framesWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this);
        builder.setMessage(R.string.infinite_frames_warn);
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MainActivity2.this, Settings.class);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * The canvas gets the same index for old and new frame. On success the frame list is rebuilt
     * before the flash, so the flash lands on the new active point.
     */
    public void addFrame() {
        if (mCurrentScene.addFrame()) {
            int index = mCurrentScene.getCurrentIndex();
            mStickmanView.onFrameChanged(index, index);
            mSeekBar.updateFrames();
            flashActiveFrame(true);
        } else {
            framesWarning();
        }
    }

    /**
     * Request code 42 is the code onActivityResult matches to handle the edited item.
     */
    public void editCustomItem(Unit i) {
        startActivityForResult(IntentConnections.itemsEditor(i.getName()), 42);
    }

    /**
     * Only RESULT_OK results are handled. Code 42 reloads the edited custom item, other codes are
     * passed to the base class, and results that are not OK are dropped here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 42) {

                String revisedName = intent.getStringExtra("edited_bm");

                mCurrentScene.reloadAssetsForUnit(revisedName);
                // Units made from a custom item carry its name prefixed with @:, so that form is
                // used to find them in every frame and to refresh the cached thumbnail. Each found
                // unit is sorted by layer again because its parts may have changed.
                String hardName = "@:" + revisedName;

                for (Frame fr: mCurrentScene.getFrames()) {
                    List<Unit> units = fr.findInstancesOfUnitByName(hardName);
                    for (Unit u : units) {
                        u.sortByLayer();
                    }
                }

                mSceneManager.getCachedItemThumb(hardName, true);

                mStickmanView.invalidate();
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * After 1.5 seconds, asks ManifestUtils for random rewards from the pack and places each item
     * on the current frame. The runnable returns early if the activity is finishing, because it
     * would otherwise touch a closed screen.
     */
    private void giveAwayDailyItems(final String packName) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;

                List<Manifest.Item> given = ManifestUtils.checkRandomRewards(MainActivity2.this, packName);

                // The position grows before each item is placed, so items step diagonally starting
                // at twice the step. On a tablet the first item lands at (200, 200) and the next
                // at (300, 300); on a phone they land at (160, 160) and (240, 240).
                int s = EnvUtils.isTablet() ? 100 : 80;
                UPoint pos = new UPoint(s, s);
                for (Manifest.Item it : given) {
                    pos.x += s;
                    pos.y += s;
                    mCurrentScene.instantiateItem(it,
                            pos,
                            mCurrentScene.currentFrame());
                }
                mStickmanView.invalidate();
            }
        }, 1500);
    }

    /**
     * Does nothing unless the manager holds a copied frame. After pasting, the canvas is redrawn
     * on the current index and the active point flashes blue.
     */
    public void pasteFrame() {
        if (SceneManager.getInstance().hasFrameToPaste()) {
            mSceneManager.pasteFrameIntoScene(mCurrentScene);
            int index = mCurrentScene.getCurrentIndex();
            mStickmanView.onFrameChanged(index, index);
            updateWidgets();
            flashActiveFrame(true);
        }
    }

    /**
     * Stores the current frame in the manager's buffer, which pasteFrame later reads.
     */
    public void copyFrame() {
        mSceneManager.copyFrameIntoBuffer(mCurrentScene.currentFrame());
        Toast.makeText(this, R.string.frame_into_buffer, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pastes the buffered unit into every frame of the active range, not only the current frame.
     */
    public void pasteUnit() {
        if (mSceneManager.hasUnitToPaste()) {
            for (Frame fi: mCurrentScene.getActiveFrames()) {
                mSceneManager.pasteUnitIntoFrame(fi);
            }
            updateWidgets();
        }
    }

    /**
     * The red flash is started before removal, while the seek bar's active point is still on the
     * frame being deleted. The frame list is rebuilt afterwards, and the canvas moves to whatever
     * index the scene makes current.
     */
    public void deleteFrame() {
        if (mSceneManager.canDelete()) {
            flashActiveFrame(false);
            mCurrentScene.removeCurrentFrame();
            mSeekBar.updateFrames();
            int index = mCurrentScene.getCurrentIndex();
            mStickmanView.onFrameChanged(index, index);
        }
    }

    /**
     * Back is handled in a fixed order, and the first match wins: leave the tutorial, close the
     * hint, close the drawer, let the item or props panel handle it, hide any open panel, ask for
     * confirmation, and finally use the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Leaving the tutorial with back logs the skip, stores false for simple_tutorial, and
            // lets the default back handling close the screen.
            if (mSimpleTutorial) {
                Amplitude.getInstance().logEvent("simple_tutorial_skipped");
                PrefUtils.writeBoolean("simple_tutorial", false);
                result = super.onKeyDown(keyCode, event);
            } else if (mFullscreenHint.getVisibility() == View.VISIBLE) {
                mFullscreenHint.setVisibility(View.GONE);
            } else if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            } else if (mItemsFragment == getShownFragment() && mItemsFragment.onBackPressed()) {
                result = true;
            } else if (mPropsFragment == getShownFragment() && mPropsFragment.onBackPressed()) {
                result = true;
            } else if (getShownFragment() != null) {
                hideAllFragments();
            } else if (mCurrentScene.getFramesNumber() > 3 && CommonDialog.askClosingConfirmation(this, "askCloseMain")) {
                result = true;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
            return result;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {

        // Every case falls through to updateWidgets after the switch, so button states, the seek
        // bar and canvas focus are refreshed after any tap.
        switch(v.getId()) {
        case R.id.btn_fwd:
            // Forward on the last frame adds a new frame instead of moving. If the scene refuses,
            // the warning is shown and the other moves are skipped.
            if (mCurrentScene.isEnd()) {
                if (mCurrentScene.addFrame()) {
                    mSeekBar.updateFrames();
                    int index = mCurrentScene.getCurrentIndex();
                    // The previous frame is given as index - 1, one before the current index after
                    // the frame was added.
                    mStickmanView.onFrameChanged(index - 1, index);
                    flashActiveFrame(true);
                } else {
                    framesWarning();
                    break;
                }
            } else {
                int index = mCurrentScene.getCurrentIndex();
                mCurrentScene.showNext();
                mStickmanView.onFrameChanged(index, mCurrentScene.getCurrentIndex());

                // small addon for simple tut
                if (mSimpleTutorial && mCurrentScene.getCurrentIndex() >= mCurrentScene.getFramesNumber() - 3 &&
                        TipsList.shouldShow(1002)) {
                    TipsList.onShown(1002);
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            triggerHint(1002);
                            mControls.setVisibility(View.VISIBLE);

                            // Every child except play is set to INVISIBLE rather than GONE, so
                            // play keeps its normal place in the toolbar.
                            for (int i = 0; i < mControls.getChildCount(); i++) {
                                View c = mControls.getChildAt(i);
                                c.setVisibility(c.getId() == R.id.main_btn_play ? View.VISIBLE : View.INVISIBLE);
                            }
                        }
                    }, 1000);
                }

                break;
            }

            break;
        case R.id.btn_back:
            int index = mCurrentScene.getCurrentIndex();
            if (mCurrentScene.showPrevious()) {
                mStickmanView.onFrameChanged(index, mCurrentScene.getCurrentIndex());
            }
            break;
        case R.id.main_btn_undo:
            // The selection is saved before undo and restored by name afterwards, so the unit with
            // the same name is selected again after undo replaces the frame's content.
            Unit selected = mCurrentScene.currentFrame().getSelected();
            mCurrentScene.getUndoManager().undo();

            if (getShownFragment() == mPropsFragment) {
                mPropsFragment.updateUI();
            }

            if (selected != null) {
                mStickmanView.selectByName(selected.getName());
            }
            break;
        case R.id.main_btn_play:

            // Playback needs at least two frames; with fewer, only a toast is shown.
            if (mCurrentScene.getFramesNumber() < 2) {
                showAnimationWarning();
            } else {
                // A tap with the tag passed_from_hint counts as coming from the tutorial hint. The
                // tag is cleared after use so the next ordinary tap is not treated the same way.
                boolean fromHint = "passed_from_hint".equals(v.getTag());
                boolean skipAds = fromHint || mOnboardingMode || mSimpleTutorial;
                startPlay(skipAds, skipAds);
                // reset custom tags
                v.setTag(null);

                // After the tutorial's first play, a one-second delay lets the preview start. Then
                // the tutorial is marked finished, the first-launch extra is cleared, and the
                // activity is recreated in normal mode.
                if (fromHint) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Amplitude.getInstance().logEvent("simple_tutorial_finished");
                            PrefUtils.writeBoolean("simple_tutorial", true);
                            getIntent().putExtra(EXTRA_FIRST_LAUNCH, false);
                            recreate();
                        }
                    }, 1000);
                } else {
                    // Ordinary plays autosave the scene as aaa_autosaved with blank 80x80 and
                    // 100x150 bitmaps, then announce action_saved locally. A failed save only
                    // shows a toast.
                    try {
                        SceneHelper.performSave("aaa_autosaved",
                                Bitmap.createBitmap(80, 80, Bitmap.Config.RGB_565),
                                Bitmap.createBitmap(100, 150, Bitmap.Config.RGB_565),
                                mCurrentScene,
                                true);

                        Intent i = new Intent("action_saved");
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Failed to autosave", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
        case R.id.main_btn_insert:
            insertItem();
            break;
        case R.id.main_btn_props:
            // The props button toggles. When the unit or scene panel is open it closes all panels
            // and clears every toolbar highlight; otherwise it opens the panel that matches the
            // selection and highlights only itself.
            String showing = getFragmentTag(getShownFragment());
            if ("unit".equals(showing) || "scene".equals(showing)) {
                hideAllFragments();
                mEdit.setActivated(false);
                mFrames.setActivated(false);
                mInsert.setActivated(false);
            } else {
                showProps();
                mEdit.setActivated(true);
                mFrames.setActivated(false);
                mInsert.setActivated(false);
            }

            mSeekBar.updateFrames();
            break;
        case R.id.main_btn_frame:
            // The frames button toggles the frame ops panel the same way, highlighting itself only
            // while the panel is open.
            if ("frame".equals(getFragmentTag(getShownFragment()))) {
                showEmbeddedFragment(mFrameOpsFragment, false);
                mEdit.setActivated(false);
                mFrames.setActivated(false);
                mInsert.setActivated(false);
            } else {
                showEmbeddedFragment(mFrameOpsFragment, true);
                mEdit.setActivated(false);
                mFrames.setActivated(true);
                mInsert.setActivated(false);
            }
            break;
        case R.id.main_btn_nav:
            mDrawerLayout.openDrawer(Gravity.LEFT);
            break;

        // ops

        case R.id.main_sidebar_save:
            // A null name makes save use the last saved name, or a generated one if the scene was
            // never saved.
            save(null);
            break;
        case R.id.main_sidebar_props:
            // common opts for scene dialog
            showScenePropsDialog();
            break;
        case R.id.main_sidebar_constr:
            startActivity(IntentConnections.itemsEditor(null));
            break;
        case R.id.main_sidebar_share:
            share();
            hideAllFragments();
            break;
        case R.id.main_sidebar_tutorials:
            Tutorials.showDialog(this);
            break;
        case R.id.main_sidebar_settings:
            startActivity(new Intent(MainActivity2.this, Settings.class));
            break;
        case R.id.main_sidebar_varspeeds:
            // Speed editing needs at least two frames, like playback.
            if (mCurrentScene.getFramesNumber() < 2) {
                showAnimationWarning();
            } else {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                setVarSpeeds();
            }
            break;
        case R.id.main_sidebar_bg:
            mDrawerLayout.closeDrawer(Gravity.LEFT);
            setBackground();
            break;
        case R.id.main_sidebar_camera:
            mDrawerLayout.closeDrawer(Gravity.LEFT);
            setCamera();
            break;
        case R.id.main_sidebar_audio:
            mDrawerLayout.closeDrawer(Gravity.LEFT);
            addSound();
            break;
        }

        updateWidgets();
    }

    void showAnimationWarning() {
        Toast.makeText(this, R.string.warning_add_more_frames, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both flags are passed to the preview as the autoexit and no_ads extras.
     */
    private void startPlay(boolean autoExit, boolean skipAds) {
        Intent intent = new Intent(MainActivity2.this, FullPreviewOld.class);
        intent.putExtra("autoexit", autoExit);
        intent.putExtra("no_ads", skipAds);
        startActivity(intent);
    }

    /**
     * The preview is opened with the varspeeds extra set, in place of playback.
     */
    private void setVarSpeeds() {
        Intent intent = new Intent(MainActivity2.this, FullPreviewOld.class);
        intent.putExtra("varspeeds", true);
        startActivity(intent);
    }

    /**
     * Needs an active unit. The faces tag check stops a second copy of the dialog when one is
     * already showing.
     */
    public void setFace() {
        if (mStickmanView.hasActiveUnit() && getSupportFragmentManager().findFragmentByTag("faces") == null) {
            mFacesFragment.show(getSupportFragmentManager(), "faces");
            mFacesFragment.init(mCurrentScene, mStickmanView.getActiveUnit());
        }
    }

    /**
     * mStartAnimOrientation stays at portrait only for the duration of the startActivity call and
     * is reset to 0 right after. setCamera and addSound follow the same pattern.
     */
    public void setBackground() {
        Intent intent = new Intent(this, BgAnimatorActivity2.class);
        mStartAnimOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        startActivity(intent);
        mStartAnimOrientation = 0;
    }

    public void setCamera() {
        Intent intent = new Intent(this, CameraAnimatorActivity.class);
        mStartAnimOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        startActivity(intent);
        mStartAnimOrientation = 0;
    }

    /**
     * Works out a default name and opens a prompt; the real save happens in perform. A null name
     * falls back to the last saved name and then to a generated one, and a name that fails the
     * file name check is replaced by a generated one. The return value is true in every case.
     */
    protected boolean save(String name) {
        String projectName = name;
        if (name == null) {
            projectName = mCurrentScene.mLastSavedName;
            if (projectName == null) {
                projectName = SceneManager.generateSaveName();
            }
        } else {
            if (!FileUtils.isGoodFileName(name)) {
                projectName = SceneManager.generateSaveName();
            }
        }

        CommonDialog.PromptDialogCallback pc = new CommonDialog.PromptDialogCallback() {

            @Override
            public void perform(String param) {
                try {
                    // The name and creation time are written to the scene before doSave so the
                    // saved file carries them. On failure the method returns before the success
                    // toast, the lastSaved preference update and the broadcast.
                    mCurrentScene.mLastSavedName = param;
                    mCurrentScene.mMetadata.mName = param;
                    mCurrentScene.mMetadata.mCreatedAt = System.currentTimeMillis();
                    SceneManager.doSave(param, MainActivity2.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    DevTools.sendStacktrace(MainActivity2.this, e);
                    Toast.makeText(MainActivity2.this, "Cannot save a file", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(MainActivity2.this, getString(R.string.scene_was_saved_as) + "  " + param, Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putString("lastSaved", param);
                ed.apply();

                Intent i = new Intent("action_saved");
                LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(i);

                AppRater2.maybeOffer(MainActivity2.this);
            }

            @Override
            public boolean hasWarning(String param) {
                // Warns in the prompt when an archive with that name already exists, so the user
                // knows the file will be overwritten.
                return FileUtils.exists(StickmanApp.getSaveArchiveName(param));
            }

        };
        // Opens the input dialog prefilled with the chosen name. The dialog calls perform and
        // hasWarning on the callback above.
        CommonDialog.askForInput(projectName, pc, this, getString(R.string.saving_file), true);
        return true;
    }

    private SelectFaceFragment mFacesFragment;
    private FrameOpsFragment mFrameOpsFragment;

    /**
     * Builds a dialog with two spinners, scene size and speed, prefilled from the current scene.
     * Both values are written back only when OK is pressed.
     */
    void showScenePropsDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        if (EnvUtils.isTablet()) {
            alert.setTitle(getString(R.string.edit_scene));
        }

        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.scene_props_dialog, null);

        // size
        final int[] mSizes = {
                9,
                7,
                6,
                5,
                8,
                10
        };

        final Spinner sizeSpinner = (Spinner) view.findViewById(R.id.scene_props_size);
        // The adapter overrides getItem and getCount to read straight from mSizes, so its own item
        // list stays empty. The closed spinner shows a label with the size name, and the drop-down
        // shows name and pixel size.
        ArrayAdapter<Integer> sizeAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item) {

            private View initView(int position, View convertView) {
                if (convertView == null) {
    	    	    convertView = View.inflate(getContext(), android.R.layout.simple_list_item_2, null);
    	        }

                Integer i = getItem(position);
                SceneSize s = SceneSize.findById(i);
    	        ((TextView)convertView.findViewById(android.R.id.text1)).setText(getResources().getString(R.string.scene_size));
    	        ((TextView)convertView.findViewById(android.R.id.text2)).setText(s.mName);
    	        return convertView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                Integer i = getItem(position);
                SceneSize s = SceneSize.findById(i);

                View view = super.getDropDownView(position, convertView, parent);

                ((TextView) view.findViewById(android.R.id.text1)).setText(String.format(Locale.getDefault(),"%s (%d x %d)", s.mName, s.w, s.h));

                return view;
            }

            @Override
            public Integer getItem(int position) {
                return mSizes[position];
            }

            @Override
            public int getCount() {
                return mSizes.length;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return initView(position, convertView);
            }
        };
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeSpinner.setAdapter(sizeAdapter);
        // Position 0 is the default. The loop then selects the entry whose id equals the scene
        // size id, and it stays on 0 if none matches.
        sizeSpinner.setSelection(0, false);
        for (int i = 0; i < mSizes.length; i++) {
            if (mSizes[i] == mCurrentScene.mSize.id) {
                sizeSpinner.setSelection(i);
            }
        }

        // speed
        final Spinner speedSpinner = (Spinner) view.findViewById(R.id.scene_props_speed);
        // Items are indexes into the settings' INTERFRAMES_NUMBER and mSpeedNames arrays, so both
        // arrays must be the same length.
        ArrayAdapter<Integer> speedAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item) {

            private View initView(int position, View convertView) {
                if (convertView == null) {
                    convertView = View.inflate(getContext(), android.R.layout.simple_list_item_2, null);
                }

                String name = StickmanApp.getSettings().mSpeedNames[position];

                ((TextView) convertView.findViewById(android.R.id.text1)).setText(getResources().getString(R.string.scene_sp));
                ((TextView) convertView.findViewById(android.R.id.text2)).setText(name);
                return convertView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                int frames =  StickmanApp.getSettings().INTERFRAMES_NUMBER[position];
                String name = StickmanApp.getSettings().mSpeedNames[position];

                View view = super.getDropDownView(position, convertView, parent);
                ((TextView)view.findViewById(android.R.id.text1)).setText(name);

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return initView(position, convertView);
            }
        };
        for( int i = 0; i < StickmanApp.getSettings().INTERFRAMES_NUMBER.length; i++) {
            speedAdapter.add(i);
        }
        speedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        speedSpinner.setAdapter(speedAdapter);
        // Selects the speed whose interframe count equals the scene's current value. If none
        // matches, the spinner stays on its first entry.
        for (int i = 0; i < StickmanApp.getSettings().INTERFRAMES_NUMBER.length; i++) {
            if (StickmanApp.getSettings().INTERFRAMES_NUMBER[i] == mCurrentScene.mInterframesNum) {
                speedSpinner.setSelection(i);
            }
        }

        alert.setView(view);

        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Both spinner items are Integers: the size item is a size id, and the speed item
                // is an index that is mapped back to an interframe count.
                Integer selectedSize = (Integer) sizeSpinner.getSelectedItem();
                mCurrentScene.mSize = SceneSize.findById(selectedSize);
                int selectedSpeed = (Integer) speedSpinner.getSelectedItem();
                mCurrentScene.mInterframesNum = StickmanApp.getSettings().INTERFRAMES_NUMBER[selectedSpeed];
                updateWidgets();
                mStickmanView.updateViewportProps();
            }
        });

        alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });

        alert.create().show();
    }

    public Fragment getFragment(String tag) {
        return mFragments.get(tag);
    }

    /**
     * Finds a panel's tag by identity in mFragments. It returns an empty string for null or for an
     * unknown panel, so equals checks against a real tag simply fail.
     */
    private String getFragmentTag(Fragment controllingFragment) {
        if (controllingFragment != null) {
            for (String sk: mFragments.keySet()) {
                if (mFragments.get(sk) == controllingFragment) {
                    return sk;
                }
            }
        }

        return "";
    }

    /**
     * Passes each panel its context just before it is shown. The item chooser gets the scene
     * centre, for example (395, 263) for a 790x526 scene, as its insertion point.
     */
    private void initFragment(Fragment frag) {
        if (frag instanceof ItemChooserFragment2) {
            ((ItemChooserFragment2) frag).init(
                    new UPoint(mCurrentScene.mSize.w/2, mCurrentScene.mSize.h/2));

        } else if (frag instanceof UnitPropertiesFragment2) {
            ((UnitPropertiesFragment2) frag)
            .init(mStickmanView, mStickmanView.getActiveUnit());

        } else if (frag instanceof PresentUnitsFragment) {
            ((PresentUnitsFragment) frag)
            .init(mStickmanView, mCurrentScene);

        } else if (frag instanceof SelectFaceFragment) {
            ((SelectFaceFragment) frag)
            .init(mCurrentScene, mCurrentScene.currentFrame().getSelected());

        } else if(frag instanceof FrameOpsFragment) {
            ((FrameOpsFragment) frag)
            .init(mStickmanView);
        }
    }

    /**
     * Sound needs at least two frames. The unlocked unit name is cleared first, and the sound
     * screen opens after a 150 ms delay with the portrait orientation set only around the launch.
     */
    public void addSound() {

        if (mCurrentScene.getFramesNumber() < 2) {
            showAnimationWarning();
        } else {

            mCurrentScene.setUnlockedUnitName(null);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mStartAnimOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    Intent i = new Intent(MainActivity2.this, SoundMakerActivity.class);
                    startActivity(i);
                    mStartAnimOrientation = 0;
                }
            }, 150);
        }
    }

    /**
     * Empties a scr folder in external storage, then writes a PNG thumbnail for every item of
     * every pack not listed in ExternalPack.sHiddenPacks, named after the item's system name.
     */
    private void makeScreenshots() {
        File to = new File(Environment.getExternalStorageDirectory(), "scr");
        to.mkdirs();
        try {
            FileUtils.cleanDirectory(to);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        Manifest m = Manifest.getInstance();
        for (String pName: m.getPacksNames()) {
            if (ExternalPack.sHiddenPacks.contains(pName)) continue;

            for (Manifest.Item i: m.getPack(pName).mItems) {
                Bitmap scr = StickmanView.makeItemScreenshot(this, i);
                File saveTo = new File(to, i.mSystemName + ".png");
                saveTo.delete();

                try {
                    saveTo.createNewFile();
                    FileOutputStream out = new FileOutputStream(saveTo);
                    scr.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only a scene with exactly one frame gets the warning. One ShareFragment is created on first
     * use and kept, and it is shown only when no fragment tagged share is present.
     */
    public void share() {
        if (mCurrentScene.getFramesNumber() == 1) {
            showAnimationWarning();
        } else {


            Analytics.event("share", "video_convert_from_main", "share");

                if (mShareFragment == null)
                    mShareFragment = new ShareFragment();

                if (getSupportFragmentManager()
                        .findFragmentByTag("share") == null) {
                    mShareFragment.show(getSupportFragmentManager(), "share");
                }
        }
    }


    private ShareFragment mShareFragment;

    /**
     * Returns a non-hidden panel while the container is not GONE, or null otherwise. With a
     * HashMap the search order is not fixed, so this relies on at most one panel being visible,
     * which showSingleFragment and hideAllFragments keep.
     */
    Fragment getShownFragment() {
        if (mFragmentCont.getVisibility() != View.GONE) {
            for (String tag : mFragments.keySet()) {
                Fragment f = mFragments.get(tag);
                if (f != null && !f.isHidden()) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * The range tag check stops a second picker from opening. A bundle carrying animation JSON
     * edits that unit animation's range; without one, the picker edits the scene's active range.
     */
    @Override
    public void showRangeDialog(final Scene scene, Bundle bundle) {
        if (getSupportFragmentManager().findFragmentByTag("range") == null) {
            final RangeOpsFragment rangeOpsFrag = new RangeOpsFragment();

            if (bundle != null && bundle.containsKey("animation")) {
                String json = bundle.getString("animation");
                final UnitAnimation animation = StickmanApp.sGson.fromJson(json, UnitAnimation.class);

                // -1 means the animation spans the whole scene
                int[] defRange = {
                        animation.startFrame == -1 ? 0 : animation.startFrame,
                        animation.endFrame == -1 ? mCurrentScene.getFramesNumber()-1 : animation.endFrame
                };

                RangeCallback cb = new RangeCallback() {
                    @Override
                    public void onRangeSelected(int from, int to) {
                        // The picker's values are turned into zero-based frames by subtracting
                        // one, so a pick of 1 to 10 stores frames 0 to 9. The updated animation
                        // goes out as the unit_animation_range broadcast.
                        animation.startFrame = from - 1;
                        animation.endFrame = to - 1;
                        Intent i = new Intent("unit_animation_range");
                        i.putExtra("animation", animation.toString());
                        LocalBroadcastManager.getInstance(MainActivity2.this).sendBroadcast(i);

                        rangeOpsFrag.dismiss();
                    }
                };

                rangeOpsFrag.setup(
                        SceneManager.getInstance().getCurrentScene(),
                        cb,
                        defRange,
                        getString(R.string.range_unit_frames)
                );


            } else {
                String title = getString(R.string.range_bw_frames);

                rangeOpsFrag.setup(
                        SceneManager.getInstance().getCurrentScene(),
                        new RangeCallback() {

                            @Override
                            public void onRangeSelected(int from, int to) {
                                // Stores the picked range on the scene as zero-based indexes and
                                // redraws the seek bar to show it.
                                scene.setActiveRange(from - 1, to - 1);
                                mSeekBar.invalidate();
                            }
                        },
                        scene.getActiveRange(),
                        title);
            }


            rangeOpsFrag.show(getSupportFragmentManager(), "range");
        }

    }

    /**
     * Hides the container and every mapped panel, tells the props panel it closed, and clears all
     * three toolbar highlights.
     */
    public void hideAllFragments() {
        mFragmentCont.setVisibility(View.GONE);
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        for(String tag : mFragments.keySet()) {
            Fragment f = mFragments.get(tag);
            if (f != null) {
                tr.hide(f);
            }
        }
        tr.commit();
        mPropsFragment.onClose();
        mEdit.setActivated(false);
        mFrames.setActivated(false);
        mInsert.setActivated(false);
    }

    /**
     * Shows the panel unless it is the one already shown, in which case it hides everything.
     * Returns true when the panel ends up visible.
     */
    boolean toggleEmbeddedFragment(Fragment f) {
        boolean newState = getShownFragment() != f;
        showEmbeddedFragment(f, newState);
        return newState;
    }

    /**
     * Showing makes the panel the only one visible and then initialises it. Hiding acts only when
     * this panel is the one shown, so another open panel is left alone.
     */
    private void showEmbeddedFragment(Fragment f, boolean show) {
        if (show) {
            showSingleFragment(f);
            initFragment(f);
            mFragmentCont.setVisibility(View.VISIBLE);
        } else {
            if (getShownFragment() == f) {
                hideAllFragments();
            }
        }
    }

    /**
     * Hides every other mapped panel in the same transaction that shows this one, so two panels
     * are never visible together.
     */
    void showSingleFragment(Fragment fragment) {
        mFragmentCont.setVisibility(View.VISIBLE);

        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        for(String tag : mFragments.keySet()) {
            Fragment f = mFragments.get(tag);
            if (f != null && f != fragment) {
                tr.hide(f);
            }
        }

        tr.show(fragment);
        tr.commitAllowingStateLoss();
    }

    /**
     * Opens the scene list when nothing is selected and the unit properties otherwise, and
     * highlights only the edit button.
     */
    public void showProps() {
        if (mStickmanView.getActiveUnit() == null) {
            showEmbeddedFragment(mSceneFragment, true);
        } else {
            showEmbeddedFragment(mPropsFragment, true);
        }
        mEdit.setActivated(true);
        mFrames.setActivated(false);
        mInsert.setActivated(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // no such state restorage for now
    }

    /**
     * Toggles the item chooser and highlights the insert button only when the chooser ends up
     * open.
     */
    public void insertItem() {
        boolean isOn = toggleEmbeddedFragment(getFragment("items"));
        mEdit.setActivated(false);
        mFrames.setActivated(false);
        mInsert.setActivated(isOn);
    }

    /**
     * Full screen is applied again on each focus change while the setting is on, since dialogs and
     * other screens can take focus away.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (StickmanApp.getSettings().mFullScreen) {
            UIUtils.makeFullScreen(hasFocus, this);
        }
    }

    /**
     * The shared refresh: redraws the canvas and seek bar, enables undo only when the undo manager
     * allows it, and disables play when the scene has exactly one frame. Focus goes back to the
     * canvas at the end.
     */
    void updateWidgets() {
        mStickmanView.update();
        mSeekBar.refresh();
        mSeekBar.invalidate();

        UIUtils.setButtonEnabled(mUndoBtn, mCurrentScene.getUndoManager().isUndoAvailable());
        UIUtils.setButtonEnabled(mAnimate, mCurrentScene.getFramesNumber() != 1);
        if (mFrameOpsFragment != null) {
            mFrameOpsFragment.updateUI();
        }

        mStickmanView.requestFocus();
    }

    /**
     * Each start resets the active range to just the current frame and selects again the unit that
     * frame has marked as selected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mCurrentScene.setActiveRange(mCurrentScene.getCurrentIndex(), mCurrentScene.getCurrentIndex());
        updateWidgets();
        mStickmanView.selectUnit(mCurrentScene.currentFrame().getSelected());
    }

    /**
     * Re-reads the manager's current scene and hands it to the seek bar and canvas before the
     * first refresh.
     */
    private void reloadScene() {
        mCurrentScene = mSceneManager.getCurrentScene();
        mSeekBar.setScene(mCurrentScene);
        mStickmanView.setScene(mCurrentScene);
        updateWidgets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateWidgets();
    }

    /**
     * Records the tip as shown before showing it. Tip 1001 waits 200 ms and points at next frame,
     * 1002 points at play, 1003 points at insert, and 1004 waits one second, selects the unit
     * named jungle:pirat and points at the edit button. Other codes only record the tip.
     */
    public void triggerHint(int tipCode) {
        TipsList.onShown(tipCode);

        switch (tipCode) {

        case 1001:

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mFullscreenHint.setContent(getString(R.string.tips_select_next_frame), 0);
                    mFullscreenHint.show(mNextFrame);

                }
            }, 200);

            break;

        case 1002:

            mFullscreenHint.setContent(getString(R.string.tips_watch_cartoon), 0);
            mFullscreenHint.show(mAnimate);

            break;

        case 1003:

            mFullscreenHint.setContent(getString(R.string.tips_add_chars), 0);
            mFullscreenHint.show(mInsert);

            break;

        case 1004:

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Unit pirat = mCurrentScene.currentFrame().findUnitByExactName("jungle:pirat");
                    mStickmanView.selectUnit(pirat);
                    mFullscreenHint.setContent(getString(R.string.tips_props_chars), 0);
                    mFullscreenHint.show(mEdit);

                }
            }, 1000);

            break;

        default:
            break;
        }
    }

}
