/*
 * Hosts the skeleton editor, an EditView drawing the unit held by the shared UnitDrawingScene
 * singleton, beside a BonesGalleryFragment drawer of bone pictures. The launching intent chooses
 * the start: load a saved item, load a template or start empty. Toolbar clicks change the scene,
 * then redraw the editor and refresh the buttons. Saving writes a .ati file through CustomUnitIO,
 * either back to the source path in bitmaps-only mode or to a slot picked in SlotsFragment and
 * SaveDialog. Local broadcasts can later deliver a new bone picture or trigger another load while
 * the activity is alive.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.snackbar.SnackBar;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.CommonDialog;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.fingerpaint.R;

import java.io.File;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.help.EditorHelpDialog;
import ru.prinoto.stickman.editor2.utils.SaveDialog;

/**
 * Every toolbar view registers this activity as its click listener, so onClick tells them apart by
 * view id.
 */
public class SkeletonActivity extends BaseActivity implements View.OnClickListener {
    /**
     * With ACTION_LOAD, processLoad checks EXTRA_LOAD_PATH first and uses EXTRA_LOAD_TEMPLATE only
     * when no path is given.
     */
    public static final String EXTRA_LOAD_PATH = "load_path";
    public static final String EXTRA_LOAD_TEMPLATE = "load_template";
    public static final String ACTION_LOAD = "load";
    public static final String ACTION_NEW = "new";
    /**
     * Local broadcast action carrying a packed bone picture, handled by mMessageReceiver.
     */
    public static final String ACTION_NEW_BONEPIC = "bonepic";
    public static final String EXTRA_EDIT_BITMAPS_ONLY = "bitmaps_only";
    public static final String EXTRA_TEMP_DIR = "temp_dir";
    public static final String EXTRA_EDITED_ITEM = "edited_bm";

    /**
     * Holds the same singleton that other methods reach through UnitDrawingScene.getInstance(), so
     * both refer to one scene.
     */
    private UnitDrawingScene mDrawingScene = UnitDrawingScene.getInstance();

    private EditView mEditor;

    private ImageButton mOpenSidebar;

    private ImageButton mUndo;
    private ImageButton mUp;
    private ImageButton mDown;
    private ImageButton mDelete;
    private ImageButton mProps;
    private Button mReset;
    private Button mSave;
    private Button mPreview;
    private Button mHelp;
    private DrawerLayout mDrawerLayout;
    private BonesGalleryFragment mBonesFragment;

    /**
     * Writable items folder, where saves, previews and undo snapshots go; mInitRODir is the
     * read-only folder that is passed only to SlotsFragment.
     */
    private File mInitDir;
    private File mInitRODir;
    /**
     * Set only when an item is loaded by path; the bitmaps-only save writes back to this path
     * under this name.
     */
    private String mSrcPath;
    private String mSrcName;

    private SharedPreferences mPreferences;
    public static final String PREF_FIRST_LAUNCH = "SkeletonActivity.firstLaunch";
    private boolean mIsFirstLaunch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read at the end of onCreate to detect the first launch.
        super.onCreate(savedInstanceState);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.skeleton);
        mEditor = (EditView) findViewById(R.id.editor_view);

        mOpenSidebar = (ImageButton) findViewById(R.id.open_sidebar);
        mUndo = (ImageButton) findViewById(R.id.editor_undo);
        mUp = (ImageButton) findViewById(R.id.editor_move_up);
        mDown = (ImageButton) findViewById(R.id.editor_move_down);
        mReset = (Button) findViewById(R.id.editor_reset);
        mDelete = (ImageButton) findViewById(R.id.editor_delete_node);
        mSave = (Button) findViewById(R.id.editor_save);
        mPreview = (Button) findViewById(R.id.editor_preview);
        mHelp = (Button) findViewById(R.id.editor_help);
        mProps = (ImageButton) findViewById(R.id.editor_node_props);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.editor_drawer_layout);

        mOpenSidebar.setOnClickListener(this);
        mUndo.setOnClickListener(this);
        mUp.setOnClickListener(this);
        mDown.setOnClickListener(this);
        mSave.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mPreview.setOnClickListener(this);
        mProps.setOnClickListener(this);
        mReset.setOnClickListener(this);
        // On this build type the help button is hidden and gets no listener.
        if (BuildType.isKDDI()) {
            mHelp.setVisibility(View.GONE);
        } else {
            mHelp.setOnClickListener(this);
        }

        mReset.setTypeface(Fonts.getTypeface(2));
        mPreview.setTypeface(Fonts.getTypeface(2));
        mSave.setTypeface(Fonts.getTypeface(2));

        // The callback reads mBonesFragment, which is assigned a few lines below, so it works only
        // because selection events arrive after onCreate has finished.
        mEditor.setOnSelectedCallback(new EditView.SelectedCallback() {

            @Override
            public void onSelected(EditPoint p) {
                // A base point has no upper edge, so no bone is highlighted; any other point
                // highlights the picture of the edge above it.
                if (p.isBase()) {
                    mBonesFragment.highlight(-1);
                } else {
                    EditEdge upper = mEditor.unit().getUpperEdgeOf(p);
                    mBonesFragment.highlight(upper.getPictureId());
                }

                updateButtons();
            }

            @Override
            public void onUnselected() {
                mBonesFragment.highlight(-1);
                updateButtons();
            }
        });

        mBonesFragment = (BonesGalleryFragment) getSupportFragmentManager().findFragmentById(R.id.bones_list);
        // The gallery gets the editor before any load, because doLoad and reset call
        // mBonesFragment.update().
        mBonesFragment.init(mEditor);

        // Any other action leaves the scene singleton as it already is.
        if (ACTION_LOAD.equals(getIntent().getAction())) {
            processLoad(getIntent());
        } else if (ACTION_NEW.equals(getIntent().getAction())) {
            reset();
        }

        // Centering runs after the load or reset so it sees the final unit; failures are only
        // logged, so the activity still opens.
        try {
            mEditor.moveUnitToCenter();
            mEditor.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning true consumes touches that reach the button bar itself, so they do not pass
        // through to the editor drawn behind it.
        findViewById(R.id.editor_main_btns).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        updateButtons();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEW_BONEPIC);
        filter.addAction(ACTION_LOAD);
        // Registered after the first load and unregistered in onDestroy, so broadcasts are handled
        // only while this activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

        if (getIntent().hasExtra(EXTRA_TEMP_DIR)) {
            // Replaces the static working folder of BitmapUtils for the whole process, not only
            // for this screen.
            BitmapUtils.sUtilDir = new File(getIntent().getStringExtra(EXTRA_TEMP_DIR));
        }

        mInitDir = new File(AppStatic.CUSTOM_ITEMS_DIR);
        mInitRODir = new File(AppStatic.CUSTOM_ITEMS_DIR_RO);

        // Bitmaps-only mode hides structural edits (delete, point properties, reset). Because of
        // the else-if, the first-launch check is skipped in this mode: help is not shown and the
        // preference is not stamped.
        if (getIntent().getBooleanExtra(EXTRA_EDIT_BITMAPS_ONLY, false)) {
            mEditor.mEditBitmapsOnly = true;
            mBonesFragment.setBitmapsOnlyMode();
            mDelete.setVisibility(View.INVISIBLE);
            mProps.setVisibility(View.INVISIBLE);
            mReset.setEnabled(false);
            mReset.setAlpha(0.35f);
        } else if (mPreferences.getLong(PREF_FIRST_LAUNCH, 0) == 0) {
            mIsFirstLaunch = true;
            SharedPreferences.Editor e = mPreferences.edit();
            e.putLong(PREF_FIRST_LAUNCH, System.currentTimeMillis());
            e.apply();
            showHelp(true);
        }

        Analytics.screenView("skeleton");
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Clears the editor, fills the shared scene from the file, then refreshes the gallery and
     * recenters. Any exception is caught and a short error toast is shown, so callers such as the
     * undo snackbar never see a failure.
     */
    private void doLoad(String path) {
        try {
            mEditor.reset();
            CustomUnitIO.loadItemFromPath(path, UnitDrawingScene.getInstance());
            mBonesFragment.update();
            mEditor.moveUnitToCenter();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Nothing happens without a selected point; the editor is redrawn when the dialog closes so
     * edited point properties show at once.
     */
    private void editSelectedPoint() {
        EditPoint p = mEditor.getSelectedPoint();
        if (p != null) {
            EditPointDialog dialog = new EditPointDialog(this, p);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    mEditor.invalidate();
                }
            });
            dialog.show();
        }
    }

    /**
     * Writes the current unit to a fixed preview file in mInitDir with a 90-pixel thumb, then
     * starts the preview activity by class name with its path in the "path" extra. Each preview
     * overwrites the last one, and errors are only logged.
     */
    private void preview() {
        try {
            String path = new File(mInitDir, "~preview.ati").getAbsolutePath();
            CustomUnitIO.save(UnitDrawingScene.getInstance(), path, "~preview", "@",
                    mEditor.makeThumb(90), false);
            Intent intent = new Intent();
            intent.setClassName(StaticContextHolder.mCtx.getPackageName(),
                    "ru.prinoto.stickman.ItemPreview");
            intent.putExtra("path", path);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used both at creation and by the ACTION_LOAD broadcast. Only a path load sets mSrcPath and
     * mSrcName; a template load leaves them as they were.
     */
    private void processLoad(final Intent intent) {
        if (intent.hasExtra(EXTRA_LOAD_PATH)) {
            mSrcPath = intent.getStringExtra(EXTRA_LOAD_PATH);
            // String.replace removes every ".ati" in the name, so "robot.ati" gives "robot".
            mSrcName = new File(mSrcPath).getName().replace(".ati", "");
            doLoad(mSrcPath);
        } else if (intent.hasExtra(EXTRA_LOAD_TEMPLATE)) {
            String file = intent.getStringExtra(EXTRA_LOAD_TEMPLATE);
            doLoadTemplate(file);
        }
    }

    /**
     * An item needs at least two points to be saved, previewed or backed up before a reset; a unit
     * holding only one point is refused.
     */
    private boolean readyToSave() {

        EditUnit unit = UnitDrawingScene.getInstance().unit();
        if (unit.mPoints.size() < 2) {
            return false;
        }

        return true;
    }

    /**
     * Saves the current unit to the undo file before a reset, then offers a five-second snackbar
     * whose action reloads that file. If the backup save fails, no snackbar is shown and the reset
     * still happens in onClick.
     */
    private void regret() {
        final String path;
        try {
            path = new File(mInitDir, "~undo.ati").getAbsolutePath();
            // Passed null instead of a thumb, unlike the preview and slot saves.
            CustomUnitIO.save(UnitDrawingScene.getInstance(), path, "~undo", "@", null, true);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        new SnackBar.Builder(this)
                .withMessage(getString(R.string.was_reset))
                .withBackgroundColorId(R.color.sb__snack_bkgnd)
                .withActionMessage(getString(R.string.undo).toUpperCase())
                .withDuration((short) 5000)
                .withOnClickListener(new SnackBar.OnMessageClickListener() {

                    @Override
                    public void onMessageClick(Parcelable arg0) {
                        // path is final so the anonymous listener can capture it; it reloads the
                        // snapshot through doLoad.
                        doLoad(path);
                    }
                })
                .withVisibilityChangeListener(new SnackBar.OnVisibilityChangeListener() {

                    @Override
                    public void onShow(int arg0) {
                    }

                    @Override
                    public void onHide(int arg0) {
                    }
                }).withStyle(SnackBar.Style.CONFIRM).show();
    }

    /**
     * The scene is cleared before the editor so the editor's reset and recentering act on the
     * empty unit.
     */
    private void reset() {
        UnitDrawingScene.getInstance().reset();
        mEditor.reset();
        mBonesFragment.update();
        mEditor.moveUnitToCenter();
    }

    /**
     * true shows the help dialog, skipping it when a fragment tagged "help" already exists so it
     * never stacks; false opens the tutorials through Stuff.sWidgetsInterface.
     */
    private void showHelp(boolean isFirstLaunch) {
        if (isFirstLaunch) {
            EditorHelpDialog dialog = new EditorHelpDialog();
            if (getSupportFragmentManager().findFragmentByTag("help") == null) {
                dialog.show(getSupportFragmentManager(), "help");
            }
        } else {
            Stuff.sWidgetsInterface.showTutorials(this);
        }
    }

    /**
     * Opens the slot picker in write mode. Clicking a slot opens SaveDialog, directly for an empty
     * slot or after an overwrite prompt for a filled one; the chosen name then comes back to
     * onSaveNameSelected.
     */
    private void showSaveDialog() {
        final SlotsFragment slotsFrag = new SlotsFragment();
        slotsFrag.mReadMode = false;

        final SaveDialog.OnNameSelected onSaveNameSelected = new SaveDialog.OnNameSelected() {

            @Override
            public void onNameSelected(String name, String filename, String author, String category,
                    int slot) {

                try {
                    // Metadata is written into the live unit before saving, so it stays on the
                    // unit after the save.
                    UnitMeta meta = UnitDrawingScene.getInstance().unit().mMeta;
                    meta.author = author;
                    meta.name = name;
                    meta.pack = category;

                    String file = filename + ".ati";
                    String path = new File(mInitDir, file).getAbsolutePath();

                    // The file that held this slot is read before saving so it can be removed when
                    // the item is saved under a new name.
                    String oldItem = slotsFrag.getFileNameFromSlot(slot);

                    // The thumb is made before optimizeBitmaps changes the scene's bitmaps.
                    Bitmap thumb = mEditor.makeThumb(90);
                    UnitDrawingScene.getInstance().optimizeBitmaps();
                    CustomUnitIO.save(UnitDrawingScene.getInstance(), path, filename, category, thumb,
                            true);

                    // Example: slot 3 held "robot.ati" and the user saves as "robot2"; robot2.ati
                    // is written and robot.ati is deleted. The delete is reached only after a
                    // successful save, and an unchanged name deletes nothing.
                    if (!TextUtils.isEmpty(oldItem) && !oldItem.equals(file)) {
                        slotsFrag.delete(oldItem);
                    }

                    Toast.makeText(SkeletonActivity.this, getString(R.string.item_saved) + " " + name,
                            Toast.LENGTH_LONG).show();

                    // Clearing both tweaked flags stops onBackPressed asking for confirmation
                    // until the next edit.
                    slotsFrag.onSlotChanged(slot, file);
                    mBonesFragment.mTweaked = false;
                    mEditor.mTweaked = false;
                    mEditor.invalidate();
                    mBonesFragment.update();

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SkeletonActivity.this, R.string.save_error, Toast.LENGTH_LONG).show();
                    DevTools.sendStacktrace(SkeletonActivity.this, e);
                }
            }

        };

        SlotsFragment.OnSlotClickListener listener = new SlotsFragment.OnSlotClickListener() {

            @Override
            public void onSlotClick(final int slot) {
                // Click and long click on an empty slot differ only in the last SaveDialog
                // argument (false or true).
                SaveDialog.show(SkeletonActivity.this, mInitDir, onSaveNameSelected, null, slot, false);
            }

            @Override
            public void onSlotLongClick(final int slot) {
                SaveDialog.show(SkeletonActivity.this, mInitDir, onSaveNameSelected, null, slot, true);
            }

            // A filled slot asks before overwriting; cancel only dismisses the prompt.
            @Override
            public void onItemClick(final int slot, String filename, String path) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SkeletonActivity.this);
                builder.setMessage(R.string.override_ask);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SaveDialog.show(SkeletonActivity.this, mInitDir, onSaveNameSelected, null, slot,
                                false);
                    }
                });

                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }

            @Override
            public void onItemLongClick(final int slot, String filename, String path) {
                // On this build type a long click on a filled slot does nothing.
                if (!BuildType.isKDDI()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SkeletonActivity.this);
                    builder.setMessage(R.string.override_ask);
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SaveDialog.show(SkeletonActivity.this, mInitDir, onSaveNameSelected, null, slot,
                                    true);
                        }
                    });

                    builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }

        };

        slotsFrag.setup(mInitDir, mInitRODir, listener, false);
        slotsFrag.show(getFragmentManager(), "slots");

    }

    /**
     * Up and down follow whether the edge above the selected point can move in drawing order;
     * delete is off for the base point; undo follows the scene's undo history.
     */
    private void updateButtons() {
        EditUnit unit = UnitDrawingScene.getInstance().unit();

        EditPoint p = mEditor.getSelectedPoint();
        if (p == null) {
            mUp.setEnabled(false);
            mDown.setEnabled(false);
            mDelete.setEnabled(false);
            mProps.setEnabled(false);
        } else {
            EditEdge upperEdge = unit.getUpperEdgeOf(p);
            mUp.setEnabled(unit.canMoveOrder(upperEdge, true));
            mDown.setEnabled(unit.canMoveOrder(upperEdge, false));
            mDelete.setEnabled(p.isBase() ? false : true);
            mProps.setEnabled(true);
        }

        mUndo.setEnabled(UnitDrawingScene.getInstance().hasUndo());
    }

    /**
     * Templates are read from AppStatic.TEMPLATES_DIR; on non-tablets the loaded unit is scaled to
     * 0.6 and the gallery refreshed to fit smaller screens.
     */
    public void doLoadTemplate(String filename) {
        doLoad(new File(AppStatic.TEMPLATES_DIR, filename).getAbsolutePath());

        if (!EnvUtils.isTablet()) {
            UnitDrawingScene.getInstance().scale(0.6f);
            mBonesFragment.update();
        }

    }

    @Override
    public void onBackPressed() {
        // The question is asked only when the gallery or the editor is marked tweaked; when
        // askClosingConfirmation returns true the back press is consumed here.
        if (mBonesFragment.mTweaked || mEditor.mTweaked) {
            if (CommonDialog.askClosingConfirmation(this, "skeleton")) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Fetched before the branches because the reorder actions use it.
        EditUnit unit = mEditor.unit();
        if (v.getId() == R.id.open_sidebar) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        } else if (v.getId() == R.id.editor_undo) {
            mDrawingScene.undo();
            // Selection is cleared after undo because the selected point may no longer exist in
            // the restored unit.
            mEditor.resetSelection();
        } else if (v.getId() == R.id.editor_move_up) {
            // Reorders the active edge: true moves it up in drawing order, false down.
            unit.doMoveOrder(mEditor.getActiveEdge(), true);
        } else if (v.getId() == R.id.editor_move_down) {
            unit.doMoveOrder(mEditor.getActiveEdge(), false);
        } else if (v.getId() == R.id.editor_save) {
            if (readyToSave()) {
                // Bitmaps-only mode overwrites the source file and returns its name to the caller
                // with RESULT_OK. On failure RESULT_CANCELED is set, and the activity finishes
                // either way.
                if (mEditor.mEditBitmapsOnly) {
                    try {
                        CustomUnitIO.save(UnitDrawingScene.getInstance(), mSrcPath, mSrcName,
                                "@", mEditor.makeThumb(90), true);
                        Intent i = new Intent();
                        i.putExtra(EXTRA_EDITED_ITEM, mSrcName);
                        setResult(Activity.RESULT_OK, i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        setResult(Activity.RESULT_CANCELED);
                    }
                    finish();
                } else {
                    // Logs the number of edges before the slot picker opens.
                    Analytics.event("constructor", "save_item", "" + unit.mEdges.size());
                    showSaveDialog();
                    mDrawerLayout.closeDrawers();
                }
            } else {
                Toast.makeText(this, getString(R.string.add_more_points), Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.editor_delete_node) {
            mEditor.deleteSelected();
        } else if (v.getId() == R.id.editor_preview) {
            if (readyToSave()) {
                mDrawerLayout.closeDrawers();
                preview();
            } else {
                Toast.makeText(this, getString(R.string.add_more_points), Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.editor_node_props) {
            editSelectedPoint();
            mDrawerLayout.closeDrawers();
        } else if (v.getId() == R.id.editor_reset) {
            // The undo snapshot is taken only when the unit has at least two points, but the reset
            // runs in every case.
            if (readyToSave()) {
                regret();
            }
            reset();
            mDrawerLayout.closeDrawers();
        } else if (v.getId() == R.id.editor_help) {
            showHelp(false);
        }

        // Every branch ends with a redraw and a button refresh, so changes made by any button are
        // shown right away.
        mEditor.invalidate();

        updateButtons();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The bundle carries the packed picture data, its manifest and the target edge id,
            // with -1 when the id is absent.
            if (ACTION_NEW_BONEPIC.equals(intent.getAction())) {

                Bundle b = intent.getBundleExtra("pic_archive");
                String data = b.getString("pic_archive");
                String manifest = b.getString("pic_archive_manifest");
                int boneId = b.getInt("edge_id", -1);

                try {
                    // An existing picture for the edge is filled in place; otherwise an empty one
                    // is created first, then the data is unpacked into it.
                    BonePicture pic = mDrawingScene.getPictureById(boneId, false);
                    if (pic == null) {
                        pic = UnitDrawingScene.getInstance().createEmptyPicture(boneId, true);
                    }
                    CustomUnitIO.unpackBonePictureData(pic, manifest, data);
                    mBonesFragment.update();
                    // Unit assets are updated after unpacking so the editor draws the new picture
                    // on the redraw that follows.
                    UnitDrawingScene.getInstance().unit().updateAssets();
                    mEditor.invalidate();
                } catch (Exception e) {
                    // An unpack error shows a toast and stops, leaving the gallery and editor as
                    // they were.
                    e.printStackTrace();
                    Toast.makeText(SkeletonActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    return;
                }

            } else if (ACTION_LOAD.equals(intent.getAction())) {
                processLoad(intent);
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The bone id comes from the intent attached in onCreateContextMenu; it is -1 if none was
        // set.
        int id = item.getIntent().getIntExtra("id", -1);
        // Item ids 0, 1 and 2 are attach, edit and copy, matching the ids given in
        // onCreateContextMenu; true is returned for every item, even unmatched ones.
        switch (item.getItemId()) {
        case 0:
            mBonesFragment.attach(id);
            break;
        case 1:
            mBonesFragment.edit(id);
            break;
        case 2:
            mBonesFragment.copy(id);
            break;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        Intent intent = new Intent();
        // The view's tag must be an Integer bone id; it rides on each menu item through this
        // intent.
        intent.putExtra("id", ((Integer) v.getTag()).intValue());

        // In bitmaps-only mode only Edit is offered, since attaching and copying change the
        // skeleton.
        if (!mEditor.mEditBitmapsOnly) {
            MenuItem mi0 = menu.add(0, 0, 0, getString(R.string.attach_edge));
            mi0.setIntent(intent);
        }

        MenuItem mi1 = menu.add(0, 1, 0, getString(R.string.edit));
        mi1.setIntent(intent);

        if (!mEditor.mEditBitmapsOnly) {
            MenuItem mi2 = menu.add(0, 2, 0, getString(R.string.copy));
            mi2.setIntent(intent);
        }
    }
}
