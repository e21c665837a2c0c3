/*
 * Shows a grid of background thumbnails and turns the user's choice into a background sized for
 * the current scene; it can also start a photo picker, a vector drawing screen or a solid-colour
 * picker. Slow work runs on UpdatesThread, a HandlerThread: message 2 rebuilds and sorts the list,
 * and message 1 runs processBg. processBg converts the chosen entry into a "usermade:" archive at
 * scene size and then sends the local "bg_changed" and "bg_thumb_loaded" broadcasts. Results
 * return to the main thread through mUIHandler, which swaps the list and refreshes the grid. A
 * receiver registered between onResume and onPause also refreshes the grid when thumbnails arrive.
 */
package ru.prinoto.stickman.background;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.BackgroundBitmapsHeap;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.BackgroundData.BG_TYPE;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.utils.IntentConnections;

public class BgChooserFragment extends DialogFragment {

    private static final String TAG = BgChooserFragment.class.getSimpleName();
    /**
     * Side length in pixels of each grid cell; it sets both the thumbnail layout params and the
     * column count computed in onPreDraw.
     */
    private static int THUMB_SIZE = ScrProps.scale(90);
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a drawing result;
     * edit() reuses DRAW_IMG.
     */
    public static int PICK_IMG = 1;
    public static int DRAW_IMG = 4;

    private final BackgroundsAdapter mAdapter = new BackgroundsAdapter();
    private SceneManager mSceneManager = SceneManager.getInstance();
    private GridLayoutManager mGridLayoutManager;
    private int mColumnNum = 3;
    private ProgressDialog mProgressDialog;
    /**
     * Created without a Looper, so it runs on the thread that builds the fragment. Any message,
     * whatever its what, refreshes the grid and hides the spinner. The list-swap runnable from
     * update() is queued first, so the refresh sees the new list.
     */
    private Handler mUIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            mAdapter.notifyDataSetChanged();
            mEmptyView.setVisibility(View.GONE);
            return true;
        }
    });
    /**
     * Spinner shown while the thumbnail cache is empty; any refresh hides it.
     */
    private ProgressBar mEmptyView;
    /**
     * Active only between onResume and onPause, and rebinds all cells so thumbnails that have just
     * arrived in the cache appear.
     */
    private BroadcastReceiver mThumbLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();
            mEmptyView.setVisibility(View.GONE);
        }
    };
    /**
     * One worker per fragment instance; setRetainInstance keeps it across configuration changes,
     * and onDestroy quits it.
     */
    private UpdatesThread mUpdatesThread = new UpdatesThread("updates");

    {
        // The thread starts as soon as the fragment is constructed, but its Handler only exists
        // after onLooperPrepared has run on that thread.
        mUpdatesThread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bg_chooser_fragment, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the list each time the dialog starts, so archives added or deleted elsewhere
        // show up.
        mUpdatesThread.updateAdapterAsync();
    }

    private void pickFromPhotos() {
        Analytics.event("bg", "make_own", "");
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, PICK_IMG);
    }

    /**
     * Hops to the UI thread because processBg calls it from the worker. It shows a dialog only if
     * none is showing and dismisses only a showing one. It does nothing while the fragment has no
     * activity.
     */
    private void postProgressDialog(final boolean on) {
        Activity act = getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (on && (mProgressDialog == null || !mProgressDialog.isShowing())) {
                        mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.preparing));
                    } else if (!on && mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            });
        }
    }

    class BackgroundsAdapter extends RecyclerView.Adapter<BackgroundsAdapter.ViewHolder> {

        /**
         * Replaced as a whole on the main thread by update(), never changed in place.
         */
        private List<String> mBgs = new LinkedList<>();

        public String getItem(int position) {
            return mBgs.get(position);
        }


        @Override
        public int getItemCount() {
            return mBgs.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            final String bgString = getItem(position);

            // The cache may not hold this entry yet; the cell stays blank until a
            // "bg_thumb_loaded" broadcast triggers a rebind.
            Bitmap bm = BackgroundUtils.sAsyncThumbsCache.get(bgString);
            viewHolder.mThumb.setImageBitmap(bm);

            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(THUMB_SIZE, THUMB_SIZE);
            params.setMargins(5, 5, 5, 5);
            viewHolder.mThumb.setLayoutParams(params);
            viewHolder.mThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the selection to the worker, so the click returns at once.
                    mUpdatesThread.processBgAsync(bgString);
                    Analytics.event("bg", "pick", bgString);
                }
            });
            // Only user-made and pack entries get a context menu. The listener is cleared
            // otherwise because recycled holders would keep a listener from an earlier entry.
            if (BackgroundData.getBgType(bgString) == BG_TYPE.BG_USER_MADE ||
                    BackgroundData.getBgType(bgString) == BG_TYPE.BG_PACK) {
                viewHolder.mThumb.setOnCreateContextMenuListener(new ContextMenuListener(bgString));
            } else {
                viewHolder.mThumb.setOnCreateContextMenuListener(null);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            ImageView iv = new ImageView(getActivity());
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewHolder vh = new ViewHolder(iv);
            vh.mThumb = iv;
            return vh;
        }

        /**
         * Runs on the worker thread through message 2. It sorts by type rank: user-made 0,
         * embedded 1, pack 2 and anything else 3. Collections.sort is stable, so equal ranks keep
         * the order of getAllBackgrounds. For example, [pack A, user-made B, embedded C] becomes
         * [B, C, A]. The ranks lie in 0..3, so the subtraction cannot overflow.
         */
        public void update() {
            final List<String> bgs = SceneManager.getAllBackgrounds();

            Collections.sort(bgs, new Comparator<String>() {
                private int val(String a) {
                    BG_TYPE type = BackgroundData.getBgType(a);
                    int val = 3;
                    switch (type) {
                        case BG_USER_MADE:
                            val = 0;
                            break;
                        case BG_EMBEDDED:
                            val = 1;
                            break;
                        case BG_PACK:
                            val = 2;
                            break;
                    }
                    return val;
                }

                @Override
                public int compare(String bgString, String bgString2) {
                    return val(bgString) - val(bgString2);
                }
            });

            // The swap runs on the main thread, where the adapter reads mBgs. It is posted before
            // the refresh message so that the refresh uses the new list.
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBgs = bgs;
                }
            });
            mUIHandler.sendEmptyMessage(0);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            ImageView mThumb;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Serialises background work on one Looper, so selections and list rebuilds run in the order
     * they were requested.
     */
    private class UpdatesThread extends HandlerThread {

        private Handler mHandler;

        UpdatesThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            mHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        // For message 1, obj carries the background string set in processBgAsync.
                        processBg(msg.obj.toString());
                    } else if (msg.what == 2) {
                        mAdapter.update();
                    }
                }
            };
        }

        void processBgAsync(String bgString) {
            // Requests made before onLooperPrepared has created mHandler are dropped, not queued.
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(1);
                msg.obj = bgString;
                msg.sendToTarget();
            }
        }

        void updateAdapterAsync() {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Decodes the picked image using the current scene's width and height. On a decode failure it
     * shows an error toast and returns null. Otherwise it stores the bitmap as a JPEG archive
     * named by the current time in milliseconds and returns the result of wrapBitmapIntoArchive.
     */
    private String savePickedImageAsBg(Uri uri) {
        String rv = null;
        Bitmap bm = BitmapUtils.getReasonableBitmap(
                uri, mSceneManager.getCurrentScene().mSize.w, mSceneManager.getCurrentScene().mSize.h, Bitmap.Config.ARGB_8888
        );
        if (bm == null) {
            Toast.makeText(getActivity(), com.lansatro.newvp.R.string.error, Toast.LENGTH_SHORT).show();
        } else {
            rv = BackgroundUtils.wrapBitmapIntoArchive(bm, null, System.currentTimeMillis() + "", false, Bitmap.CompressFormat.JPEG);
        }

        return rv;
    }

    /**
     * Builds a cache name of the form scene_own_WxH; for scene "common", own "sky" and 1280x720 it
     * returns "usermade:common_sky_1280x720". The asset is rendered only if that name is not
     * cached yet. Scene "common" holds bg.svg, which is rasterized; other scenes hold bg.png,
     * which is decoded at the target size. Any exception while loading returns null.
     */
    public static String processEmbeddedBg(String bgString, final int w, final int h) {
        String sceneName = Scene.extractSceneName(bgString);
        String bgName = Scene.extractOwnName(bgString);
        String resizedBgName = sceneName + "_" + bgName + "_" + w + "x" + h;

        String cached = "usermade:" + resizedBgName;
        if (!BackgroundUtils.isCached(resizedBgName)) {
            Bitmap bm;
            Bitmap thumb;
            try {
                if ("common".equals(Scene.extractSceneName(bgString))) {
                    // vector
                    String path = BackgroundData.makePathToOwn(sceneName, bgName) + "/" + "bg.svg";
                    bm = BitmapUtils.rasterizeSvgFromAssets(path, w, h, 0xffffffff);
                } else {
                    String path = BackgroundData.makePathToOwn(sceneName, bgName) + "/" + "bg.png";
                    bm = BitmapUtils.getReasonableBitmapFromAssets(path, w, h, Bitmap.Config.ARGB_8888);
                }

                thumb = BackgroundData.getThumb(bgString, null);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // The stored archive also gets the original thumbnail, so the new entry has a preview
            // without re-rendering.
            BackgroundUtils.wrapBitmapIntoArchive(bm, thumb, resizedBgName, true, Bitmap.CompressFormat.PNG);

        }

        return cached;
    }

    /**
     * Uses the same scene_own_WxH naming as processEmbeddedBg, but copies the pack's zip unchanged
     * into the custom directory instead of rendering it. Nothing is caught here.
     */
    private static String processPackBg(String bgString, final int w, final int h) {
        String fin;
        String sceneName = Scene.extractSceneName(bgString);
        String bgName = Scene.extractOwnName(bgString);
        String resizedBgName = sceneName + "_" + bgName + "_" + w + "x" + h;

        fin = "usermade:" + resizedBgName;
        if (!BackgroundUtils.isCached(resizedBgName)) {
            String src = BackgroundData.pathToExternalPackZip(bgString);

            BackgroundUtils.copyArchiveToCustomsDir(src, resizedBgName, true);
        }

        return fin;
    }


    /**
     * Only archives that contain bg.svg are re-rendered at scene size under bgName_WxH; raster
     * archives come back under their original string. Any exception yields null, which processBg
     * reports as a failure.
     */
    private static String processUsermade(String bgString, final int w, final int h) {
        try {
            String bgName = Scene.extractOwnName(bgString);
            String srcPath = BackgroundData.makePathToUsermade(bgName);

            if (ZipUtils.hasFile(srcPath, "bg.svg")) {
                // vector
                String resizedName = bgName + "_" + w + "x" + h;

                ByteArrayOutputStream is = ZipUtils.fetchFileAsByteArray(srcPath, "bg.svg");
                String svg = is.toString("UTF-8");
                Bitmap bm = BitmapUtils.rasterizeSvgFromString(svg, w, h, 0xffffffff);

                bgString = BackgroundUtils.wrapBitmapIntoArchive(bm, null, resizedName, true, Bitmap.CompressFormat.PNG);

                // Drops any old thumbnail and bitmap kept under the new string, so a re-render at
                // the same size is not hidden by stale copies.
                BackgroundUtils.sAsyncThumbsCache.remove(bgString);
                BackgroundBitmapsHeap.getInstance().remove(bgString);

            }
        } catch (Exception e) {
            e.printStackTrace();
            bgString = null;
        }

        return bgString;
    }

    /**
     * Uses the application context, so the broadcast still goes out when the fragment has lost its
     * activity.
     */
    private static void selectedBgBroadcast(String newBgName) {
        Intent broadcastIntent = new Intent("bg_changed");
        Bundle data = new Bundle();
        data.putString("bg_string", newBgName);
        broadcastIntent.putExtra("bg_changed_bundle", data);
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(broadcastIntent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // обработка результата работы двух активити: выбора из галереи или рисования руками
        BitmapUtils.sUtilDir = new File(StickmanApp.INTERNAL_UTIL); // FingerPaint made CUSTOM_BG_DIR the app's temp dir

        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_IMG) {
                Uri selectedImage = data.getData();
                String path = savePickedImageAsBg(selectedImage);
                if (path != null) {
                    // Only a successful save triggers a list rebuild.
                    mUpdatesThread.updateAdapterAsync();
                }

            } else if (requestCode == DRAW_IMG) {
                // SVG
                boolean newCreated = false;
                // The drawing screen returns the archive path and name. Success needs an existing
                // file and a non-empty name.
                String path = data.getStringExtra("path");
                File f = new File(path);
                if (f.exists()) {
                    newCreated = true;
                }
                String name = data.getStringExtra("name");
                if (newCreated && !TextUtils.isEmpty(name)) {
                    String bgString = "usermade:" + name;
                    // An edit can reuse an existing name, so the cached thumbnail and all heap
                    // bitmaps are cleared before the list is refreshed.
                    BackgroundUtils.sAsyncThumbsCache.remove(bgString);
                    BackgroundBitmapsHeap.getInstance().evictAll();
                    mUIHandler.sendEmptyMessage(0);

                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("bg_thumb_loaded"));

                    mUpdatesThread.updateAdapterAsync();
                    // Both calls go to the same worker queue, so the list is rebuilt before the
                    // new background is processed.
                    mUpdatesThread.processBgAsync(bgString);
                } else {
                    Toast.makeText(getActivity(), getString(com.lansatro.newvp.R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs on the worker thread. Types that are not in the switch pass through unchanged, and a
     * null or empty result from a converter leads to the error toast.
     */
    void processBg(String bgString) {
        postProgressDialog(true);

        String newBgName = bgString;
        final SceneSize size = mSceneManager.getCurrentScene().mSize;

        switch (BackgroundData.getBgType(bgString)) {
            case BG_USER_MADE:
                newBgName = processUsermade(bgString, size.w, size.h);
                break;
            case BG_EMBEDDED:
                newBgName = processEmbeddedBg(bgString, size.w, size.h);
                break;
            case BG_PACK:
                newBgName = processPackBg(bgString, size.w, size.h);
                break;
        }
        if (TextUtils.isEmpty(newBgName)) {
            Toast.makeText(StickmanApp.sInstance, "Cannot process the background " + bgString, Toast.LENGTH_LONG).show();
        } else {
            selectedBgBroadcast(newBgName);
            LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(new Intent("bg_thumb_loaded"));
        }

        postProgressDialog(false);
    }

    @Override
    public void onViewCreated(final View rootView, final Bundle savedInstanceState) {
        mEmptyView = (ProgressBar) rootView.findViewById(R.id.bg_chooser_progress);
        // The spinner starts visible only when no thumbnails are cached yet.
        mEmptyView.setVisibility((BackgroundUtils.sAsyncThumbsCache.size() == 0) ? View.VISIBLE : View.GONE);

        RecyclerView rv = new RecyclerView(getActivity());
        mGridLayoutManager = new GridLayoutManager(getActivity(), mColumnNum);

        rv.setLayoutManager(mGridLayoutManager);
        rv.setAdapter(mAdapter);

        final FrameLayout cont = (FrameLayout) rootView.findViewById(R.id.rv_cont);
        cont.addView(rv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Runs once, before the first draw, when the width is known. The number of columns is
        // width / THUMB_SIZE, and the remainder is split into equal side padding. For example,
        // with width 1000 and THUMB_SIZE 270 there are 3 columns, a remainder of 190 and padding
        // of 95 on each side. Returning false skips this frame so the new layout is drawn instead.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mColumnNum = rootView.getWidth() / THUMB_SIZE;
                int paddingAdd = (rootView.getWidth() % THUMB_SIZE) / 2;
                cont.setPadding(paddingAdd, 0, paddingAdd, 0);
                mGridLayoutManager.setSpanCount(mColumnNum);
                mAdapter.notifyDataSetChanged();
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });

        // A title appears only on tablets; onCreateDialog removes the title feature on other
        // devices.
        if (getDialog() != null && EnvUtils.isTablet()) {
            getDialog().setTitle(R.string.choose_bg);
        }

        rootView.findViewById(R.id.bg_draw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent drawIntent = IntentConnections.drawVectorBackground();
                startActivityForResult(drawIntent, DRAW_IMG);
            }
        });

        rootView.findViewById(R.id.bg_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromPhotos();
            }
        });

        rootView.findViewById(R.id.bg_solid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BgAnimatorActivity2)getActivity()).pickSolidColor();
                BgChooserFragment.this.dismiss();
            }
        });

        // Keeps the adapter and the worker thread across configuration changes instead of creating
        // new ones.
        setRetainInstance(true);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (!EnvUtils.isTablet()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Outside touches do not close the dialog; it closes after a choice such as solid colour.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts sent while the fragment is paused are not received; onStart rebuilds the list
        // after the fragment stops and starts again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mThumbLoadedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mThumbLoadedReceiver,
                new IntentFilter("bg_thumb_loaded"));
    }

    @Override
    public void onDestroy() {
        // Stops the worker's Looper; messages still queued are discarded.
        mUpdatesThread.quit();
        super.onDestroy();
    }

    /**
     * One listener per bound entry, holding that entry's string. The item ids 0 to 3 map menu
     * clicks back to actions.
     */
    private class ContextMenuListener implements View.OnCreateContextMenuListener {

        String mBgString;
        private final int EDIT = 0;
        private final int DELETE = 1;
        private final int SHARE = 2;
        private final int INFO = 3;

        ContextMenuListener(String bgString) {
            mBgString = bgString;
        }

        private void delete() {
            // Removes the user-made archive file and then rebuilds the list so the cell
            // disappears.
            String path = BackgroundData.makePathToUsermade(mBgString);
            new File(path).delete();
            mUpdatesThread.updateAdapterAsync();
            Log.d(TAG, "Deleted " + mBgString);
        }

        private void edit() {
            Intent editIntent = IntentConnections.editVectorBackground(Scene.extractOwnName(mBgString),
                    BackgroundData.makePathToUsermade(mBgString));
            // Uses DRAW_IMG so that the edited result takes the same onActivityResult path as a
            // new drawing.
            startActivityForResult(editIntent, DRAW_IMG);
        }

        private void share() {
            String path = BackgroundData.makePathToUsermade(mBgString);
            File test = new File(path);

            // The archive is copied to the external util directory with an .atb extension and
            // shared as a file URI of type application/zip. A failed copy shows an error toast.
            String zipName = Scene.extractOwnName(mBgString) + ".atb";
            File dst = new File(StickmanApp.EXTERNAL_UTIL, zipName);
            try {
                FileUtils.copyFile(test, dst, true);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dst));
                shareIntent.setType
                        ("application/zip");
                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), com.lansatro.newvp.R.string.error, Toast.LENGTH_SHORT).show();
            }
        }

        private void info() {
            // Shows the stored author, or "No data" when the archive has no metadata.
            BackgroundUtils.BgMeta meta = BackgroundUtils.getMeta(mBgString);
            String msg;
            StringBuilder sb = new StringBuilder();
            if (meta == null) {
                sb.append("No data");
            } else {
                sb.append(getActivity().getString(R.string.author)).append(" ").append(meta.author);
            }
            msg = sb.toString();
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            boolean own = BackgroundData.getBgType(mBgString) == BG_TYPE.BG_USER_MADE;
            boolean pack = BackgroundData.getBgType(mBgString) == BG_TYPE.BG_PACK;
            if (!own && !pack) {
                return;
            }
            // only backgrounds without raster (.jpg) content can be edited
            boolean editable = false;
            // An IOException leaves editable false, so the menu simply has no edit item.
            try {
                if (own) {
                    editable = ZipUtils.findWithExtension(BackgroundData.makePathToUsermade(mBgString), ".jpg").isEmpty();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (editable) {
                menu.add(Menu.NONE, EDIT, Menu.NONE, R.string.edit);
            }
            // User-made entries get delete and share; pack entries get info only.
            if (own) {
                menu.add(Menu.NONE, DELETE, Menu.NONE, R.string.delete);
                menu.add(Menu.NONE, SHARE, Menu.NONE, R.string.share);
            } else {
                menu.add(Menu.NONE, INFO, Menu.NONE, R.string.info);
            }

            MenuItem.OnMenuItemClickListener ml = new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case EDIT:
                            edit();
                            break;
                        case SHARE:
                            share();
                            break;
                        case DELETE:
                            delete();
                            break;
                        case INFO:
                            info();
                            break;
                    }
                    return true;
                }
            };

            // The same listener is attached to every item, and it dispatches on the item id.
            int len = menu.size();
            for (int i = 0; i < len; ++i) {
                menu.getItem(i).setOnMenuItemClickListener(ml);
            }
        }

    }
}
