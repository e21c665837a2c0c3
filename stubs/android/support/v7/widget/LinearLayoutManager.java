/*
 * Stand-in (small working replacement) for android.support.v7.widget.LinearLayoutManager of the Android
 * support library v7, which is not served: it tells the RecyclerView stand-in its orientation and order.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        mOrientation = orientation;
        mReverseLayout = reverseLayout;
    }
}
