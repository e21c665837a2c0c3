/*
 * Stand-in (small working replacement) for android.support.v7.widget.RecyclerView of the Android support
 * library v7, which is not served. It shows every item of the adapter: one holder per item is created and
 * bound (no recycling) into a scrolling LinearLayout, laid out by a LinearLayoutManager (orientation,
 * reverse) or a GridLayoutManager (rows of span cells). notifyDataSetChanged() rebuilds the items.
 */
package android.support.v7.widget;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends FrameLayout {
    private static final String TAG = "RecyclerView";
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private FrameLayout mScroller;
    private LinearLayout mList;

    private final Runnable mRebuild = new Runnable() {
        @Override
        public void run() {
            rebuild();
        }
    };

    public RecyclerView(Context context) {
        super(context);
    }

    public void setLayoutManager(LayoutManager layout) {
        if (mLayout != null) {
            mLayout.mRecyclerView = null;
        }
        mLayout = layout;
        if (layout != null) {
            layout.mRecyclerView = this;
        }
        removeCallbacks(mRebuild);
        post(mRebuild);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null && mAdapter.mRecyclerView == this) {
            mAdapter.mRecyclerView = null;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerView = this;
        }
        removeCallbacks(mRebuild);
        post(mRebuild);
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // every item is laid out anyway
    }

    void requestRebuild() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            rebuild();
        } else {
            post(mRebuild);
        }
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        if (mList != null) {
            mList.removeAllViews();
        }
        if (mAdapter == null || mLayout == null) {
            return;
        }
        final boolean vertical = mLayout.mOrientation == LinearLayoutManager.VERTICAL;
        if (mScroller == null || (mScroller instanceof ScrollView) != vertical) {
            removeAllViews();
            if (vertical) {
                ScrollView sv = new ScrollView(getContext());
                sv.setFillViewport(true);
                mScroller = sv;
            } else {
                HorizontalScrollView hsv = new HorizontalScrollView(getContext());
                hsv.setFillViewport(true);
                mScroller = hsv;
            }
            mList = new LinearLayout(getContext());
            mScroller.addView(mList, new FrameLayout.LayoutParams(vertical ? MATCH : WRAP, vertical ? WRAP : MATCH));
            addView(mScroller, new FrameLayout.LayoutParams(MATCH, MATCH));
        }
        mList.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        mList.setGravity(mLayout.mReverseLayout ? (vertical ? Gravity.BOTTOM : Gravity.END) : Gravity.NO_GRAVITY);

        final int span = mLayout.mSpanCount;
        final int count = mAdapter.getItemCount();
        LinearLayout line = null;
        for (int i = 0; i < count; i++) {
            final int pos = mLayout.mReverseLayout ? count - 1 - i : i;
            ViewHolder holder = mAdapter.onCreateViewHolder(this, mAdapter.getItemViewType(pos));
            mAdapter.onBindViewHolder(holder, pos);
            View item = holder.itemView;
            ViewGroup.LayoutParams src = item.getLayoutParams();
            LinearLayout.LayoutParams lp = src instanceof MarginLayoutParams
                    ? new LinearLayout.LayoutParams((MarginLayoutParams) src)
                    : src != null ? new LinearLayout.LayoutParams(src) : new LinearLayout.LayoutParams(WRAP, WRAP);
            if (span <= 1) {
                mList.addView(item, lp);
                continue;
            }
            if (i % span == 0) {
                line = new LinearLayout(getContext());
                line.setOrientation(vertical ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                line.setWeightSum(span);
                mList.addView(line, new LinearLayout.LayoutParams(vertical ? MATCH : WRAP, vertical ? WRAP : MATCH));
            }
            // a grid cell takes 1/span of the line, as GridLayoutManager sizes it
            if (vertical) {
                lp.width = 0;
            } else {
                lp.height = 0;
            }
            lp.weight = 1;
            line.addView(item, lp);
        }
        if (mLayout.mReverseLayout) {
            mScroller.post(new Runnable() {
                @Override
                public void run() {
                    if (mScroller instanceof ScrollView) {
                        ((ScrollView) mScroller).fullScroll(View.FOCUS_DOWN);
                    } else {
                        ((HorizontalScrollView) mScroller).fullScroll(View.FOCUS_RIGHT);
                    }
                }
            });
        }
    }

    public static abstract class Adapter<VH extends ViewHolder> {
        RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return -1;
        }

        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) {
                mRecyclerView.requestRebuild();
            }
        }
    }

    public static abstract class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public static abstract class LayoutManager {
        RecyclerView mRecyclerView;
        int mOrientation = LinearLayoutManager.VERTICAL;
        boolean mReverseLayout;
        int mSpanCount = 1;
    }
}
