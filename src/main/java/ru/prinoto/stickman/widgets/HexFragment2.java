/*
 * Shows a strip of starting backgrounds in a dialog fragment and, when its button is pressed,
 * loads a scene on a background thread and then opens MainActivity2 with the picked background.
 * BackgroundsAdapter keeps the picked name in mActive, and doLoad reads it after loading finishes
 * to fill the intent extra and the analytics event. Cells are drawn only after reload() sets
 * mAllowedToLoad. Until then onBindViewHolder leaves every cell untouched. Calling the public
 * doLoad with true shows a progress dialog and loads the intro tutorial instead of an empty scene.
 */
package ru.prinoto.stickman.widgets;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.background.BackgroundUtils;
import ru.prinoto.stickman.units.Manifest;

public class HexFragment2 extends DialogFragment {
	
	/**
	 * Read once, when the class loads, from the application's resources through
	 * StickmanApp.sInstance, so that instance must already exist. getDimension returns pixels as a
	 * float and the cast truncates (96.6 becomes 96). The value is used as both width and height
	 * of every background cell.
	 */
	private static int THUMB_SIZE = (int) StickmanApp.sInstance.getResources().getDimension(R.dimen.bg_big_thumb_size);
	
	/**
	 * Gate for drawing background cells. It stays false until reload() is called.
	 */
	public boolean mAllowedToLoad = false;
	
	private PacksAdapter mPacksAdapter;
	private RecyclerView mPacksList;
	private RecyclerView mBgsList;
	private BackgroundsAdapter mBgsAdapter;
	private LinearLayoutManager mLayoutManager;
	private GridLayoutManager mGridLayoutManager;

	
	/**
	 * firstLaunch chooses between loadIntroTutorial and loadEmptyScene, and it also decides
	 * whether a progress dialog is shown. The anonymous task captures it, so it must stay
	 * effectively final.
	 */
	public void doLoad(boolean firstLaunch) {
		new AsyncTask<Void, Void, Exception> () {

			// Created only on first launch and otherwise left null, which is why onPostExecute
			// checks it before dismissing.
			ProgressDialog mPd;
			
			@Override
			protected Exception doInBackground(Void... params) {
				// Any exception from loading is returned rather than thrown, so that onPostExecute
				// on the UI thread can report it. A null result means success.
				try {
					if (firstLaunch) {
						SceneManager.getInstance().loadIntroTutorial();
					} else {
						SceneManager.getInstance().loadEmptyScene();
					}
					return null;
				} catch (Exception e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Exception result) {
				// The fragment may have been detached while loading ran. Without this check, the
				// getActivity() calls below would fail on null.
				if (getActivity() == null) {
					return;
				}

				Intent intent = new Intent(getActivity(), MainActivity2.class);
				// On success the background is sent as "common:" plus its name, so picking "lava"
				// gives "common:lava". The blank entry adds no extra. On failure the stack trace
				// is sent and MainActivity2 is still started, but with no extras at all.
				if (result == null) {
					if (!TextUtils.isEmpty(mBgsAdapter.mActive)) {
						intent.putExtra("load_bg", "common:" + mBgsAdapter.mActive);
					}
					intent.putExtra("first_launch", firstLaunch);
				} else {
					DevTools.sendStacktrace(getActivity(), result);
				}
				getActivity().startActivity(intent);
				if (mPd != null) {
					mPd.dismiss();
				}
				// The empty first entry is reported as "<blank>" so that the event never carries
				// an empty label.
				Analytics.event("content2", "initial_bg", TextUtils.isEmpty(mBgsAdapter.mActive) ? "<blank>" : mBgsAdapter.mActive);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Only first launch shows progress. Any failure while creating or showing the
				// dialog is swallowed, so loading goes ahead without it.
				if (firstLaunch) {
					try {
						mPd = new ProgressDialog(getActivity());
						mPd.setMessage(getString(R.string.loading));
						mPd.show();
					} catch (Throwable e) {
					}
				}
			}
		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with no parent, so the root's XML layout params are not resolved against a
		// container.
		View root = inflater.inflate(R.layout.initial_bgs_list_frag, null);
		return root;
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {

		// The list is built in code and added to the fragment_cont frame, wrapping its content in
		// both directions.
		mBgsList = new RecyclerView(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		((FrameLayout)root.findViewById(R.id.fragment_cont)).addView(mBgsList, lp);

		// Horizontal with reverseLayout true, so item 0 (the blank background) sits at the end
		// side and later items extend toward the start.
		mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true);
		mGridLayoutManager = new GridLayoutManager(getActivity(), 3);
		mBgsList.setLayoutManager(mLayoutManager);

		mBgsAdapter = new BackgroundsAdapter();
		mBgsList.setAdapter(mBgsAdapter);
		// Tells the RecyclerView that adapter changes do not change its own size, which lets it
		// skip relayout of itself on notifyDataSetChanged.
		mBgsList.setHasFixedSize(true);

		// This button always loads an empty scene with no progress dialog, because doLoad is given
		// false.
		Button mTutorialBtn = (Button) root.findViewById(R.id.landing_new_cartoon);
		mTutorialBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLoad(false);
			}
		});
	}

	/**
	 * Turns drawing on and rebinds every cell. If the view has not been created yet, only the flag
	 * is set, and the first bind after creation draws straight away.
	 */
	public void reload() {
		mAllowedToLoad = true;
		if (mBgsAdapter != null) {
			mBgsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds pack names to poster cells, each showing the pack's translated name and its scene
	 * thumbnail.
	 */
	class PacksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * Filled once in the constructor by copying the available packs, so packs added later do
		 * not appear.
		 */
		List<String> mPacks = new LinkedList<>();


		PacksAdapter() {
			mPacks.addAll(SceneManager.getAvailablePacks());
		}

		@Override
		public int getItemCount() {
			return mPacks.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final String packName = mPacks.get(position);
			final PackPosterHolder pph = (PackPosterHolder) holder;

			Manifest.Pack pack = Manifest.getInstance().getPack(packName);
			pph.mText.setText(pack.getTranslatedName());
			final Bitmap thumb = SceneManager.getInstance().getSceneThumb(packName, false);
			pph.mThumb.setImageBitmap(thumb);
			pph.itemView.setOnClickListener(
					new Button.OnClickListener() {
						@Override
						public void onClick(View view) {
						}
					}
			);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			// create a new view
			View v = LayoutInflater.from(getActivity())
					.inflate(R.layout.pack_chooser_elem, null);

			PackPosterHolder posterHolder = new PackPosterHolder(v);
			posterHolder.mThumb = (ImageView) v.findViewById(R.id.pack_chooser_elem_thumb);
			posterHolder.mText = (TextView) v.findViewById(R.id.pack_chooser_elem_text);

			// Scaled margins of 5 on left, right and bottom, with none on top.
			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.setMargins(ScrProps.scale(5), 0, ScrProps.scale(5), ScrProps.scale(5));
			posterHolder.itemView.setLayoutParams(lp);

			return posterHolder;
		}

		private class PackPosterHolder extends RecyclerView.ViewHolder {
			public PackPosterHolder(View itemView) {
				super(itemView);
			}

			ImageView mThumb;
			TextView mText;
		}
	}

	/**
	 * Holds a fixed list of ten background names and the current selection. Entry 0 is the empty
	 * string, which stands for a plain white background.
	 */
	class BackgroundsAdapter extends RecyclerView.Adapter<BackgroundsAdapter.ViewHolder> {

		private List<String> mBgs = new LinkedList<>();
		/**
		 * Starts as "", matching entry 0. So the blank cell is highlighted before any tap, and
		 * doLoad sends no background extra unless another cell is tapped.
		 */
		private String mActive = "";

		public BackgroundsAdapter() {
			mBgs.add("");

			mBgs.add("bigtree");
			mBgs.add("field");
			mBgs.add("green");
			mBgs.add("green2");
			mBgs.add("lava");
			mBgs.add("moonlight");
			mBgs.add("nightcity");
			mBgs.add("office");
			mBgs.add("snowfield");

		}

		public String getItem(int position) {
			return mBgs.get(position);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			// Each cell is a bare ImageView. Its size, image, click handler and highlight are all
			// set in onBindViewHolder.
			ImageView v = new ImageView(getActivity());
			ViewHolder viewHolder = new ViewHolder(v);
			viewHolder.mThumb = v;
			return viewHolder;

		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {

			// While the flag is false, nothing is set: no image, no size and no click listener.
			// Cells cannot be selected until reload() runs.
			if (mAllowedToLoad) {
				final String bgString = getItem(position);
				Bitmap thumb = null;
				if (!TextUtils.isEmpty(bgString)) {
					// Named backgrounds are looked up in the shared thumbnail cache under ":" plus
					// the name, for example ":lava".
					thumb = BackgroundUtils.sThumbsCache.get(":"+bgString);
				} else {
					// The blank entry gets a new white square THUMB_SIZE on a side on every bind.
					// RGB_565 is enough because the square needs no alpha.
					thumb = Bitmap.createBitmap(HexFragment2.THUMB_SIZE, HexFragment2.THUMB_SIZE, Bitmap.Config.RGB_565);
					thumb.eraseColor(Color.WHITE);
				}

				holder.mThumb.setImageBitmap(thumb);
				ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(HexFragment2.THUMB_SIZE, HexFragment2.THUMB_SIZE);
				holder.mThumb.setLayoutParams(lp);
				holder.mThumb.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Storing the name and rebinding all cells removes the old
								// highlight and draws the new one in one pass.
								mActive = bgString;
								notifyDataSetChanged();
							}
						}
				);
				// The active cell gets scaled padding of 5 over a cyan background, which shows as
				// a frame around its image. Every other cell is reset to zero padding and
				// transparent, so recycled views lose any old frame.
				boolean active = TextUtils.equals(bgString, mActive);
				int padding = active ? ScrProps.scale(5) : 0;
				holder.mThumb.setPadding(padding, padding, padding, padding);
				holder.mThumb.setBackgroundColor(active ? Color.parseColor("#00ffff") : Color.TRANSPARENT);
			}
		}

		@Override
		public int getItemCount() {
			return mBgs.size();
		}



		public class ViewHolder extends RecyclerView.ViewHolder {
			public ViewHolder(View itemView) {
				super(itemView);
			}

			ImageView mThumb;
		}
	}

}
