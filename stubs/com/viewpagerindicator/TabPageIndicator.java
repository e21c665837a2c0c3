/*
 * Stand-in (small working replacement) for com.viewpagerindicator.TabPageIndicator (Jake Wharton's
 * ViewPagerIndicator), which is not served. One tab per page shows the adapter's getPageTitle; a click
 * switches the pager to that page; the current page's tab is selected. It watches the pager's current
 * page on each frame instead of taking the pager's single r7 OnPageChangeListener from the app.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabPageIndicator extends HorizontalScrollView {
    private static final String TAG = "TabPageIndicator";

    private final LinearLayout mTabs;
    private ViewPager mViewPager;
    private int mSelected = -1;

    private final ViewTreeObserver.OnPreDrawListener mPageWatcher = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (mViewPager != null && mViewPager.getCurrentItem() != mSelected) {
                select(mViewPager.getCurrentItem());
            }
            return true;
        }
    };

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabs = new LinearLayout(context);
        addView(mTabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager view) {
        PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        mTabs.removeAllViews();
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int index = i;
            CharSequence title = adapter.getPageTitle(i);
            TextView tab = new TextView(getContext());
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(2 * pad, pad, 2 * pad, pad);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(index);
                    select(index);
                }
            });
            mTabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        mSelected = -1;
        select(view.getCurrentItem());
    }

    private void select(int item) {
        mSelected = item;
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            TextView tab = (TextView) mTabs.getChildAt(i);
            tab.setSelected(i == item);
            tab.setTypeface(i == item ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            tab.setAlpha(i == item ? 1f : 0.6f);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(mPageWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(mPageWatcher);
        super.onDetachedFromWindow();
    }
}
