/*
 * Lists the units of the scene's current frame as a scrolling strip of thumbnails, with a paste
 * button at the start and an add button at the end. init must be given the drawing view and scene;
 * it rebuilds the adapter's name list and refreshes the frame caption. The adapter turns alias
 * strings into button rows and every other name into a thumbnail row. Taps select a unit on the
 * shared StickmanView, and long presses lock onto its root master. Button clicks call into the
 * host activity, which must be a MainActivity2 because binding casts it.
 */
package ru.prinoto.stickman;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;

import java.util.LinkedList;

import roboguice.fragment.RoboFragment;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.StickmanView;

public class PresentUnitsFragment extends RoboFragment {
	
	private StickmanView mStickmanView;
	private TextView mCaption;
	
	private Scene mScene;
	
	private UnitsAdapter mAdapter = new UnitsAdapter();
	
	/**
	 * Can run before onViewCreated, while the caption is still null; only the list is refreshed
	 * then. The caption shows the zero-based index plus one, so index 0 reads as frame 1.
	 */
	public void init(StickmanView sview, Scene scene) {
		mStickmanView = sview;
		mScene = scene;
		mAdapter.update();
		if (mCaption != null)
			mCaption.setText(getString(R.string.frame) + " " + (mScene.getCurrentIndex()+1));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_present_units, null);

		// Returning true consumes every touch, so touches on empty parts of the panel are not
		// passed on to views beneath it.
		v.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		FrameLayout cont = (FrameLayout) view.findViewById(R.id.recycle_list_cont);
		RecyclerView rcv = new RecyclerView(getActivity());
		cont.addView(rcv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Landscape stacks the items vertically, and portrait lays them out in a single row.
		RecyclerView.LayoutManager lm = new LinearLayoutManager(getActivity(),
											EnvUtils.isLandscape(getActivity()) ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false);
		rcv.setLayoutManager(lm);
		rcv.setAdapter(mAdapter);

		mCaption = (TextView) view.findViewById(R.id.unit_props_caption);
	}
	
	/**
	 * Cases:
	 * <li> 1) item view has a lock
	 * <li> 2) item view no elm (add)
	 */
	private class UnitsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private static final String BG_ALIAS = "_bg";
		private static final String ADD_ALIAS = "_add";
		private static final String PASTE_ALIAS = "_paste";
		
		public UnitsAdapter() {
		}
		
		@Override
		public int getItemCount() {
			return mPresentUnits.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Type codes are 2 for add, 1 for background, 3 for paste and 0 for a real unit name.
			// onCreateViewHolder builds a thumbnail row only for 0 and a button for every other
			// code.
			return ADD_ALIAS.equals(mPresentUnits.get(position)) ? 2 : (BG_ALIAS.equals(mPresentUnits.get(position)) ? 1 :
				PASTE_ALIAS.equals(mPresentUnits.get(position)) ? 3 : 0);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
			final String unitName = mPresentUnits.get(position);
			final MainActivity2 host = (MainActivity2) getActivity();
			
			switch(getItemViewType(position)) {
				case 1: 
					ButtonHolder bb = (ButtonHolder) _holder;
					bb.mThumb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							host.setBackground();
						}
					});
					break;
				case 2:
					ButtonHolder b = (ButtonHolder) _holder;
					b.mThumb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							host.insertItem();
						}
					});
					break;
				case 3:
					ButtonHolder bb1 = (ButtonHolder) _holder;
					// The paste state is read at bind time, so the button changes only when the
					// row is rebound, as after update().
					boolean enabled = SceneManager.getInstance().hasUnitToPaste();
					bb1.mThumb.setEnabled(enabled);
					bb1.mThumb.setAlpha(enabled ? 1f : 0.2f);
					bb1.mThumb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							host.pasteUnit();
						}
					});
					break;
				default:
					// If the manifest has no item for this name, the problem is logged and the row
					// is not bound.
					Manifest.Item item = Manifest.getInstance().findItemByFullName(unitName);
					UnitHolder holder = (UnitHolder) _holder;
					if (item == null) {
						Log.e("PresentUnitsFragment", "Error: not item " + unitName);
						return;
					}
					Bitmap thumb = SceneManager.getInstance().getCachedItemThumb(item.makeFullName(), false);
					holder.mThumb.setImageBitmap(thumb);
					holder.mThumb.setBackgroundColor(Color.WHITE);
					holder.mThumb.setScaleType(ImageView.ScaleType.FIT_XY);
					
					// The lock is hidden when no unit is unlocked or when this row is the unlocked
					// unit. For example, with "arm" unlocked, every row except "arm" shows the
					// lock.
					final String locked = mScene.getUnlockedUnitName();
					// show lock
					int vis = (TextUtils.isEmpty(locked) || unitName.equals(locked)) ? View.GONE : View.VISIBLE;
					holder.mLock.setVisibility(vis);

					// regular click
					holder.mThumb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping a different unit clears the unlocked name before selecting
							// it, and tapping the unlocked unit keeps it.
							if (!unitName.equals(mScene.getUnlockedUnitName()))
								mScene.setUnlockedUnitName(null);
							mStickmanView.selectByName(unitName);
							mStickmanView.invalidate();
						}
					});
					holder.mThumb.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// Locks onto the name from getRootMaster, not the pressed unit's own
							// name. Returning true consumes the long press, so no click follows
							// it.
							Unit unit = mScene.currentFrame().findUnitByExactName(unitName);
							if (unit != null) {
								mStickmanView.lockOnUnit(unit.getRootMaster().getName());
							}
							return true;
						}
					});
					break;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			FrameLayout fl = new FrameLayout(getActivity());
			fl.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			RecyclerView.ViewHolder holder;
			// A type 0 row holds a fixed-size square thumbnail, centred with 5 px padding. The
			// lock is added second with the same params, so it is drawn over the thumbnail.
			if (viewType == 0) {
				ImageView thumb = new ImageView(getActivity());
				thumb.setScaleType(ImageView.ScaleType.FIT_XY);
				int defTS = (int) getResources().getDimension(R.dimen.item_thumb_size);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(defTS, defTS);
				lp.gravity = Gravity.CENTER;
				fl.addView(thumb, lp);
				fl.setPadding(5, 5, 5, 5);
				
				ImageView lock = new ImageView(getActivity());
				lock.setImageResource(R.drawable.small_lock);
				lock.setBackgroundColor(getResources().getColor(com.lansatro.newvp.R.color.dark_grey_shade));
				lock.setScaleType(ImageView.ScaleType.CENTER);
				// Because it is not clickable, taps on the overlay fall through to the thumbnail,
				// which holds the listeners.
				lock.setClickable(false);
				lock.setFocusable(false);

				fl.addView(lock, lp);
				UnitHolder unitHolder = new UnitHolder(fl);
				unitHolder.mThumb = thumb;
				unitHolder.mLock = lock;
				holder = unitHolder;
			} else {
				Button v = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.sidebar_btn, null);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER;
				fl.addView(v, lp);
				v.setPadding(0, 10, 0, 10);
				
				Bitmap d;
				// Type 1 is background and 3 is paste. The remaining code, 2 (add), shows only an
				// icon with empty text.
				if (viewType == 1) {
					v.setText(getString(R.string.background));
					d = BitmapFactory.decodeResource(getResources(), R.drawable.props_bg);
				} else if (viewType == 3){
					v.setText(getString(R.string.paste_unit));
					d = BitmapFactory.decodeResource(getResources(), R.drawable.props_paste);
				} else {
					v.setText("");
					d = BitmapFactory.decodeResource(getResources(), R.drawable.props_add);
				}
				
				BitmapDrawable dd = new BitmapDrawable(getResources(), d);
				// setCompoundDrawables draws nothing without bounds, so they are set to the
				// bitmap's pixel size, with the icon placed above the text.
				dd.setBounds(0, 0, d.getWidth(), d.getHeight());
				v.setCompoundDrawables(null, dd, null, null);
				ButtonHolder buttonHolder = new ButtonHolder(fl);
				buttonHolder.mThumb = v;
				holder = buttonHolder;
			}
			
			return holder;
		}

		/**
		 * Scans the active frame's data and produces the list of units.
		 */
		void update() {
			// The list is rebuilt as the paste alias, then each frame unit whose name the manifest
			// knows, in frame order, then the add alias. For example, frame units "a" and "b",
			// with only "a" in the manifest, give [paste, a, add].
			mPresentUnits.clear();
			if (mScene == null)
				return;

			// paste & add
			mPresentUnits.add(PASTE_ALIAS);
			for (Unit u: mScene.currentFrame().getUnits()) {
				if (Manifest.getInstance().findItemByFullName(u.getName()) != null)
					mPresentUnits.add(u.getName());
			}
			
			mPresentUnits.add(ADD_ALIAS);
			notifyDataSetChanged();
		}
		
		/**
		 * Holds the row names in display order and drives the item count, the view types and
		 * binding. Only update() changes it.
		 */
		LinkedList<String> mPresentUnits = new LinkedList<String>();

		/**
		 * The fields are filled by onCreateViewHolder right after construction.
		 */
		public class UnitHolder extends RecyclerView.ViewHolder {
			ImageView mThumb;
			ImageView mLock;

			public UnitHolder(View itemView) {
				super(itemView);
			}
		}
		
		/**
		 * mThumb is set by onCreateViewHolder after construction and gets its listener in
		 * onBindViewHolder.
		 */
		public class ButtonHolder extends RecyclerView.ViewHolder {
			Button mThumb;

			public ButtonHolder(View itemView) {
				super(itemView);
			}
		}
	};
	
}
