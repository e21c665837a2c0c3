/*
 * Shows saved scene archives (".ats" files in the saved directory) as a grid of thumbnails,
 * listing either the normal saves or only the "best_" ones, depending on mModeBest. The inner
 * adapter scans the directory, sorts the files newest first, and reads each thumbnail from its zip
 * through an LRU cache. Tapping a tile loads the scene on an AsyncTask and then starts the editor,
 * or the preview for best scenes; a long press opens the activity's context menu. An ACTION_SAVED
 * local broadcast, registered between onCreate and onDestroy, triggers a rescan. In normal mode an
 * autosave tile sits above the grid.
 */
package ru.prinoto.stickman;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SavedChooserFragment extends DialogFragment {
	
	class ScenesAdapter extends RecyclerView.Adapter<ScenesAdapter.ViewHolder> {

    /**
     * Holds raw file names that still end in ".ats", newest first; getItem and getNameByPosition
     * return these, while the thumbnail cache and the click handlers use the stripped name.
     */
    private List<String> mScenes = new LinkedList<String>();
    private LruCache<String, Bitmap> mCache;
    private Drawable mStarDrawable;
    /**
     * Fetched once per adapter and reused by the autosave tile in onViewCreated.
     */
    Typeface mTypeface = Fonts.getTypeface(2);

    ScenesAdapter() {
      Bitmap star = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), R.drawable.one_star);
      mStarDrawable = new BitmapDrawable(StickmanApp.sInstance.getResources(), star);
      mStarDrawable.setBounds(0, 0, star.getWidth(), star.getHeight());
      // Capacity 100 counts entries, not bytes, because sizeOf is not overridden; create runs on a
      // miss, and a non-null result is cached under the stripped scene name.
      mCache = new LruCache<String, Bitmap>(100) {
        // Blank alpha-only bitmap of thumbnail size, returned when an archive can't be read;
        // because it is cached, a broken archive is not reread on every bind.
        private Bitmap mStub = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.ALPHA_8);

        @Override
        protected Bitmap create(String key) {
          Bitmap bitmap = null;
          File f = new File(StickmanApp.getSaveArchiveName(key));
          try {
            // Prefers the larger "thumb_big.png" and falls back to "thumb.png" for archives
            // without it.
            if (ZipUtils.hasFile(f.getAbsolutePath(), "thumb_big.png")) {
              bitmap = ZipUtils.getBitmap(f, "thumb_big.png");
            } else {
              bitmap = ZipUtils.getBitmap(f, "thumb.png");
            }
          } catch (IOException e) {
            e.printStackTrace();
            bitmap = mStub;
          }
          return bitmap;
        }
      };
    }

    public String getItem(int pos) {
      return mScenes.get(pos);
    }

    @Override
    public int getItemCount() {
      return mScenes.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int pos) {

      // For example, "best_jump.ats" becomes "best_jump", which is both the cache key and the name
      // passed to getSaveArchiveName.
      String name = extractArchiveName(getItem(pos));

      holder.mName.setTypeface(mTypeface);
      holder.mName.setText(name);

      // The "best_" prefix chooses both the star icon and whether a tap plays the scene or opens
      // it for editing.
      final boolean modeBest = name.startsWith("best_");
      holder.mName.setCompoundDrawables(modeBest ? mStarDrawable : null, null, null, null);

      holder.mThumb.setScaleType(ImageView.ScaleType.FIT_XY);
      // On a cache miss, create reads the zip synchronously here, on the UI thread.
      holder.mThumb.setImageBitmap(mCache.get(name));

      // long press opens the context menu for this item
      holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // The position captured at bind time is stored as the view tag before the menu opens; it
          // is only as current as the last bind.
          v.setTag(pos);
          getActivity().registerForContextMenu(v);
          getActivity().openContextMenu(v);
          return true;
        }
      });

      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (modeBest) {
            playSceneByName(name);
          } else {
            openSceneByName(name);
          }
        }
      });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
      // Inflated with a null parent, so no layout params from the parent are applied to the item
      // root.
      View v = LayoutInflater.from(getActivity()).inflate(R.layout.saved_scenes_new, null);
      ViewHolder vh = new ViewHolder(v);
      vh.mThumb = (ImageView) v.findViewById(R.id.save_thumb);
      vh.mName = (TextView) v.findViewById(R.id.saved_label);
      // KDDI builds show thumbnails without labels.
      if (BuildType.isKDDI()) {
        vh.mName.setVisibility(View.GONE);
      }
      return vh;
    }

    /**
     * Rebuilds mScenes from disk; it is not called from the constructor, so the list stays empty
     * until reload, deleteScene or an ACTION_SAVED broadcast runs it.
     */
    public void update() {
      mScenes.clear();

      File storage = new File(StickmanApp.SAVED_DIR);

      String[] list = storage.list(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
          boolean ok = filename.endsWith(".ats");
          ok &= !filename.startsWith("~");
          // The autosave is excluded here because the separate widget above the grid shows it.
          ok &= !filename.startsWith("aaa_autosaved"); // current autosave is shown in the upper zone

          // In best mode only "best_" files pass; otherwise they are excluded, so "best_a.ats"
          // appears in exactly one of the two modes.
          ok &= mModeBest == filename.startsWith("best_");
          return ok;
        }
      });
      // File.list returns null when the directory is missing or unreadable; an empty array keeps
      // the sort and addAll working.
      if (list == null) {
        list = new String[] {};
      }

      // sort by timestamp, newest first
      Arrays.sort(list, new Comparator<String>() {
        @Override
        public int compare(String arg0, String arg1) {
          // Arguments are reversed so newer files sort first; if arg0 was modified at 1000 s and
          // arg1 at 2000 s, the result is 1000 and arg0 goes after arg1. Dividing to seconds keeps
          // the difference within int range, and files saved in the same second compare equal.
          return (int) (new File(StickmanApp.getSaveArchiveName(arg1)).lastModified() / 1000 -
            (new File(StickmanApp.getSaveArchiveName(arg0)).lastModified() / 1000));
        }
      });

      mScenes.addAll(Arrays.asList(list));

      this.notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
      ImageView mThumb;
      TextView mName;

      public ViewHolder(View itemView) {
        super(itemView);
      }
    }
  }

  public static final String ACTION_SAVED = "action_saved";
  static final int OPEN = 0;
  static final int DELETE = 1;
  static final int SHARE = 2;
  @NonNull
  static String extractArchiveName(String fileName) {
    String s = fileName.replace(".ats", "");
    return s;
  }
  /**
   * Thumbnail size in pixels, truncated to int; it is read from StickmanApp.sInstance when the
   * class initializes, so that instance must already exist.
   */
  private static final int THUMB_WIDTH = (int) StickmanApp.sInstance.getResources().getDimension(R.dimen.saved_scene_thumb_width);
  private static final int THUMB_HEIGHT = (int) StickmanApp.sInstance.getResources().getDimension(R.dimen.saved_scene_thumb_height);
  /**
   * Built at field initialization, before any view exists; its constructor already decodes the
   * star bitmap from resources.
   */
  private ScenesAdapter mAdapter = new ScenesAdapter();
  private RecyclerView mList;

  private GridLayoutManager mGridLayoutManager;
  private View mAutosavedWidget;
  /**
   * Must be set before onViewCreated and the first update, because it controls the file filter,
   * the top padding and whether the autosave tile is built.
   */
  public boolean mModeBest = false;
  private BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (mAdapter != null) {
        mAdapter.update();
      }
    }
  };

  /**
   * The load runs in the background and returns the caught exception or null; onPostExecute then
   * starts the preview, with credits and no_ads, for autoplay or MainActivity2 otherwise, shows an
   * error toast on failure, and dismisses the dialog in both cases.
   */
  private void openSceneByPath(String path, final boolean autoplay) {
    AsyncTask<String, Void, Exception> task = new AsyncTask<String, Void, Exception>() {

      // Created when the task is constructed, so the fragment must be attached to an activity at
      // that point.
      ProgressDialog mPd = new ProgressDialog(getActivity());

      @Override
      protected Exception doInBackground(String... fileNames) {
        Exception loadException = null;
        try {
          SceneManager.getInstance().loadFromPath(fileNames[0]);
          SceneManager.getInstance().getCurrentScene().ffToEnd();
        } catch (Exception e) {
          loadException = e;
        }
        return loadException;
      }

      @Override
      protected void onPostExecute(Exception e) {
        if (e == null) {
          if (autoplay) {
            final Intent i = new Intent(getActivity(), FullPreviewOld.class );
            i.putExtra("credits", true);
            i.putExtra("no_ads", true);
            startActivity(i);
          } else {
            Intent i = new Intent(getActivity(), MainActivity2.class);
            getActivity().startActivity(i);
          }
        } else {
          e.printStackTrace();
          Toast.makeText(getActivity(), com.lansatro.newvp.R.string.error, Toast.LENGTH_SHORT).show();
        }

        mPd.dismiss();
      };

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        mPd.setMessage(getString(R.string.loading));
        mPd.show();
      }
    };
    task.execute(path);
  }

  public void deleteScene(String name) {
    // The name is joined to the directory as given, so it must include ".ats", as returned by
    // getNameByPosition; the delete result is ignored and the list is rescanned anyway.
    new File(StickmanApp.SAVED_DIR + "/" + name).delete();
    mAdapter.update();
  }

  public String getNameByPosition(int pos) {
    return mAdapter.getItem(pos);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered in onCreate rather than onStart, so rescans also happen while the fragment is
    // stopped.
    LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(mMsgReceiver,
      new IntentFilter(ACTION_SAVED));
  }
  @Override
  public void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mMsgReceiver);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.saved_chooser2, null);
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    if (mAutosavedWidget != null) {
      // Rechecked on every start; INVISIBLE keeps the tile's space in the layout.
      mAutosavedWidget.setVisibility(new File(StickmanApp.getSaveArchiveName("aaa_autosaved")).exists() ? View.VISIBLE : View.INVISIBLE);
    }
  }

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {

    mList = new RecyclerView(getActivity());
    ((FrameLayout) view.findViewById(R.id.rv_container)).addView(mList);

    // One column is a placeholder until the width is known in onPreDraw.
    mGridLayoutManager = new GridLayoutManager(getActivity(), 1);
    mList.setLayoutManager(mGridLayoutManager);
    mList.setAdapter(mAdapter);

    view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

      @Override
      public boolean onPreDraw() {
        // the width is known here, so the grid columns and side padding can be computed
        int i = view.getWidth() / THUMB_WIDTH;
        mGridLayoutManager.setSpanCount(i);

        int padding = (view.getWidth() - THUMB_WIDTH * i) / 2;
        mList.setPadding(padding, ScrProps.scale(mModeBest ? 0 : 100), padding, 0);
        mAdapter.notifyDataSetChanged();
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        return false;
      }
    });

    if (!mModeBest) {

      // add autosaved widget in upper area
      mAutosavedWidget = LayoutInflater.from(getActivity()).inflate(R.layout.saved_scenes_new, null);
      mAutosavedWidget.setBackgroundColor(getResources().getColor(com.lansatro.newvp.R.color.bright_green));
      ((FrameLayout) view.findViewById(R.id.autosaved_container)).addView(mAutosavedWidget);

      ImageView iw = (ImageView) mAutosavedWidget.findViewById(R.id.save_thumb);
      TextView nameView = (TextView) mAutosavedWidget.findViewById(R.id.saved_label);

      nameView.setText(R.string.autosaved);
      nameView.setTypeface(mAdapter.mTypeface);
      iw.setScaleType(ImageView.ScaleType.FIT_XY);

      // The tile is given a fixed thumbnail size to match the grid tiles.
      mAutosavedWidget.setLayoutParams(new FrameLayout.LayoutParams(THUMB_WIDTH, THUMB_HEIGHT));

      mAutosavedWidget.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openSceneByName("aaa_autosaved");
        }
      });

    } else {
      // In best mode the title is set only on tablets, and only when shown as a dialog.
      if (getDialog() != null) {
        if (EnvUtils.isTablet()) {
          getDialog().setTitle(R.string.some_best);
        }
      }
    }
  }

  /**
   * Takes a name without the extension, logs the event and opens the scene for editing.
   */
  public void openSceneByName(String name) {
    Analytics.event("content", "load_saved", name);
    openSceneByPath(StickmanApp.getSaveArchiveName(name), false);
  }

  /**
   * Same as openSceneByName, but logs a different event and plays the scene in the preview.
   */
  public void playSceneByName(String name) {
    Analytics.event("content", "load_played", name);
    openSceneByPath(StickmanApp.getSaveArchiveName(name), true);
  }

  public void reload() {
    mAdapter.update();
  }

  public void share(String name) {
    final String fileName = extractArchiveName(name);
    String archiveName = StickmanApp.getSaveArchiveName(fileName);
    String path = StickmanApp.APP_DIR + "/" + name;
    File outputFile = new File(path);
    try {
      outputFile.createNewFile();
      IOUtils.copy(new FileInputStream(new File(archiveName)), new FileOutputStream(outputFile));
    } catch (IOException e) {
      // A failed copy is only logged; the share chooser still opens.
      e.printStackTrace();
    }
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("application/x-zip-compressed");
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Animating Touch Saved");
    shareIntent.putExtra(Intent.EXTRA_TEXT, "extra text");
    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
    startActivity(Intent.createChooser(shareIntent, "Send the file"));
  }

}
