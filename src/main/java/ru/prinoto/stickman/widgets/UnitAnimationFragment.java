package ru.prinoto.stickman.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.IRangeDialog;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitAnimation;

/**
 * Sets up the cycling of a unit's asset states during playback (Scene.mUnitAnimations).
 * Tells the properties panel by "unit_animation"; gets the range back by "unit_animation_range".
 */
public class UnitAnimationFragment extends DialogFragment {

    private static final String TAG = "UnitAnimationFragment";

    public static final String ACTION_ANIMATION = "unit_animation";
    public static final String ACTION_ANIMATION_RANGE = "unit_animation_range";

    private static final int DEFAULT_PERIOD = 9;

    private Unit mUnit;
    private UnitAnimation mAnimation;
    private boolean mEnabled;

    private CheckBox mEnable;
    private SeekBar mPeriod;
    private TextView mPeriodText;
    private CheckBox mLoop;
    private Button mRange;

    private BroadcastReceiver mRangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UnitAnimation picked = new UnitAnimation(mAnimation);
            picked.fromString(intent.getStringExtra("animation"));
            if (mAnimation.unitname.equals(picked.unitname)) {
                mAnimation.startFrame = picked.startFrame;
                mAnimation.endFrame = picked.endFrame;
                updateUI();
            }
        }
    };

    /** animation: the one to edit; null takes the unit's current one or a new one. */
    public void setUnit(Unit unit, UnitAnimation animation) {
        mUnit = unit;
        UnitAnimation current = animation != null ? animation : unit.getScene().mUnitAnimations.get(unit.getName());
        mEnabled = current != null;
        mAnimation = current != null ? new UnitAnimation(current)
                : new UnitAnimation(unit.getName(), DEFAULT_PERIOD, -1, -1, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRangeReceiver,
                new IntentFilter(ACTION_ANIMATION_RANGE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRangeReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mUnit == null) {
            dismiss();
            return new View(getActivity());
        }

        Context ctx = getActivity();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (12 * ctx.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        mEnable = new CheckBox(ctx);
        mEnable.setText(R.string.unit_animation_states);
        mEnable.setChecked(mEnabled);
        mEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mEnabled = isChecked;
                updateUI();
            }
        });
        root.addView(mEnable);

        mPeriodText = new TextView(ctx);
        root.addView(mPeriodText);
        mPeriod = new SeekBar(ctx);
        mPeriod.setMax(UnitAnimation.MAX_PERIOD - UnitAnimation.MIN_PERIOD);
        mPeriod.setProgress(Math.max(0, mAnimation.period - UnitAnimation.MIN_PERIOD));
        mPeriod.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mAnimation.period = UnitAnimation.MIN_PERIOD + progress;
                updateUI();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        root.addView(mPeriod);

        mLoop = new CheckBox(ctx);
        mLoop.setText(R.string.unit_animation_loop);
        mLoop.setChecked(mAnimation.loop);
        mLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAnimation.loop = isChecked;
            }
        });
        root.addView(mLoop);

        mRange = new Button(ctx);
        mRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof IRangeDialog) {
                    Bundle b = new Bundle();
                    b.putString("animation", mAnimation.toString());
                    ((IRangeDialog) getActivity()).showRangeDialog(mUnit.getScene(), b);
                }
            }
        });
        root.addView(mRange);

        Button ok = new Button(ctx);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
                dismiss();
            }
        });
        root.addView(ok);

        updateUI();
        return root;
    }

    private void updateUI() {
        if (mPeriodText == null) {
            return;
        }
        mPeriodText.setText(getString(R.string.unit_animation_period, mAnimation.period));
        if (mAnimation.startFrame == -1 && mAnimation.endFrame == -1) {
            mRange.setText(R.string.unit_animation_all_frames);
        } else {
            mRange.setText(getString(R.string.unit_animation_range, mAnimation.startFrame + 1, mAnimation.endFrame + 1));
        }
        mPeriod.setEnabled(mEnabled);
        mLoop.setEnabled(mEnabled);
        mRange.setEnabled(mEnabled);
    }

    /** Writes the animation into the scene (or removes it) and tells the properties panel. */
    private void apply() {
        Scene scene = mUnit.getScene();
        if (mEnabled) {
            scene.mUnitAnimations.put(mAnimation.unitname, new UnitAnimation(mAnimation));
        } else {
            scene.mUnitAnimations.remove(mAnimation.unitname);
        }
        Log.d(TAG, "animation of " + mAnimation.unitname + ": " + (mEnabled ? mAnimation.toString() : "none"));

        Intent i = new Intent(ACTION_ANIMATION);
        i.putExtra("animation", mAnimation.toString());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }
}
