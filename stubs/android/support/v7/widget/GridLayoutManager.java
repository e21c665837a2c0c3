/*
 * Stand-in (small working replacement) for android.support.v7.widget.GridLayoutManager of the Android
 * support library v7, which is not served: a vertical grid of span columns for the RecyclerView stand-in.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.Log;

public class GridLayoutManager extends LinearLayoutManager {
    private static final String TAG = "GridLayoutManager";

    public GridLayoutManager(Context context, int spanCount) {
        super(context, VERTICAL, false);
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            // the library throws here; a view narrower than one cell still gets one column
            Log.d(TAG, "span count " + spanCount + " < 1, using 1");
            spanCount = 1;
        }
        if (spanCount != mSpanCount) {
            mSpanCount = spanCount;
            if (mRecyclerView != null) {
                mRecyclerView.requestRebuild();
            }
        }
    }
}
