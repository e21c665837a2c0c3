/*
 * Stand-in (small working replacement) for com.snackbar.SnackBar (the MrEngineer13 SnackBar library),
 * which is not served. Shows a bar at the bottom of the activity with the message and an action button;
 * the action calls the click listener; the bar hides after the duration or after the action.
 */
package com.snackbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SnackBar {
    private static final String TAG = "SnackBar";

    public enum Style { DEFAULT, ALERT, INFO, CONFIRM }

    public interface OnMessageClickListener {
        void onMessageClick(Parcelable token);
    }

    public interface OnVisibilityChangeListener {
        void onShow(int stackSize);

        void onHide(int stackSize);
    }

    private final LinearLayout mBar;
    private final OnVisibilityChangeListener mVisibilityListener;
    private boolean mShown;

    private SnackBar(final Builder b) {
        final Activity a = b.mActivity;
        int pad = (int) (12 * a.getResources().getDisplayMetrics().density);
        mVisibilityListener = b.mVisibilityListener;
        mBar = new LinearLayout(a);
        mBar.setGravity(Gravity.CENTER_VERTICAL);
        mBar.setPadding(pad, pad / 2, pad, pad / 2);
        mBar.setBackgroundColor(b.mBackgroundColorId != 0 ? a.getResources().getColor(b.mBackgroundColorId) : 0xff323232);
        TextView message = new TextView(a);
        message.setText(b.mMessage);
        message.setTextColor(Color.WHITE);
        mBar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (b.mActionMessage != null) {
            Button action = new Button(a);
            action.setText(b.mActionMessage);
            action.setBackgroundColor(Color.TRANSPARENT);
            action.setTextColor(b.mStyle == Style.ALERT ? 0xffff4444 : b.mStyle == Style.INFO ? 0xff33b5e5
                    : b.mStyle == Style.CONFIRM ? 0xff99cc00 : Color.WHITE);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mShown) {
                        return;
                    }
                    hide();
                    if (b.mClickListener != null) {
                        b.mClickListener.onMessageClick(null);
                    }
                }
            });
            mBar.addView(action);
        }
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(mBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mShown = true;
        if (mVisibilityListener != null) {
            mVisibilityListener.onShow(1);
        }
        mBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, b.mDuration);
    }

    private void hide() {
        if (!mShown) {
            return;
        }
        mShown = false;
        if (mBar.getParent() != null) {
            ((ViewGroup) mBar.getParent()).removeView(mBar);
        }
        if (mVisibilityListener != null) {
            mVisibilityListener.onHide(0);
        }
    }

    public static class Builder {
        private final Activity mActivity;
        private String mMessage;
        private String mActionMessage;
        private int mBackgroundColorId;
        private short mDuration = 3500;
        private Style mStyle = Style.DEFAULT;
        private OnMessageClickListener mClickListener;
        private OnVisibilityChangeListener mVisibilityListener;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder withMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder withActionMessage(String actionMessage) {
            mActionMessage = actionMessage;
            return this;
        }

        public Builder withBackgroundColorId(int colorId) {
            mBackgroundColorId = colorId;
            return this;
        }

        public Builder withDuration(short duration) {
            mDuration = duration;
            return this;
        }

        public Builder withStyle(Style style) {
            mStyle = style;
            return this;
        }

        public Builder withOnClickListener(OnMessageClickListener listener) {
            mClickListener = listener;
            return this;
        }

        public Builder withVisibilityChangeListener(OnVisibilityChangeListener listener) {
            mVisibilityListener = listener;
            return this;
        }

        public SnackBar show() {
            return new SnackBar(this);
        }
    }
}
