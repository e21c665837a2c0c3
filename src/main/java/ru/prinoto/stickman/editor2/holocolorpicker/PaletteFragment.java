package ru.prinoto.stickman.editor2.holocolorpicker;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.lansatro.commons.utils.ScrProps;

/**
 * A row of colour swatches. A tap selects a colour and broadcasts "color_changed" with the int extra
 * "color_changed_extra"; a colour taken by the eyedropper ("color_created_broadcast") is selected the same way.
 */
public class PaletteFragment extends Fragment {

    public static final String ACTION_COLOR_CHANGED = "color_changed";
    public static final String EXTRA_COLOR_CHANGED = "color_changed_extra";
    public static final String ACTION_EYEDROPPER = "color_created_broadcast";

    static final int[] COLORS = {
            0xff000000, 0xff555555, 0xffaaaaaa, 0xffffffff, 0xffff9a10, 0xffe53935, 0xffff4081,
            0xff8e24aa, 0xff3949ab, 0xff1e88e5, 0xff00acc1, 0xff43a047, 0xffc0ca33, 0xfffdd835,
            0xff8d6e63, 0xffffcc99, 0xff5d4037
    };

    private int mCurrentColor = Color.RED;
    private LinearLayout mRow;
    private View mCustomSwatch;

    private BroadcastReceiver mEyedropperReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            selectColor(intent.getIntExtra("color_created", mCurrentColor));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HorizontalScrollView scroll = new HorizontalScrollView(getActivity());
        mRow = new LinearLayout(getActivity());
        scroll.addView(mRow);
        int size = ScrProps.scale(40);
        int margin = ScrProps.scale(3);

        // first swatch: the current colour, whatever it is
        mCustomSwatch = addSwatch(mCurrentColor, size, margin);
        for (int c : COLORS) {
            addSwatch(c, size, margin);
        }
        updateSelection();
        return scroll;
    }

    private View addSwatch(final int color, int size, int margin) {
        View v = new View(getActivity());
        v.setTag(color);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColor((Integer) view.getTag());
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(margin, margin, margin, margin);
        mRow.addView(v, lp);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mEyedropperReceiver,
                new IntentFilter(ACTION_EYEDROPPER));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mEyedropperReceiver);
        super.onStop();
    }

    private void selectColor(int color) {
        setCurrentColor(color);
        Intent intent = new Intent(ACTION_COLOR_CHANGED);
        intent.putExtra(EXTRA_COLOR_CHANGED, color);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    public void setCurrentColor(int color) {
        mCurrentColor = color;
        updateSelection();
    }

    public int getCurrentColor() {
        return mCurrentColor;
    }

    private void updateSelection() {
        if (mRow == null) {
            return;
        }
        // the first swatch shows the current colour when the palette lacks it
        boolean inPalette = false;
        for (int c : COLORS) {
            inPalette |= c == mCurrentColor;
        }
        mCustomSwatch.setTag(mCurrentColor);
        mCustomSwatch.setVisibility(inPalette ? View.GONE : View.VISIBLE);
        for (int i = 0; i < mRow.getChildCount(); i++) {
            View v = mRow.getChildAt(i);
            int c = (Integer) v.getTag();
            boolean selected = c == mCurrentColor;
            GradientDrawable d = new GradientDrawable();
            d.setColor(c);
            d.setStroke(ScrProps.scale(selected ? 3 : 1), selected ? Color.parseColor("#ffaf3b") : Color.GRAY);
            v.setBackgroundDrawable(d);
        }
    }
}
