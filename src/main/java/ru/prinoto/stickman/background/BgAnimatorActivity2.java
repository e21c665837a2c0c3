/*
 * Lets the user place and move a scene's background frame by frame. A background view shows the
 * current frame's background move and sits alongside a stickman preview, while a seek bar and
 * forward/back buttons change frames. A vertical thumbnail list offers every background used in
 * the scene plus those picked this session. Local broadcasts from the chooser, the colour picker
 * and the thumbnail loader feed the list and the views. Dragging the background copies its move
 * onto all active frames. Long-pressing a thumbnail opens a range dialog that either assigns that
 * background to frames or tweens background moves between two frames.
 */
package ru.prinoto.stickman.background;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.BaseRoboActivity;
import ru.prinoto.stickman.IRangeDialog;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.RangeCallback;
import ru.prinoto.stickman.widgets.RangeOpsFragment;
import ru.prinoto.stickman.widgets.SeekFramesBar;
import ru.prinoto.stickman.widgets.StickmanView;

/**
 * Acts as click listener for its own buttons and as the IRangeDialog host that builds the range
 * dialogs.
 */
public class BgAnimatorActivity2 extends BaseRoboActivity
        implements View.OnClickListener, IRangeDialog {
    

  /**
   * Action of the local broadcast announcing a chosen background; mMessageReceiver reads
   * EXTRA_BG_BUNDLE and then EXTRA_BG_STRING inside it.
   */
  public static final String ACTION_BG = "bg_changed";
  /**
   * Action handed to the colour picker in pickSolidColor and listened for by
   * mColorSelectedReceiver.
   */
  public static final String ACTION_PICKED_SOLID = "bg.pick_solid";
  public static final String EXTRA_BG_STRING = "bg_string";
  public static final String EXTRA_BG_BUNDLE = "bg_changed_bundle";
  public static final String EXTRA_FROM_SDCARD = "ext";

  /**
   * Written each time the apply-to-next-frames checkbox changes.
   */
  private static final String PREF_NEXT_FRAMES = "bg_apply_to_next";
  /**
   * Read in onCreate into mBgView.mNoScaling and rewritten on each toggle of the fixed-scale
   * checkbox.
   */
  private static final String PREF_FIXED_SCALE = "bg_fixed_scale";

  /**
   * Built in the constructor, registered with LocalBroadcastManager in onCreate and unregistered
   * in onDestroy.
   */
  private BroadcastReceiver mMessageReceiver;
  private BroadcastReceiver mThumbLoadedReceiver;
  private BroadcastReceiver mColorSelectedReceiver;

  private BgAdapter mBgThumbsAdapter;

    /**
     * Padding in pixels on every side of a thumbnail, so each cell and the list container are
     * THUMB_SIZE + 12 pixels wide.
     */
    private static int THUMB_PADDING = 6;
  
  @InjectView(R.id.frame_seekbar)
  private SeekFramesBar mSeekBar;
  @InjectView(R.id.btn_fwd)
  private ImageButton mNextFrame;
  @InjectView(R.id.btn_back)
  private ImageButton mPrevFrame;
  @InjectView(R.id.bg_choose_another)
  private Button mChooseAnother;
  @InjectView(R.id.bg_animator)
  private BgMovingView mBgView;
  @InjectView(R.id.open_bg_sidebar)
  private ImageButton mOpenSidebar;
  @InjectView(R.id.close_bg_sidebar)
  private ImageButton mCloseSidebar;
  @InjectView(R.id.bg_animator_sidebar)
  private LinearLayout mSidebar;
  @InjectView(R.id.bg_choose_reset)
  private Button mReset;
  @InjectView(R.id.bg_apply_to_next)
  private CheckBox mToAllFrames;
  @InjectView(R.id.bg_fix_scale)
  private CheckBox mNoScale;

  @InjectView(R.id.scene_view)
  public StickmanView mStickmanView;

  private SharedPreferences mPrefs;

  /**
   * When true, tapping a thumbnail sets it on the current frame and every later frame; onCreate
   * overwrites this initial value with false.
   */
  private boolean mApplyToAllFrames = true;

  private SceneManager mSceneManager = SceneManager.getInstance();
  /**
   * Taken when the activity object is constructed, so the screen edits whichever scene is current
   * at that moment; BgAdapter.update reads it from its constructor.
   */
  private Scene mCurrentScene = mSceneManager.getCurrentScene();
  /**
   * Passed as default multiplier to both views so the background and preview draw at the same
   * scale.
   */
  private float mMultiplier = 1.0f;

  /**
   * Backgrounds chosen or created this session. BgAdapter.update merges them into the list, so
   * they stay offered even before any frame uses them; as a set, repeats collapse.
   */
  private Set<String> mTempBgs = new HashSet<String>();

  private BgChooserFragment mChooserFrag;

    /**
     * The receivers only touch views when a broadcast arrives, which happens after onCreate has
     * injected the views and registered them.
     */
    public BgAnimatorActivity2() {
        mStartAnimOrientation = Configuration.ORIENTATION_PORTRAIT;
        mFinishAnimOrientation = Configuration.ORIENTATION_PORTRAIT;

        mMessageReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // The action check repeats the registered filter; widgets are refreshed in
                    // either case.
                    if (BgAnimatorActivity2.ACTION_BG.equals(intent.getAction())) {
                        setupBitmap(intent);
                    }

                    updateWidgets();
                }
            };

        mThumbLoadedReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Rebinds every cell so each re-reads its bitmap from
                    // BackgroundUtils.sAsyncThumbsCache once a thumbnail has loaded.
                    if (mBgThumbsAdapter != null) {
                        mBgThumbsAdapter.notifyDataSetChanged();
                    }
                }
            };

        mColorSelectedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (BgAnimatorActivity2.ACTION_PICKED_SOLID.equals(intent.getAction())) {
                        // Falls back to white if the picker sent no color_created extra.
                        setupSolidColor(intent.getIntExtra("color_created", Color.WHITE));
                    }
                }
            };
    }
  
  /**
   * Adds the background string from the nested bundle to the session set and rebuilds the list; no
   * frame is assigned here. The result is always true.
   */
  private boolean setupBitmap(final Intent intent) {
    Bundle extras = intent.getBundleExtra(EXTRA_BG_BUNDLE);
    if (extras != null && extras.containsKey(EXTRA_BG_STRING)) {
      mTempBgs.add(extras.getString(EXTRA_BG_STRING));

      mBgThumbsAdapter.update();
    }

    mBgView.invalidate();

    return true;
  }
  
  /**
   * Resets the view's transform, then stores the colour as "#" plus eight lowercase hex digits,
   * e.g. opaque white 0xFFFFFFFF becomes "#ffffffff", and offers it in the list.
   */
  private void setupSolidColor(int color) {
    mBgView.reset();
    
    mTempBgs.add(String.format("#%08x", color));
    
    mBgThumbsAdapter.update();
    
    mBgView.invalidate();
  }

  /**
   * Informational dialog whose OK button only dismisses it.
   */
  private void showHint() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle(R.string.hint_bg);
    builder.setMessage(R.string.hint_bg_long_tap);
    builder.setPositiveButton(getString(android.R.string.ok),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface arg0, int arg1) {
          }
        });

    final AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Перерисовывает виджеты и включает/выключает их в зависимости от фона текущего кадра
   */
  private void updateWidgets() {
    // Called from the background broadcast, the seek listener, the range callbacks and onCreate,
    // so the preview, background view and seek bar redraw together.
    mStickmanView.invalidate();
    mBgView.invalidate();

    boolean isSolid = BackgroundData.isSolid(mCurrentScene.currentFrame().getBg());
    mReset.setEnabled(!isSolid);
    mToAllFrames.setEnabled(!isSolid);
    mNoScale.setEnabled(!isSolid);

    mSeekBar.invalidate();
  }

  @Override
  public void onClick(View view) {
    // After any case the seek bar is refreshed and redrawn at the end of the method.
    switch (view.getId()) {
      case R.id.open_bg_sidebar:
        mSidebar.setVisibility(View.VISIBLE);
        break;
      case R.id.close_bg_sidebar:
        mSidebar.setVisibility(View.GONE);
        break;
      case R.id.bg_choose_another:
        openBgChooser();
        break;
      case R.id.bg_choose_reset:
      {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(getString(R.string.warning));
          builder.setMessage(getString(R.string.bg_reset_warning));
          builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  // After clearing the scene's background moves, the view's matrix is reloaded
                  // from the current frame so the drawn picture matches the data.
                  mCurrentScene.resetBackgroundMoves();
                  mStickmanView.invalidate();
                  mBgView.updateMatrix(mCurrentScene.currentFrame().mBgMove);
                  mBgView.invalidate();
                  mSeekBar.refresh();
              }
          });            
          AlertDialog alert = builder.create();
          alert.show();
        break;
      }
      case R.id.btn_back:
      {
        // The old index is captured before stepping, and the preview is notified only when
        // showPrevious reports a move.
        int old = mCurrentScene.getCurrentIndex();
        if (mCurrentScene.showPrevious()) {
          mStickmanView.onFrameChanged(old, mCurrentScene.getCurrentIndex());
        }
        break;
      }
      case R.id.btn_fwd:
        // At the last frame, forward appends a frame instead of stepping. The seek bar's frames
        // are rebuilt and the preview is told of a move from newIdx - 1 to newIdx, which presumes
        // addFrame left the new frame current.
        if (!mCurrentScene.isEnd()) {
          int oldIdx = mCurrentScene.getCurrentIndex();
          mCurrentScene.showNext();
          mStickmanView.onFrameChanged(oldIdx, mCurrentScene.getCurrentIndex());
        } else {
          if (mCurrentScene.addFrame()) {
            mSeekBar.updateFrames();
            int newIdx =  mCurrentScene.getCurrentIndex();
            mStickmanView.onFrameChanged(newIdx - 1, newIdx);
          }
        }
        break;
      case R.id.apply:
          // Hands RESULT_OK back to the activity that started this screen.
          setResult(RESULT_OK);
          finish();
          break;
      default:
        break;
    }

    mSeekBar.refresh();
    mSeekBar.invalidate();
  }

  
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
      // Item ids 1 and 2 match the menu built in onCreateContextMenu, and each item's intent
      // carries the long-pressed background string. Any other id still returns true, consuming the
      // event.
      String bgString = item.getIntent().getStringExtra("bgString");
      final Bundle extras = new Bundle();
    switch (item.getItemId()) {
        case 1:
            extras.putString("what", "image");
            extras.putString("bg", bgString);
            showRangeDialog(mCurrentScene, extras);
            break;
        case 2:
            extras.putString("what", "tween");
            extras.putString("bg", bgString);
            showRangeDialog(mCurrentScene, extras);
            break;
        default:
            break;
    }
    return true;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
      
    // The injected views are used only after the layout is set.
    setContentView(R.layout.bg_animator2);

    // The preview draws no background of its own. mBgView shares its scene, multiplier and
    // constant offsets so the background lines up with the figures.
    mStickmanView.mNoBackground = true;
    mStickmanView.mDrawBound = true;
    mStickmanView.mDrawBoundFrame = true;
    mStickmanView.mDefaultMultiplier = mMultiplier;
    mStickmanView.setPreviewMode(true);
    mStickmanView.setScene(mCurrentScene);
    mSeekBar.setScene(mCurrentScene);

    mBgView.mScene = mCurrentScene;
    mBgView.mDefaultMultiplier = mMultiplier;
    mBgView.mConstantXOffset = mStickmanView.mConstantXOffset;
    mBgView.mConstantYOffset = mStickmanView.mConstantYOffset;

    // Only onProgress acts: each transform step is copied into the mBgMove of every active frame,
    // so one drag edits the whole active range.
    mBgView.setOnTransformListener(new PictureMoverView.OnTransformListener() {
      @Override
      public void onStart() {

      }

      @Override
      public void onFinish(PictureMove m) {

      }

      @Override
      public void onProgress(PictureMove m) {
          List<Frame> frames = mCurrentScene.getActiveFrames();
        
        for (Frame f : frames) {
          f.mBgMove.set(m);
        }
      }

      @Override
      public void onRotate(float a) {

      }

      @Override
      public void onScale(float s) {

      }

      @Override
      public void onTranslate(float[] xy) {

      }
    });

    mSeekBar.updateFrames();
    mSeekBar.setOnSeekListener(new SeekFramesBar.OnSeekBarChangeListener() {

      @Override
      public void onProgressChanged(SeekFramesBar seekBar, int progress, boolean fromUser) {
        
        // User moves switch the scene's frame. Either way the background view reloads the current
        // frame's move and the widgets refresh, so programmatic seeks resync too.
        if (fromUser) {
          int oldIdx = mCurrentScene.getCurrentIndex();
          mCurrentScene.setFrame(progress);
          mStickmanView.onFrameChanged(oldIdx, progress);
        }

        PictureMove pm = mCurrentScene.currentFrame().mBgMove;
        mBgView.updateMatrix(pm);

        updateWidgets();
      }
    });

    // A long press on an arrow pages the seek bar instead of stepping one frame.
    mNextFrame.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            mSeekBar.nextPage();
            return true;
        }
    });

    mPrevFrame.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        mSeekBar.prevPage();
        return true;
      }
    });
      
    mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    // The apply-to-all option starts unchecked on each launch; the listener saves each later
    // change under PREF_NEXT_FRAMES.
    mApplyToAllFrames = false;
    mToAllFrames.setChecked(mApplyToAllFrames);
    mToAllFrames.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean noFrames) {
        // The parameter named noFrames is simply the new checked state.
        mApplyToAllFrames = noFrames;
        mPrefs.edit().putBoolean(PREF_NEXT_FRAMES, noFrames).apply();
      }
    });

    // Fixed scale is restored from preferences, defaulting to off.
    mBgView.mNoScaling = mPrefs.getBoolean(PREF_FIXED_SCALE, false);
    mNoScale.setChecked(mBgView.mNoScaling);
    mNoScale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        mBgView.mNoScaling = checked;
        mPrefs.edit().putBoolean(PREF_FIXED_SCALE, checked).apply();
      }
    });
    
    mNextFrame.setOnClickListener(this);
    mPrevFrame.setOnClickListener(this);
    mChooseAnother.setOnClickListener(this);
    mReset.setOnClickListener(this);
    mOpenSidebar.setOnClickListener(this);
    mCloseSidebar.setOnClickListener(this);

    // The bg_thumb_loaded action is a literal with no constant here.
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(ACTION_BG));
    LocalBroadcastManager.getInstance(this).registerReceiver(mColorSelectedReceiver, new IntentFilter(ACTION_PICKED_SOLID));
    LocalBroadcastManager.getInstance(this).registerReceiver(mThumbLoadedReceiver, new IntentFilter("bg_thumb_loaded"));

      // The thumbnail list is created in code and placed in recycle_list_cont, whose width is one
      // cell: THUMB_SIZE plus 6 pixels of padding on each side.
      LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
      RecyclerView bgs = new  RecyclerView(this);
      bgs.setLayoutManager(llm);

      FrameLayout recyclerCont  = (FrameLayout) findViewById(R.id.recycle_list_cont);
      recyclerCont.addView(bgs);

      mBgThumbsAdapter = new BgAdapter();
      bgs.setAdapter(mBgThumbsAdapter);
      recyclerCont.setLayoutParams(new LinearLayout.LayoutParams(BackgroundData.THUMB_SIZE + 2 * THUMB_PADDING, ViewGroup.LayoutParams.WRAP_CONTENT));

    updateWidgets();
      
    if (mBgThumbsAdapter.mBgs.size() == 2 && mBgThumbsAdapter.mBgs.get(0).equals(BackgroundData.WHITE_SOLID)) {
        openBgChooser();
    }

    Analytics.screenView("bg");
  }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Intent intent = new Intent();
        intent.putExtra("bgString", v.getTag().toString());
        menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.apply_bg_range)).setIntent(intent);
        if (!BuildType.isKDDI()) {
            menu.add(Menu.NONE, 2, Menu.NONE, "Tweening").setIntent(intent);
        }
    }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mColorSelectedReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mThumbLoadedReceiver);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    
  }
  
  public void openBgChooser() {
      // The "bg" tag check keeps repeated taps from stacking chooser dialogs.
      if (getSupportFragmentManager().findFragmentByTag("bg") == null) {
          mChooserFrag = new BgChooserFragment();
          mChooserFrag.show(getSupportFragmentManager(), "bg");
      }
  }

  public void pickSolidColor() {
      // Opens the picker at cyan with ACTION_PICKED_SOLID, the action mColorSelectedReceiver
      // listens for.
      PickerFragment.showPicker(getFragmentManager(), ACTION_PICKED_SOLID, Color.CYAN, true);
  }

  @Override
  public void showRangeDialog(final Scene scene, final Bundle what) {
      // The "range" tag check prevents duplicate dialogs, and the "what" extra picks one of three
      // modes. Range ends from the dialog are 1-based, so each callback subtracts one: a pick of 3
      // to 5 touches frame indices 2 to 4.
      if (getSupportFragmentManager().findFragmentByTag("range") == null) {
          RangeOpsFragment frag = new RangeOpsFragment();

          if ("image".equals(what.getString("what"))) {
              String title = getString(R.string.apply_bg_range);
              frag.setup(SceneManager.getInstance().getCurrentScene(), new RangeCallback() {
                  @Override
                  public void onRangeSelected(int start, int end) {
                      // Sets the background on every frame in the range and resets their moves; an
                      // empty or absent background string changes nothing.
                      String bg = what.getString("bg");
                      if (!TextUtils.isEmpty(bg)) {
                          for (int i = start - 1; i <= end - 1; ++ i) {
                              mCurrentScene.getFrameByIndex(i).setBg(bg);
                              mCurrentScene.getFrameByIndex(i).mBgMove.reset();
                          }
                          updateWidgets();
                      }
                  }
              }, scene.getActiveRange(), title);
          } else if ("tween".equals(what.getString("what"))) {
              String title = getString(R.string.range_tween_bg);
              frag.setup(SceneManager.getInstance().getCurrentScene(), new RangeCallback() {
                  @Override
                  public void onRangeSelected(int start, int end) {
                      // Needs at least one frame strictly between the ends. Entry 0 of the tween
                      // list is skipped and entry j goes to frame index start - 1 + j, e.g. start
                      // 2 and end 6 ask for 3 steps and write from index 2 on. The preselected
                      // range is the current index to the next, or the current index twice at the
                      // end.
                      if ((end - start) > 1) {
                          List<PictureMove> temp = PictureMove.tween(scene.getFrameByIndex(start - 1).mBgMove, scene.getFrameByIndex(end - 1).mBgMove, end - start - 1);
                          for (int j = 1; j < temp.size(); ++ j) {
                              scene.getFrameByIndex(start - 1 + j).mBgMove.set(temp.get(j));
                          }
                      }
                  }
              }, new int[] {scene.getCurrentIndex(), scene.getCurrentIndex() + (scene.isEnd() ? 0 : 1)}, title);
          } else {
              String title = getString(R.string.range_bw_frames);
              frag.setup(SceneManager.getInstance().getCurrentScene(), new RangeCallback() {
                  @Override
                  public void onRangeSelected(int start, int end) {
                      // Stores the chosen range, converted to 0-based, as the scene's active
                      // range.
                      scene.setActiveRange(start - 1, end - 1);

                      updateWidgets();
                  }
              }, scene.getActiveRange(), title);
          }

          frag.show(getSupportFragmentManager(), "range");
      }
  }

    /**
     * Backs the thumbnail list with the distinct backgrounds and then two alias entries drawn as
     * buttons. The real backgrounds come out of a HashSet, so their order is not fixed between
     * rebuilds.
     */
    private class BgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Both aliases begin with "~" so they cannot clash with a "#" colour string;
         * getItemViewType compares against the same literals and returns view type 1.
         */
        final String ALIAS_BG = "~add";
        final String ALIAS_HINT = "~hint";

        List<String> mBgs;

        private BgAdapter() {
            mBgs = new LinkedList<String>();
            update();
        }

        /**
         * Tags the view so onCreateContextMenu can read the background string, then registers it
         * and opens the menu at once.
         */
        private void showContextMenu(View v, String bgString) {
            v.setTag(bgString);
            registerForContextMenu(v);
            openContextMenu(v);
        }

        @Override
        public int getItemViewType(int position) {
            if ("~hint".equals(mBgs.get(position)) || "~add".equals(mBgs.get(position))) {
                return 1;
            }

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            ImageView iView  = new ImageView(BgAnimatorActivity2.this);
            // Every cell is a square of THUMB_SIZE + 12 pixels. Backgrounds are stretched with
            // FIT_XY and button icons are centred.
            iView.setLayoutParams(new ViewGroup.LayoutParams(BackgroundData.THUMB_SIZE + 2 * THUMB_PADDING,
                    BackgroundData.THUMB_SIZE + 2 * THUMB_PADDING));
            iView.setPadding(THUMB_PADDING, THUMB_PADDING, THUMB_PADDING, THUMB_PADDING);
            iView.setBackgroundResource(com.lansatro.newvp.R.drawable.orange_flash_btn_color);
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                iView.setScaleType(ImageView.ScaleType.FIT_XY);
                holder = new BgThumbHolder(iView);
            } else {
                iView.setScaleType(ImageView.ScaleType.CENTER);
                holder = new ButtonHolder(iView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

            final String bgString = getItem(i);
            // bgString and alias are the same list entry, read twice.
            final String alias = mBgs.get(i);

            if (getItemViewType(i) == 1) {
                final ImageView iView = ((ButtonHolder) viewHolder).mThumb;
                if (ALIAS_BG.equals(alias)) {
                    iView.setImageResource(R.drawable.props_add);
                    iView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openBgChooser();
                        }
                    });
                } else if (ALIAS_HINT.equals(alias)) {
                    iView.setImageResource(R.drawable.props_hint);
                    iView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showHint();
                        }
                    });
                }
            } else {

                final ImageView iView = ((BgThumbHolder) viewHolder).mThumb;
                // The cache is read at bind time; a later bg_thumb_loaded broadcast rebinds so the
                // cell picks up the bitmap.
                iView.setImageBitmap(BackgroundUtils.sAsyncThumbsCache.get(bgString));
                iView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With the option on, frames from the current one through the last get
                        // this background and earlier frames keep theirs. notifyDataSetChanged
                        // only rebinds; mBgs is not rebuilt.
                        if (mApplyToAllFrames) {
                            for (int i = mCurrentScene.getCurrentIndex(); i < mCurrentScene.getFramesNumber(); i++) {
                                mCurrentScene.getFrameByIndex(i).setBg(alias);
                            }
                        } else {
                            mCurrentScene.currentFrame().setBg(alias);
                        }
                        notifyDataSetChanged();
                    }
                });

                iView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View arg0) {

                        showContextMenu(iView, bgString);

                        return true;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mBgs.size();
        }

        public String getItem(int position) {
            return mBgs.get(position);
        }

        /**
         * Rebuilds the list from scratch as the union of every frame's background and the session
         * set, deduplicated, followed by "~add" and "~hint". A background no frame uses any more
         * stays listed while it is in mTempBgs.
         */
        void update() {
            Set<String> temp = new HashSet<String>();
            for (Frame f : mCurrentScene.getFrames()) {
                temp.add(f.getBg());
            }
            temp.addAll(mTempBgs);

            mBgs.clear();

            mBgs.addAll(temp);

            mBgs.add("~add");
            mBgs.add("~hint");
            notifyDataSetChanged();
        }


        /**
         * The two holder types are alike; keeping them separate lets onBindViewHolder cast by view
         * type.
         */
        class ButtonHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;

            public ButtonHolder(ImageView itemView) {
                super(itemView);
                mThumb = itemView;
            }
        }

        class BgThumbHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;

            public BgThumbHolder(ImageView itemView) {
                super(itemView);
                mThumb = itemView;
            }
        }
    }

}
