package ru.prinoto.stickman.editor2.holocolorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;

import com.lansatro.commons.utils.ScrProps;

/**
 * A colour picker dialog: a grid of hues and shades with an old/new preview. OK broadcasts the action
 * (or, when none was given, the fragment's tag) with the int extra "color_created".
 */
public class PickerFragment extends DialogFragment {

    public static final String EXTRA_COLOR = "color_created";
    private static final int COLUMNS = 8;

    private int mColor = Color.WHITE;
    private int mOldColor = Color.WHITE;
    private String mAction;
    private boolean mShowOldColor = true;
    private View mNewPreview;

    public static PickerFragment showPicker(FragmentManager fm, String action, int color, boolean showOldColor) {
        PickerFragment picker = new PickerFragment();
        picker.mAction = action;
        picker.mShowOldColor = showOldColor;
        picker.setColor(color);
        picker.show(fm, action);
        return picker;
    }

    public void setColor(int color) {
        mColor = color;
        mOldColor = color;
    }

    /** hues in three shades, then greys */
    private static int[] makeColors() {
        float[] hues = {0, 30, 60, 120, 180, 210, 270, 310};
        int[] colors = new int[COLUMNS * 4];
        for (int i = 0; i < COLUMNS; i++) {
            colors[i] = Color.HSVToColor(new float[]{hues[i], 0.35f, 1f});
            colors[COLUMNS + i] = Color.HSVToColor(new float[]{hues[i], 1f, 1f});
            colors[2 * COLUMNS + i] = Color.HSVToColor(new float[]{hues[i], 1f, 0.55f});
            int grey = 255 * i / (COLUMNS - 1);
            colors[3 * COLUMNS + i] = Color.rgb(grey, grey, grey);
        }
        return colors;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mColor = savedInstanceState.getInt("picker_color", mColor);
            mOldColor = savedInstanceState.getInt("picker_old_color", mOldColor);
            mShowOldColor = savedInstanceState.getBoolean("picker_show_old", mShowOldColor);
        }
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = ScrProps.scale(8);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout preview = new LinearLayout(getActivity());
        int previewHeight = ScrProps.scale(36);
        if (mShowOldColor) {
            View old = new View(getActivity());
            old.setBackgroundColor(mOldColor);
            old.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pick(mOldColor);
                }
            });
            preview.addView(old, new LinearLayout.LayoutParams(0, previewHeight, 1f));
        }
        mNewPreview = new View(getActivity());
        mNewPreview.setBackgroundColor(mColor);
        preview.addView(mNewPreview, new LinearLayout.LayoutParams(0, previewHeight, 1f));
        root.addView(preview);

        int[] colors = makeColors();
        int size = ScrProps.scale(32);
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getActivity());
                root.addView(row);
            }
            View swatch = new View(getActivity());
            swatch.setBackgroundColor(colors[i]);
            swatch.setTag(colors[i]);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pick((Integer) v.getTag());
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, size, 1f);
            lp.setMargins(2, 2, 2, 2);
            row.addView(swatch, lp);
        }

        return new AlertDialog.Builder(getActivity())
                .setView(root)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mAction != null ? mAction : getTag());
                        intent.putExtra(EXTRA_COLOR, mColor);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("picker_color", mColor);
        outState.putInt("picker_old_color", mOldColor);
        outState.putBoolean("picker_show_old", mShowOldColor);
    }

    private void pick(int color) {
        mColor = color;
        mNewPreview.setBackgroundColor(color);
    }
}
