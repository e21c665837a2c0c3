/*
 * Screen for editing per-frame camera moves of the current scene. A StickmanView shows the scene
 * with the camera applied, a CameraMovingView on top serves as the drag handle, and a
 * SeekFramesBar handles frame selection. Dragging the handle copies the same move to every active
 * frame. Seeking loads the current frame's move back into the handle. A range dialog either tweens
 * camera moves across frames or changes the scene's active range. All widgets share the single
 * Scene captured when the activity is constructed.
 */
package ru.prinoto.stickman.camera;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;

import java.util.List;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.BaseRoboActivity;
import ru.prinoto.stickman.IRangeDialog;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.background.PictureMove;
import ru.prinoto.stickman.background.PictureMoverView;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.RangeCallback;
import ru.prinoto.stickman.widgets.RangeOpsFragment;
import ru.prinoto.stickman.widgets.SeekFramesBar;
import ru.prinoto.stickman.widgets.StickmanView;

public class CameraAnimatorActivity extends BaseRoboActivity implements View.OnClickListener,
        IRangeDialog {

    @InjectView(R.id.scene_view)
    public StickmanView mStickmanView;
    @InjectView(R.id.bg_animator)
    private CameraMovingView mCameraView;
    private SceneManager mSceneManager = SceneManager.getInstance();
    /**
     * Taken once, at construction, so this activity keeps editing that scene even if the manager's
     * current scene changes later.
     */
    private Scene mCurrentScene = mSceneManager.getCurrentScene();
    private RangeOpsFragment mRangeOpsFrag;

    @InjectView(R.id.frame_seekbar)
    private SeekFramesBar mSeekBar;
    @InjectView(R.id.btn_fwd)
    private ImageButton mNextFrame;
    @InjectView(R.id.btn_back)
    private ImageButton mPrevFrame;
    @InjectView(R.id.camera_reset)
    private Button mReset;
    @InjectView(R.id.camera_batch)
    private Button mBatch;
    @InjectView(R.id.close_bg_sidebar)
    private ImageButton mCloseSidebar;
    private SharedPreferences mPrefs;
    private float mMultiplier = 1f;

    public CameraAnimatorActivity() {
        // Sets the inherited animation-orientation fields before onCreate runs.
        mStartAnimOrientation = 1;
        mFinishAnimOrientation = 1;
    }


    /**
     * Redraws all three views after a scene change, because each one reads the scene separately.
     */
    private void updateWidgets() {
        mStickmanView.invalidate();
        mCameraView.invalidate();
        mSeekBar.invalidate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                int oldi = mCurrentScene.getCurrentIndex();
                // showPrevious reports whether the index moved, and the view is told only on a
                // real change, so pressing back on the first frame does nothing.
                boolean res = mCurrentScene.showPrevious();
                if (res) {
                    mStickmanView.onFrameChanged(oldi, mCurrentScene.getCurrentIndex());
                }
                break;

            case R.id.btn_fwd:
                if (!mCurrentScene.isEnd()) {
                    oldi = mCurrentScene.getCurrentIndex();
                    mCurrentScene.showNext();
                    mStickmanView.onFrameChanged(oldi, mCurrentScene.getCurrentIndex());
                } else if (mCurrentScene.addFrame()) {
                    mSeekBar.updateFrames();
                    int pos = mCurrentScene.getCurrentIndex();
                    mStickmanView.onFrameChanged(pos - 1, pos);
                }
                break;
            case R.id.camera_reset:
                // Clears the camera move on each active frame, not only the current one.
                for (Frame f : mCurrentScene.getActiveFrames()) {
                    f.mCameraMove.reset();
                }
                updateWidgets();
                break;
            case R.id.camera_batch:
                Bundle bundle = new Bundle();
                // The "tween" marker makes showRangeDialog take the camera-interpolation branch
                // rather than the active-range branch.
                bundle.putString("what", "tween");
                showRangeDialog(mCurrentScene, bundle);
                break;
            case R.id.close_bg_sidebar:
            case R.id.apply:
                // Falls through into default, so the seek bar refresh below still runs while the
                // activity finishes.
                setResult(RESULT_OK);
                finish();
            default:
                break;
        }

        // Runs after every click, so the seek bar always reflects the frame index and frame count
        // left by the action.
        mSeekBar.refresh();
        mSeekBar.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_animator);
        mStickmanView.mNoBackground = false;
        mStickmanView.mApplyCamera = true;
        mStickmanView.mDrawBound = true;
        mStickmanView.mDrawBoundFrame = true;
        mStickmanView.mBoldBoundFrame = true;
        // Both views use the same multiplier and the same constant offsets, so the handle's
        // transform lines up with the camera drawn in the StickmanView.
        mStickmanView.mDefaultMultiplier = mMultiplier;
        mStickmanView.setPreviewMode(true);
        mStickmanView.setScene(mCurrentScene);

        mSeekBar.setScene(mCurrentScene);

        mCameraView.mScene = mCurrentScene;
        mCameraView.mDefaultMultiplier = mMultiplier;
        mCameraView.mConstantXOffset = mStickmanView.mConstantXOffset;
        mCameraView.mConstantYOffset = mStickmanView.mConstantYOffset;

        mCameraView.setOnTransformListener(new PictureMoverView.OnTransformListener() {

            @Override
            public void onProgress(PictureMove current) {
                // A drag in progress writes the same move into every active frame and redraws the
                // scene right away. The other transform callbacks are left empty, so only
                // onProgress changes the scene.
                for (Frame f : mCurrentScene.getActiveFrames()) {
                    f.mCameraMove.set(current);
                }
                mStickmanView.invalidate();
            }

            @Override
            public void onFinish(PictureMove result) {
            }

            @Override
            public void onTranslate(float[] translations) {
            }

            @Override
            public void onScale(float scale) {
            }

            @Override
            public void onRotate(float degree) {
            }

            @Override
            public void onStart() {
            }

        });

        mSeekBar.updateFrames();
        mSeekBar.setOnSeekListener(new SeekFramesBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekFramesBar seekBar, int progress, boolean frommUser) {
                // The scene is moved only when the user dragged the bar. Programmatic changes fall
                // through to reload the handle from the frame that is already current.
                if (frommUser) {
                    int was = mCurrentScene.getCurrentIndex();
                    mCurrentScene.setFrame(progress);
                    mStickmanView.onFrameChanged(was, progress);
                }

                // Loads the current frame's camera move into the handle, so the drag overlay
                // matches the frame shown.
                PictureMove cm = mCurrentScene.currentFrame().mCameraMove;
                mCameraView.updateMatrix(cm);
                mCameraView.invalidate();
                updateWidgets();
            }
        });

        mNextFrame.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                mSeekBar.nextPage();
                // Returning true consumes the long press, so the plain click handler does not also
                // step a frame.
                return true;
            }

        });

        mPrevFrame.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                mSeekBar.prevPage();
                return true;
            }
        });

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mNextFrame.setOnClickListener(this);
        mPrevFrame.setOnClickListener(this);
        mCloseSidebar.setOnClickListener(this);
        mReset.setOnClickListener(this);
        mBatch.setOnClickListener(this);

        if (BuildType.isKDDI()) {
            mBatch.setVisibility(View.GONE);
        }

        updateWidgets();

        Analytics.screenView("camera");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void showRangeDialog(final Scene scene, Bundle extra) {
        // The "range" tag check stops repeated taps from stacking several dialogs.
        if (getSupportFragmentManager().findFragmentByTag("range") == null) {
            RangeOpsFragment rangeOpsFrag = new RangeOpsFragment();
            if ("tween".equals(extra.getString("what"))) {
                String title = getString(R.string.range_tween_camera);
                rangeOpsFrag.setup(SceneManager.getInstance().getCurrentScene(),
                        new RangeCallback() {
                            @Override
                            public void onRangeSelected(int start, int end) {
                                // The callback's bounds are shifted down by one before they are
                                // used as frame indices. Tweening needs at least one frame between
                                // the ends. For example, start 2 and end 5 give tmpStart 1 and
                                // tmpEnd 4, and two inner frames are requested.
                                if (end - start > 1) {
                                    int tmpStart = start - 1;
                                    int tmpEnd = end - 1;
                                    List<PictureMove> moves = PictureMove.tween(
                                            mCurrentScene.getFrameByIndex(tmpStart).mCameraMove,
                                            mCurrentScene.getFrameByIndex(tmpEnd).mCameraMove,
                                            tmpEnd - tmpStart - 1);
                                    // Entry 0 is skipped, so frame tmpStart keeps its own move,
                                    // and entry i is written to frame tmpStart + i.
                                    for (int i = 1; i < moves.size(); i++) {
                                        mCurrentScene.getFrameByIndex(tmpStart + i).mCameraMove
                                                .set(moves.get(i));
                                    }
                                    updateWidgets();
                                }

                            }
                        }, new int[] {
                                mCurrentScene.getCurrentIndex(),
                                mCurrentScene.getCurrentIndex()
                        }, title);
            }
            else {
                String title = getString(R.string.range_bw_frames);
                rangeOpsFrag.setup(SceneManager.getInstance().getCurrentScene(),
                        new RangeCallback() {
                            @Override
                            public void onRangeSelected(int start, int end) {
                                // Applies the chosen range with the same down-by-one shift; the
                                // dialog opens at the scene's current active range.
                                scene.setActiveRange(start - 1, end - 1);
                                updateWidgets();
                            }
                        }, scene.getActiveRange(),
                        title);
            }

            rangeOpsFrag.show(getSupportFragmentManager(), "range");
        }
    }
}
