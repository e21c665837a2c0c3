/*
 * Shows the scene's bone pictures in a RecyclerView strip and turns touches into actions. A tap
 * attaches a picture to the selected point of the edit view, a long press opens it in the painting
 * activity, and a leading header button starts a new picture. init must run after onCreate, since
 * it installs the listener that attach and edit call and refills the adapter from
 * UnitDrawingScene. update also refills the adapter. Highlighting is sent as a local broadcast
 * that every bound element listens for, so each cell shows or hides its own marker without the
 * fragment tracking cells.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;

public class BonesGalleryFragment extends Fragment {

	public final static int ACTION_ATTACH = 0;
	public final static int ACTION_EDIT = 1;
	public final static int ACTION_COPY = 2;
	
	/**
	 * Broadcast action and extra that highlight uses to tell the listening elements which picture
	 * id to mark.
	 */
	public final static String ACTION_UPDATE_MARKER = "update_marker";
	public final static String EXTRA_UPDATE_MARKER_ID = "id";
	
	BonesAdapter mAdapter;
	public EditView mEditView;
	/**
	 * Starts at -1 before any highlight.
	 */
	int mHighlightId = -1;
	/**
	 * When true the adapter leaves out the add-picture header, so list positions map directly onto
	 * mBones.
	 */
	public boolean mEditBitmapsOnly = false; 
	/**
	 * Set to true when a picture is opened for editing or attached to a point; nothing here resets
	 * it.
	 */
	public boolean mTweaked = false;
	private ImageButton mAddBone;

	private RecyclerView mList;
	private OnBoneListener mOnBoneListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so that onCreateView and init find it already in place.
		mAdapter = new BonesAdapter();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Inflated with no parent; the adapter gives it layout params when it builds the header
		// holder.
		mAddBone = (ImageButton) LayoutInflater.from(getActivity()).inflate(R.layout.colorful_img_btn, null);
		mAddBone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent editIntent = new Intent(getActivity(), FingerPaint.class);
				editIntent.setAction("new_picture");

				Bundle bundle = new Bundle();
				// A new picture reserves its id from the shared counter up front and starts with
				// the default edge length.
				bundle.putInt("edge_length", BonePicture.DEFAULT_LEN);
				bundle.putInt("edge_id", BonePicture.genNextPictureId());

				editIntent.putExtra("pic_archive", bundle);
				getActivity().startActivity(editIntent);
			}
		});
		// The header holder is built from mAddBone, so the adapter is attached again only once the
		// button exists.
		mList.setAdapter(mAdapter);
	}
	
	public void setBitmapsOnlyMode() {
		mEditBitmapsOnly = true;
	}
	
	protected void attach(int id) {
		// Ids that no longer resolve to a picture are ignored silently, here and in edit and copy.
		BonePicture bone = UnitDrawingScene.getInstance().getPictureById(id, false);
		
		if (bone == null)
			return;
		
		if (mOnBoneListener != null)
			mOnBoneListener.onBoneSelected(bone);
	}
	
	protected void edit(int id) {
		BonePicture bone = UnitDrawingScene.getInstance().getPictureById(id, false);
		
		if (bone == null)
			return;

		if (mOnBoneListener != null)
			mOnBoneListener.onBonedEdit(bone);
	}
	
	protected void copy(int id) {
		BonePicture bone = UnitDrawingScene.getInstance().getPictureById(id, false);
		
		if (bone == null)
			return;
		
		UnitDrawingScene.getInstance().copy(id);
		// Refilling the adapter makes the copied picture appear in the list.
		update();
	}

	public void highlight(int id) {
		mHighlightId = id;
		Intent updateMarker = new Intent(ACTION_UPDATE_MARKER);
		updateMarker.putExtra(EXTRA_UPDATE_MARKER_ID, id);
		// Every listening element whose bone id differs hides its marker, so an id no element has
		// clears every highlight.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateMarker);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout dad = new FrameLayout(getActivity());
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dad.setLayoutParams(p);

        mList = new RecyclerView(getActivity());
        // Landscape stacks the list vertically and portrait lays it out horizontally; the header
        // sizing in onCreateViewHolder follows the same split.
        mList.setLayoutManager(new LinearLayoutManager(getActivity(), EnvUtils.isLandscape() ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false));

        mList.setAdapter(mAdapter);
        FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        dad.addView(mList, p1);
		return dad;
	}
	
	public void init(EditView ev) {
		mEditView = ev;
        // Until init has run, mOnBoneListener is null and taps on thumbnails do nothing.
        mOnBoneListener = new OnBoneListener() {
			@Override
			public void onBonedEdit(BonePicture picture) {
				mTweaked = true;
				List<EditEdge> edges = UnitDrawingScene.getInstance().getEdgesUsingPicture(picture.mId);
				// The length comes from the first edge that uses the picture, and an unused
				// picture falls back to DEFAULT_LEN.
				int edgeLen = edges.isEmpty() ? BonePicture.DEFAULT_LEN : edges.get(0).getLength();
				
				try {
					Intent editIntent = new Intent(getActivity(), FingerPaint.class);
					editIntent.setAction("edit_picture");
					editIntent.putExtra("pic_archive", CustomUnitIO.packBonePictureData(picture, edgeLen, picture.mId));
					// makeOnion returns null when no edge uses the picture, and then the extra is
					// null.
					editIntent.putExtra("onion_path", makeOnion(picture));
					getActivity().startActivity(editIntent);
				} catch (Exception e) {
				
					// Any failure while packing or launching is only logged; mTweaked has already
					// been set.
					e.printStackTrace();
				}
			}
			
			@Override
			public void onBoneSelected(BonePicture picture) {
				EditPoint p = mEditView.getSelectedPoint();
				
				if (p == null) {
					Toast.makeText(getActivity(), getString(R.string.select_point), Toast.LENGTH_LONG).show();
					// blink the vacant points to hint where to attach
					final Runnable showPts = new Runnable() {
						@Override
						public void run() {
							mEditView.toggleVacantPoints(true);
						}
					};
					final Runnable hidePts = new Runnable() {
						@Override
						public void run() {
							mEditView.toggleVacantPoints(false);
						}
					};
					final Handler h = new Handler();
					h.postDelayed(showPts, 0);
					h.postDelayed(hidePts, 200);
					h.postDelayed(showPts, 400);
					h.postDelayed(hidePts, 600);
				} else {
					mTweaked = true;

					// Adds a new point joined to the selected one, then gives the edge returned
					// for it the default length and this picture.
					EditPoint p2 = mEditView.unit().addPointWithEdge(p);
					EditEdge ee = mEditView.unit().getUpperEdgeOf(p2);
					ee.setLength(BonePicture.DEFAULT_LEN);
					ee.setPictureId(picture.mId);
					mEditView.invalidate();
				}
			}
		};
		mAdapter.update();
	}
	
	private Bundle makeOnion(BonePicture bone) {
		// Renders the whole unit into a 600x600 bitmap, shifted and rotated by minus the angle of
		// this picture's edge, with the edge start at the centre.
		final int dim = 600;
		Bitmap allEdgesBm = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
		Canvas unitCanvas = new Canvas(allEdgesBm);

        EditUnit unit = UnitDrawingScene.getInstance().unit();

        EditEdge edge = null;

        // There is no break, so when several edges use the picture the last one in mEdges wins.
        for (EditEdge e : unit.mEdges) {
        	if (e.getPictureId() == bone.mId) {
        		edge = e;
        	}
        }
        
        if (edge == null)
        	return null;
        
        double c = MathUtils.getAngle(edge.mStart.x, edge.mStart.y, edge.mEnd.x, edge.mEnd.y);
        Matrix mx = new Matrix();
        mx.setTranslate(-edge.mStart.x, -edge.mStart.y);
        mx.postRotate((float) -Math.toDegrees(c));

        // Order matters: the edge start is moved to the origin, the rotation is done about it, and
        // only then is it shifted to the centre (300, 300), which the xpad/ypad extras report.
        mx.postTranslate(dim/2, dim/2);
        unitCanvas.setMatrix(mx);
        
        mEditView.drawUnit(unitCanvas);

        Bundle bundle = new Bundle();
        
		// The file name passed is always onion.png, so every call targets the same name.
		String path = BitmapUtils.saveTo(allEdgesBm, BitmapUtils.sUtilDir, "onion.png");
		bundle.putString("path", path);
		bundle.putInt("xpad", dim/2);
		bundle.putInt("ypad", dim/2);
		return bundle;
	}

	public void update() {
        mAdapter.update();
	}
	
	public static interface OnBoneListener {
		public void onBoneSelected(BonePicture picture);
		public void onBonedEdit(BonePicture picture);
	}
	
	public static class BonesElement extends RelativeLayout {
		
		private BonesGalleryFragment mFrag;
		private ImageView mThumb;
		private View mHl;
		private ImageButton mMore;
		private BonePicture mBone;
		private IntentFilter mFilter = new IntentFilter(ACTION_UPDATE_MARKER);
		/**
		 * Each element has its own receiver, registered while it is attached and has a bone.
		 */
		private BroadcastReceiver mMarkerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int id = intent.getIntExtra(EXTRA_UPDATE_MARKER_ID, -1);
				if (id == mBone.mId) {
					mHl.setVisibility(View.VISIBLE);
				} else {
					mHl.setVisibility(View.GONE);
				}
			}
		};

		private void listenMarker() {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
			// Unregistering first stops a rebind or a re-attach from adding the same receiver
			// twice.
			lbm.unregisterReceiver(mMarkerReceiver);
			lbm.registerReceiver(mMarkerReceiver, mFilter);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// A freshly created element has no bone yet, so registration waits for setBone.
			if (mBone != null)
				listenMarker();
		}

		@Override
		protected void onDetachedFromWindow() {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMarkerReceiver);
			super.onDetachedFromWindow();
		}
		
		public BonesElement(BonesGalleryFragment frag, final OnBoneListener listener) {
			super(frag.getActivity());
			mFrag = frag;
			// Inflates bones_gallery_elem into this layout; the thumbnail, highlight and
			// more-button ids must exist in it.
			LayoutInflater.from(mFrag.getActivity()).inflate(R.layout.bones_gallery_elem, this);
			mThumb = (ImageView) findViewById(R.id.item_view);
			mHl = findViewById(R.id.elem_highlight);
			mMore = (ImageButton) findViewById(R.id.bone_more);
		}
		
		private void showMoreContextMenu(View view) {
		    // The picture id goes in the view's tag just before the activity registers and opens a
		    // context menu for that view.
		    view.setTag(mBone.mId);
			mFrag.getActivity().registerForContextMenu(view);
			mFrag.getActivity().openContextMenu(view);
		}

		public void setBone(BonePicture bone) {
			mBone = bone;
			// In portrait the list runs horizontally, so on every bind the first frame's thumbnail
			// is rotated 90 degrees into a new bitmap.
			if (!EnvUtils.isLandscape()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Bitmap rotated = Bitmap.createBitmap(mBone.first().mThumb, 0, 0, mBone.first().mThumb.getWidth(), mBone.first().mThumb.getHeight(), matrix, true);
                mThumb.setImageBitmap(rotated);
            } else {
                mThumb.setImageBitmap(mBone.first().mThumb);
            }

			mThumb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mFrag.attach(mBone.mId);
				}
			});

			mThumb.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					mFrag.edit(mBone.mId);
					return true;
				}
			});
			
			mMore.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showMoreContextMenu(mMore);
				}
			});
			
			// Needed for elements bound after they were attached, because onAttachedToWindow
			// skipped registration while mBone was null.
			listenMarker();

		}
	}
	
	private class BonesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
		/**
		 * Filled only by update. When the header is shown it takes position 0 and moves every bone
		 * one position down.
		 */
		private LinkedList<BonePicture> mBones = new LinkedList<BonePicture>();

        private BonePicture getItem(int position) {
            // With the header, position p shows mBones.get(p - 1): three bones give four rows, and
            // row 1 is the first bone.
            return mEditBitmapsOnly ? mBones.get(position) : mBones.get(position - 1);
        }

        private boolean isPositionHeader(int position) {
            return !mEditBitmapsOnly && position == 0;
        }

        @Override
        public int getItemCount() {
            return mBones.size() + (mEditBitmapsOnly ? 0 : 1);
        }

        @Override
        public int getItemViewType(int position) {
            return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header holders need no binding, because their view is the one shared add button.
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                viewHolder.mBoneElement.setBone(getItem(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_ITEM) {
                BonesElement elem = new BonesElement(BonesGalleryFragment.this, mOnBoneListener);
                ViewHolder vh = new ViewHolder(elem);
                vh.mBoneElement = elem;
                return vh;
            } else if (viewType == TYPE_HEADER) {
                boolean isLandscape = EnvUtils.isLandscape();
                // The header is 80 scaled units along the scroll direction and fills the other
                // one: full width and 80 tall in landscape, 80 wide and full height in portrait.
                mAddBone.setLayoutParams(new ViewGroup.LayoutParams(
                        isLandscape ? ViewGroup.LayoutParams.MATCH_PARENT : ScrProps.scale(80),
                        isLandscape ? ScrProps.scale(80) : ViewGroup.LayoutParams.MATCH_PARENT));
                return new HeaderHolder(mAddBone);
            }
            // Any view type other than the two above is rejected.
            throw new RuntimeException();
        }

        class HeaderHolder extends RecyclerView.ViewHolder {
            public HeaderHolder(View itemView) {
                super(itemView);
            }
        }

		public class ViewHolder extends RecyclerView.ViewHolder {
			BonesElement mBoneElement;
			public ViewHolder(View itemView) {
				super(itemView);
			}
		}

		public void update() {
            // Replaces the list with the scene's current pictures and rebinds every row, so call
            // it whenever the scene's pictures change.
            mBones.clear();
			mBones.addAll(UnitDrawingScene.getInstance().getBonesPictures());

            notifyDataSetChanged();
		}


	}
}
