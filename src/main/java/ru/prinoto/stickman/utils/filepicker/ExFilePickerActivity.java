/*
 * Shows a grid of the external storage tree, lets the user walk into folders and pick one file,
 * then either returns its path to the caller or imports the file into the app. onCreate wires the
 * grid and its adapter first, then reads the start directory filtered by the formats extra.
 * readDirectory refills the shared mFilesList, and sort reorders it and refreshes the adapter,
 * which draws straight from that list. A tap on a folder repeats the read; a tap on a file stores
 * its name in mSelected and calls complete. The "type" extra decides both the icons shown and what
 * complete does with the chosen file.
 */
package ru.prinoto.stickman.utils.filepicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.Zip4JTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.prinoto.stickman.EntryActivity;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.pack.PackBuilder;
import ru.prinoto.stickman.expansion.UnpackService;
import ru.prinoto.stickman.units.Manifest;

public class ExFilePickerActivity extends Activity {

	public static final String ITEM = "item";
	public static final String AUDIO = "audio";

	public static final String TYPE = "type";
	
	private List<String> mFormatsList;
	private File mCurrentDir;
	private static final String TAG = "filepicker";
	private String mSelected;

	private TextView mHeaderTitle;

	private View mEmptyView;

	private AbsListView mListView;

	public static final String EXTRA_FORMATS = "formats";

	private ArrayList<File> mFilesList = new ArrayList<File>();

	public static final String EXTRA_PATH = "path";
	public static final String EXTRA_NAME = "name";

	private Typeface mTypeface = Fonts.getTypeface(2);

	/**
	 * Value 2 limits the listing to directories; no other value changes the filtering.
	 */
	private int s_choiceType;

	public static final String PACK = "pack";

	/**
	 * Resolves the picked name against the current directory. For the audio type it returns the
	 * path and the dot-stripped name as the result and closes. For any other type it imports the
	 * file by extension and the picker stays open, so more files can be chosen. Extensions other
	 * than the three handled here are ignored.
	 */
	private void complete() {
		if (mSelected == null) {
			setResult(RESULT_CANCELED);
		} else {
			File fullPath = new File(mCurrentDir, mSelected);
			String fullPathStr = fullPath.getAbsolutePath();
			// strip leading dots
			String name = mSelected.replaceFirst("\\.*+", "");

			// The possessive pattern removes every leading dot, so a pick of "..track.mp3" gives
			// the name extra "track.mp3", while the path keeps the dots.
			if (AUDIO.equals(getIntent().getStringExtra(TYPE))) {
				Intent data = new Intent();
				data.putExtra(EXTRA_PATH, fullPathStr);
				data.putExtra(EXTRA_NAME, name);
				setResult(RESULT_OK, data);
				finish();
			} else {
				try {
					// Item files are copied into the custom items folder under their dot-stripped
					// name, then postLoad is called on the manifest.
					if (name.endsWith(".ati")) {
						FileUtils.copyFile(fullPathStr, StickmanApp.CUSTOM_ITEMS_DIR + "/"
								+ name, true);
						Manifest.getInstance().postLoad();
						
						Toast.makeText(this, R.string.item_copied,
								Toast.LENGTH_LONG).show();
					} else if (name.endsWith(".atp")) {
						// Encrypted packs are opened with a password built from the device Android
						// id; plain packs go straight to processing.
						if (Zip4JTools.isEncrypted(fullPathStr)) {
							Log.e(TAG, "processing enc pack - " + fullPathStr);
							EntryActivity.processEncryptedPack(new File(fullPathStr), PackBuilder.makePassword(StickmanApp.sAndroidId));
						} else {
							EntryActivity.processPack(new File(fullPathStr));
						}
					} else if (name.endsWith(".obb")) {
						// \Q..\E quotes the package name so its dots match literally; the file
						// must be named exactly main.<digits>.<package>.obb, and
						// "main.12.<package>.obb" yields version 12.
						Pattern p = Pattern.compile("main\\.(\\d+)\\.\\Q" + getPackageName() + ".obb\\E");
						String filename = new File(fullPathStr).getName();
						Matcher m = p.matcher(filename);
						if (! m.matches()) {
							Toast.makeText(this, "Invalid file name: " + filename, Toast.LENGTH_LONG).show();
						} else {
							// A digit run too long for an int throws NumberFormatException, which
							// the catch below reports as a file that cannot be opened.
							int version = Integer.parseInt(m.group(1));
							
							UnpackService.postOBBUnpackingTask(this, version, fullPathStr);
							
							Toast.makeText(this, "Unpacked: " + filename, Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure with "Password" in its message is reported as a wrong password,
					// and everything else as an unreadable file; both toasts append the name.
					if (!TextUtils.isEmpty(e.getMessage())
							&& e.getMessage().contains("Password")) {
						Toast.makeText(this, getString(R.string.wrong_password)
								+ name, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, getString(R.string.cannot_open_file)
								+ name, Toast.LENGTH_SHORT).show();
					}
				}

			}
		}
	}

	@SuppressLint("DefaultLocale")
	private String getFileExtension(String name) {
		// Takes the text after the last dot and lowercases it: "Clip.Final.MP4" gives "mp4", a
		// name with no dot gives "", and ".nomedia" gives "nomedia".
		int dotIdx = name.lastIndexOf(".");
		if (dotIdx == -1)
			return "";
		return name.substring(dotIdx + 1, name.length())
				.toLowerCase(Locale.getDefault());
	}

	/**
	 * Replaces mCurrentDir and the list contents. The list is shared with the adapter, so the sort
	 * at the end is what notifies the grid.
	 */
	private void readDirectory(File dir) {
		mCurrentDir = dir;
		mFilesList.clear();
		File[] files = mCurrentDir.listFiles();
		if (files != null) { // null on I/O error
			for (int idx = 0; idx < files.length; ++idx) {
				if (s_choiceType == 2
						&& !files[idx].isDirectory()) {
					continue;
				}
				if (files[idx].isFile()) {
					String ext = getFileExtension(files[idx].getName());
					// A null format list would accept every file; onCreate always sets it, so
					// files match against the dot-free extensions.
					if (mFormatsList == null || mFormatsList.contains(ext)) {
						mFilesList.add(files[idx]);
					}
				} else { // Directory
					mFilesList.add(files[idx]);
				}
			}
		}
		sort();
	}

	/**
	 * Must run before the first readDirectory, because sort reads the adapter back from mListView.
	 */
	private void setAbsListView() {
		mListView = (AbsListView) findViewById(R.id.gridview);
		FilesListAdapter adapter = new FilesListAdapter(this,
				R.layout.efp__grid_item);
		((GridView) mListView).setAdapter(adapter);

		mListView.setEmptyView(mEmptyView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
				if (pos < mFilesList.size()) {
					File fl = mFilesList.get(pos);
					if (fl.isDirectory()) {
						readDirectory(fl);
						updateTitle();
						// Scrolls the newly opened folder back to its first entry.
						mListView.setSelection(0);
					} else {
						mSelected = fl.getName();
						complete();
					}
				}
			}
		});
		mListView.setVisibility(View.VISIBLE);
	}

	private void sort() {
		// Folders come before files, and names within each group compare case-insensitively: the
		// folder "Zed" sorts before the file "apple.ati", and "Beta.atp" sorts after "alpha.atp".
		Collections.sort(mFilesList, new Comparator<File>() {

			@Override
			public int compare(File f1, File f2) {
				boolean isDir1 = f1.isDirectory();
				boolean isDir2 = f2.isDirectory();
				if (isDir1 && !isDir2) {
					return -1;
				} else if (!isDir1 && isDir2) {
					return 1;
				} else {
					return f1.getName()
							.toLowerCase(Locale.getDefault())
							.compareTo(
									f2.getName().toLowerCase(Locale.getDefault()));
				}
			}
		});
		((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * The header shows only the last path segment of the current folder.
	 */
	private void updateTitle() {
		mHeaderTitle.setText(mCurrentDir.getName());
	}

	class FilesListAdapter extends BaseAdapter {

		private Context mContext;
		private int mResource;

		public FilesListAdapter(Context context, int resourceId) {
			mContext = context;
			mResource = resourceId;
		}

		@Override
		public int getCount() {
			return mFilesList.size();
		}

		/**
		 * Picks the largest unit index i with size >= 1024^i and rounds, so 1536 bytes gives "2 "
		 * plus units[1]. A size of 0 matches no index and falls through to "0 " plus units[0].
		 */
		String getHumanFileSize(long size) {
			String[] units = getResources().getStringArray(
					R.array.efp_size_units);
			for (int i = (units.length - 1); i >= 0; i--) {
				if (size >= Math.pow(1024, i)) {
					return Math.round(size / Math.pow(1024, i)) + " "
							+ units[i];
				}
			}
			return size + " " + units[0];
		}

		@Override
		public Object getItem(int pos) {
			return mFilesList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			File fl = mFilesList.get(pos);

			// A recycled row is reused; only a missing row is inflated.
			if (v == null) {
				v = LayoutInflater.from(mContext).inflate(mResource, parent,
						false);
			}

			ImageView thumbnailView = (ImageView) v.findViewById(R.id.thumbnail);
			if (fl.isDirectory()) {
				thumbnailView.setImageResource(R.drawable.dir2);
			} else {
				// Icons for non-folders depend on the type extra; for the item type they follow
				// the .ati, .atp or .obb extension.
				String type = getIntent().getStringExtra(TYPE);
				if (AUDIO.equals(type)) {
					thumbnailView.setImageResource(R.drawable.browse_audio_icon);
				} else if (ITEM.equals(type)){
					if (fl.getName().endsWith(".ati"))
						thumbnailView.setImageResource(R.drawable.browse_item_icon);
					else if (fl.getName().endsWith(".atp")) 
						thumbnailView.setImageResource(R.drawable.browse_pack_icon);
					else if (fl.getName().endsWith(".obb")) 
						thumbnailView.setImageResource(R.drawable.cog);
				}
			}
			((TextView) v.findViewById(R.id.filename))
					.setText(fl.getName());

			return v;
		}

	}

	/**
	 * Resolves a theme attribute to the resource id it points at, returning 0 when the theme
	 * leaves it unset.
	 */
	int attrToResId(int resId) {
		TypedArray typedArray = getTheme().obtainStyledAttributes(
				new int[] { resId });
		int result = typedArray.getResourceId(0, 0);
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtils.basicWindowSetup(this);
		
		setContentView(R.layout.ex_file_picker);

		Intent intent = getIntent();

		// The empty view is added over the content before the grid is set up, since setAbsListView
		// hands it to the grid to show when the list is empty.
		mEmptyView = getLayoutInflater().inflate(R.layout.efp_empty, null);
		addContentView(mEmptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		setAbsListView();
		File startDir = null;

		if (startDir == null)
			startDir = Environment.getExternalStorageDirectory();

		// Formats are stored without dots, so ".mp3" and "mp3" both match files whose lowercased
		// extension is "mp3".
		mFormatsList = new LinkedList<String>();

		String[] formats = intent.getStringArrayExtra(EXTRA_FORMATS);
		
		for (String f : formats) {
			mFormatsList.add(f.replace(".", ""));
		}
		readDirectory(startDir);

		// The title view comes from another package's R class. It is looked up after the first
		// read, so updateTitle must not run before this point.
		mHeaderTitle = (TextView) findViewById(com.lansatro.newvp.R.id.title);
		updateTitle();
		TextView t = (TextView) mEmptyView.findViewById(R.id.text_empty_folder);
		t.setTypeface(mTypeface);
	}

}
