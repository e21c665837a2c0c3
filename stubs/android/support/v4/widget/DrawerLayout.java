/*
 * Stand-in (small working replacement) for android.support.v4.widget.DrawerLayout, which the served
 * support-v4 r7 does not have. A FrameLayout: the first child is the content, a child with
 * layout_gravity left/start (or right/end) is a drawer, hidden until opened. A tap outside an open
 * drawer closes it, like the library's scrim. No swipe gesture.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    private static final String TAG = "DrawerLayout";

    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 1; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i))) {
                getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    private int absGravity(int gravity) {
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawer(View child) {
        int g = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
        return g != -1 && (absGravity(g) == Gravity.LEFT || absGravity(g) == Gravity.RIGHT);
    }

    private View findDrawer(int gravity) {
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && absGravity(((FrameLayout.LayoutParams) child.getLayoutParams()).gravity) == absGravity(gravity)) {
                return child;
            }
        }
        return null;
    }

    public void setDrawerLockMode(int lockMode) {
        // without a swipe gesture only the closed lock has an effect
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            closeDrawers();
        }
    }

    public boolean isDrawerOpen(int drawerGravity) {
        View drawer = findDrawer(drawerGravity);
        return drawer != null && drawer.getVisibility() == View.VISIBLE;
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        drawer.setVisibility(View.VISIBLE);
        drawer.bringToFront();
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer != null) {
            drawer.setVisibility(View.GONE);
        }
    }

    public void closeDrawers() {
        closeDrawer(Gravity.LEFT);
        closeDrawer(Gravity.RIGHT);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && isDrawer(child)
                        && (ev.getX() < child.getLeft() || ev.getX() >= child.getRight())) {
                    child.setVisibility(View.GONE);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
