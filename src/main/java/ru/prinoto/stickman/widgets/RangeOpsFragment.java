/*
 * Shows a dialog where the user picks a frame range with two number pickers that display frame
 * numbers from 1. setup must be called before the dialog is shown; it passes in the scene, the
 * callback, the initial 0-based frames and an optional caption. The pickers are kept so the first
 * never exceeds the second. OK reports both values to the callback and closes, and Cancel just
 * closes. Because no state is saved, a recreated dialog has no scene and dismisses itself at once.
 */
package ru.prinoto.stickman.widgets;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.units.Scene;

public class RangeOpsFragment extends DialogFragment {

    private RangeCallback mRangeCallback;
    private Scene mScene;

    private NumberPicker mPicker1;
    private NumberPicker mPicker2;

    private int[] mInitVals;

    private String mCaption;

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the buttons close the dialog; taps outside it do not.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.range_picker, null);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is moved to OK so neither picker starts out focused.
        getView().findViewById(R.id.ok).requestFocus();
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        // mScene is null when setup was not called, including after the fragment is recreated,
        // since onSaveInstanceState stores nothing.
        if (mScene == null) {
            dismiss();
            return;
        }

        mPicker1 = (NumberPicker) v.findViewById(R.id.numberPicker1);
        mPicker2 = (NumberPicker) v.findViewById(R.id.numberPicker2);

        mPicker1.setMinValue(1);
        // The pickers range from 1 to the frame count, so a scene with N frames shows 1..N.
        mPicker1.setMaxValue(mScene.getFramesNumber());
        mPicker2.setMinValue(1);
        mPicker2.setMaxValue(mScene.getFramesNumber());

        // The initial values are 0-based and need at least two elements. For example, {0, 9} shows
        // 1 and 10.
        mPicker1.setValue(mInitVals[0] + 1);
        mPicker2.setValue(mInitVals[1] + 1);



        mPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Raising the start above the end pulls the end up with it. With the end at 8,
                // moving the start to 12 sets the end to 12.
                if (picker.getValue() > mPicker2.getValue()) {
                    mPicker2.setValue(picker.getValue());
                }
            }
        });

        mPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Lowering the end below the start pulls the start down to match, the mirror of
                // the rule above.
                if (picker.getValue() < mPicker1.getValue()) {
                    mPicker1.setValue(picker.getValue());
                }
            }
        });

        if (mCaption != null) {
            ((TextView) v.findViewById(R.id.range_caption)).setText(mCaption);
        }

        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRangeCallback != null) {
                    // Both values go to the callback as shown, 1-based, with start no greater than
                    // end.
                    mRangeCallback.onRangeSelected(mPicker1.getValue(), mPicker2.getValue());
                }
                dismiss();
            }
        });
        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * Only stores the references; the views read them later in onViewCreated.
     */
    public void setup(Scene scene, RangeCallback callback, @NonNull int[] initVals, String caption) {
        mScene = scene;
        mRangeCallback = callback;
        mInitVals = initVals;
        mCaption = caption;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // state is intentionally not saved
    }
}
