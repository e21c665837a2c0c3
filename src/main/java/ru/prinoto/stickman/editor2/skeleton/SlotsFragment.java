package ru.prinoto.stickman.editor2.skeleton;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

import ru.prinoto.stickman.editor2.AppStatic;

/**
 * Grid of slots holding the user's saved figures (.ati files of the custom items dir). Embedded in the
 * editor's landing screen (read mode: open, context menu) and shown as a dialog by SkeletonActivity to
 * choose where to save. Free users get FREE_SLOTS slots.
 */
public class SlotsFragment extends DialogFragment {

    private static final String TAG = "SlotsFragment";

    private static final String PREF_SLOTS = "editor.slots";
    public static final int FREE_SLOTS = 6;
    private static final int COLUMNS = 3;

    public interface OnSlotClickListener {
        void onSlotClick(int slot);

        void onSlotLongClick(int slot);

        void onItemClick(int slot, String path, String fileName);

        void onItemLongClick(int slot, String path, String fileName);
    }

    public boolean mReadMode = true;

    private File mDir;
    private File mRODir;
    private OnSlotClickListener mListener;
    /** file name per slot, "" for an empty slot */
    private final ArrayList<String> mSlots = new ArrayList<String>();
    private boolean mUnlocked;
    private LinearLayout mGrid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isInLayout()) {
            setShowsDialog(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        mGrid = new LinearLayout(getActivity());
        mGrid.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mGrid, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (getShowsDialog() && getDialog() != null) {
            getDialog().setTitle(R.string.save_item);
        }
        updatePurchasesState();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        mGrid = null;
        super.onDestroyView();
    }

    public void setup(File dir, File roDir, OnSlotClickListener listener, boolean readMode) {
        mDir = dir;
        mRODir = roDir;
        mListener = listener;
        mReadMode = readMode;
        refresh();
    }

    public void update() {
        refresh();
        rebuild();
    }

    public void updatePurchasesState() {
        mUnlocked = Stuff.sPurchasesInterface != null && Stuff.sPurchasesInterface.isUnlocked("");
        rebuild();
    }

    public String getFileNameFromSlot(int slot) {
        return slot >= 0 && slot < mSlots.size() ? mSlots.get(slot) : null;
    }

    /** a figure was saved into the slot */
    public void onSlotChanged(int slot, String fileName) {
        int old = mSlots.indexOf(fileName);
        if (old >= 0) {
            mSlots.set(old, "");
        }
        while (mSlots.size() <= slot) {
            mSlots.add("");
        }
        mSlots.set(slot, fileName);
        saveSlots();
        if (Stuff.sSceneInterface != null) {
            Stuff.sSceneInterface.updateCustomItems();
        }
        if (!mReadMode && getShowsDialog() && getDialog() != null) {
            dismissAllowingStateLoss();
        } else {
            rebuild();
        }
    }

    /** restored figures take free slots */
    public void addFilledSlots(ArrayList<String> files) {
        for (String f : files) {
            String name = new File(f).getName();
            if (!mSlots.contains(name) && new File(mDir, name).exists()) {
                placeInFreeSlot(name);
            }
        }
        saveSlots();
        rebuild();
    }

    /** deletes a figure; its file goes to the read-only dir so scenes using it still open */
    public void delete(String fileName) {
        File f = new File(mDir, fileName);
        boolean moved = false;
        if (mRODir != null) {
            mRODir.mkdirs();
            File ro = new File(mRODir, fileName);
            ro.delete();
            moved = f.renameTo(ro);
        }
        if (!moved) {
            f.delete();
        }
        Log.d(TAG, "deleted " + fileName);
        int i = mSlots.indexOf(fileName);
        if (i >= 0) {
            mSlots.set(i, "");
        }
        saveSlots();
        if (Stuff.sSceneInterface != null) {
            Stuff.sSceneInterface.updateCustomItems();
        }
        rebuild();
    }

    public void copy(String fileName) {
        if (!mUnlocked && filledCount() >= FREE_SLOTS) {
            offerPurchase();
            return;
        }
        String base = fileName.replace(".ati", "") + "_copy";
        String name = base;
        for (int n = 2; new File(mDir, name + ".ati").exists(); n++) {
            name = base + n;
        }
        try {
            UnitDrawingScene.copyItem(new File(mDir, fileName), new File(mDir, name + ".ati"), true, name);
            placeInFreeSlot(name + ".ati");
            saveSlots();
            if (Stuff.sSceneInterface != null) {
                Stuff.sSceneInterface.updateCustomItems();
            }
            rebuild();
        } catch (Exception e) {
            e.printStackTrace();
            toast(R.string.error);
        }
    }

    public void share(String fileName) {
        try {
            File dst = new File(AppStatic.EXTERNAL_UTIL_DIR, fileName);
            dst.getParentFile().mkdirs();
            FileUtils.copyFile(new File(mDir, fileName), dst, true);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/zip");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dst));
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
            toast(R.string.error);
        }
    }

    public void rename(final String fileName) {
        final EditText edit = new EditText(getActivity());
        edit.setText(fileName.replace(".ati", ""));
        new AlertDialog.Builder(getActivity())
                .setView(edit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = edit.getText().toString().trim().replace(" ", "_");
                        if (TextUtils.isEmpty(name) || !FileUtils.isGoodFileName(name)) {
                            toast(R.string.illegal_symbols);
                            return;
                        }
                        if (new File(mDir, name + ".ati").exists()) {
                            toast(R.string.file_exists);
                            return;
                        }
                        try {
                            int slot = mSlots.indexOf(fileName);
                            UnitDrawingScene.copyItem(new File(mDir, fileName), new File(mDir, name + ".ati"), true, name);
                            delete(fileName);
                            if (slot >= 0) {
                                onSlotChanged(slot, name + ".ati");
                            } else {
                                update();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            toast(R.string.error);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void toast(int resId) {
        Toast.makeText(StaticContextHolder.mCtx, resId, Toast.LENGTH_SHORT).show();
    }

    private void offerPurchase() {
        Context ctx = getActivity() != null ? getActivity() : StaticContextHolder.mCtx;
        Intent intent = new Intent();
        intent.setClassName(ctx.getPackageName(), "checkout.app.PurchaseActivity3");
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
    }

    private void saveSlots() {
        prefs().edit().putString(PREF_SLOTS, TextUtils.join("/", mSlots)).apply();
    }

    /** reads the slots and matches them with the files: gone files leave their slot, new files take one */
    private void refresh() {
        mSlots.clear();
        String stored = prefs().getString(PREF_SLOTS, "");
        if (!TextUtils.isEmpty(stored)) {
            mSlots.addAll(Arrays.asList(stored.split("/", -1)));
        }
        if (mDir == null) {
            return;
        }
        for (int i = 0; i < mSlots.size(); i++) {
            String s = mSlots.get(i);
            if (!TextUtils.isEmpty(s) && (!new File(mDir, s).exists() || mSlots.indexOf(s) != i)) {
                mSlots.set(i, "");
            }
        }
        String[] files = mDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".ati") && !name.startsWith("~");
            }
        });
        if (files != null) {
            Arrays.sort(files);
            for (String f : files) {
                if (!mSlots.contains(f)) {
                    placeInFreeSlot(f);
                }
            }
        }
        while (!mSlots.isEmpty() && TextUtils.isEmpty(mSlots.get(mSlots.size() - 1))) {
            mSlots.remove(mSlots.size() - 1);
        }
        saveSlots();
    }

    private void placeInFreeSlot(String fileName) {
        int free = mSlots.indexOf("");
        if (free >= 0) {
            mSlots.set(free, fileName);
        } else {
            mSlots.add(fileName);
        }
    }

    private int filledCount() {
        int n = 0;
        for (String s : mSlots) {
            if (!TextUtils.isEmpty(s)) {
                n++;
            }
        }
        return n;
    }

    private int usableSlots() {
        int lastFilled = mSlots.size();
        return mUnlocked ? Math.max(FREE_SLOTS, lastFilled + 1) : Math.max(FREE_SLOTS, lastFilled);
    }

    private void rebuild() {
        if (mGrid == null || getActivity() == null) {
            return;
        }
        mGrid.removeAllViews();
        int usable = usableSlots();
        int total = usable + (mUnlocked ? 0 : 1);
        int size = ScrProps.scale(100);
        int margin = ScrProps.scale(4);
        LinearLayout row = null;
        for (int i = 0; i < total; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getActivity());
                mGrid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            View cell = i < usable ? makeSlotView(i) : makeLockedView();
            row.addView(cell, cellParams(size, margin));
        }
        while (row != null && row.getChildCount() < COLUMNS) {
            row.addView(new View(getActivity()), cellParams(size, margin));
        }
    }

    private static LinearLayout.LayoutParams cellParams(int size, int margin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, size, 1f);
        lp.setMargins(margin, margin, margin, margin);
        return lp;
    }

    private View makeLockedView() {
        FrameLayout cell = new FrameLayout(getActivity());
        cell.setBackgroundColor(Color.parseColor("#c8c8c8"));
        ImageView lock = new ImageView(getActivity());
        lock.setImageResource(android.R.drawable.ic_lock_lock);
        cell.addView(lock, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offerPurchase();
            }
        });
        return cell;
    }

    private View makeSlotView(final int slot) {
        final String file = slot < mSlots.size() ? mSlots.get(slot) : "";
        FrameLayout cell = new FrameLayout(getActivity());
        cell.setBackgroundColor(Color.parseColor("#e8e8e8"));

        if (TextUtils.isEmpty(file)) {
            TextView plus = new TextView(getActivity());
            plus.setText("+");
            plus.setTextSize(32);
            plus.setTextColor(Color.GRAY);
            cell.addView(plus, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onSlotClick(slot);
                    }
                }
            });
            if (!mReadMode) {
                cell.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mListener != null) {
                            mListener.onSlotLongClick(slot);
                        }
                        return true;
                    }
                });
            }
            return cell;
        }

        final String path = new File(mDir, file).getAbsolutePath();
        ImageView thumb = new ImageView(getActivity());
        thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        try {
            Bitmap bm = ZipUtils.getBitmap(path, "thumb.png");
            thumb.setImageBitmap(bm);
        } catch (Exception e) {
            Log.d(TAG, "no thumb in " + file);
        }
        cell.addView(thumb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView name = new TextView(getActivity());
        name.setText(file.replace(".ati", ""));
        name.setSingleLine(true);
        name.setTextColor(Color.DKGRAY);
        cell.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        cell.setTag(file);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(slot, path, file);
                }
            }
        });
        if (mReadMode) {
            getActivity().registerForContextMenu(cell);
        } else {
            cell.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mListener != null) {
                        mListener.onItemLongClick(slot, path, file);
                    }
                    return true;
                }
            });
        }
        return cell;
    }
}
