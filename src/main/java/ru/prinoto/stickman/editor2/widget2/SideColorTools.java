/*
 * Side panel whose two seek bars edit the selected BezierCommand's curve: opacity (fill or stroke
 * alpha, per mMode) and stroke width. Each progress change writes into the curve and posts
 * ModelUpdated, and each drag first posts WriteUndoEvent. Releasing the width bar stores its value
 * as BezierTool's default. updateWidgets() loads the selection into the bars and posts its pure
 * colour as a PaletteEvent, and with nothing selected the lid2 view is made visible. mHost, which
 * nothing in this class assigns, must be set before lid2 can be clicked.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.lansatro.fingerpaint.R;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.events.ModelUpdated;
import ru.prinoto.stickman.editor2.events.PaletteEvent;
import ru.prinoto.stickman.editor2.events.WriteUndoEvent;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

public class SideColorTools extends FrameLayout {

    public enum MODE {
        FILL,
        STROKE
    }

    private MODE mMode = MODE.FILL;
    private SeekBar mSeekOpacity;
    private SeekBar mSeekWidth;

    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // With no selection the bars still move but change nothing and post nothing.
            if (selected() == null)
                return;

            if (seekBar.getId() == R.id.seek_stroke_width) {
                // Progress is one above the width: progress 1 gives width 0, and progress 0 gives
                // −1.
                selected().mCurve.mStrokeWidth = progress - 1;
            } else if (seekBar.getId() == R.id.seek_opacity) {
                if (mMode == MODE.FILL) {
                    int currentColor = selected().mCurve.mFillColor;
                    // Progress becomes the alpha byte, so it must stay within 0–255 for ColorUtils
                    // to accept it; the RGB part is kept.
                    selected().mCurve.mFillColor = ColorUtils.setAlphaComponent(currentColor, progress);
                } else {
                    int currentColor = selected().mCurve.mStrokeColor;
                    selected().mCurve.mStrokeColor = ColorUtils.setAlphaComponent(currentColor, progress);
                }
            }
            // fromUser is not checked, so setProgress() calls from updateWidgets() also post this
            // when the value changes.
            EventBus.getDefault().post(new ModelUpdated(false));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Posted once per drag, before any of its progress changes.
            EventBus.getDefault().post(new WriteUndoEvent());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar.getId() == R.id.seek_stroke_width) {
                // Same minus-one mapping as in onProgressChanged, so new curves get the width last
                // released.
                BezierTool.DEFAULT_STROKE_WIDTH = seekBar.getProgress() - 1;
            } else if (seekBar.getId() == R.id.seek_opacity) {
            }
        }
    };
    SideShapeTools mHost;

    public SideColorTools(Context context) {
        super(context);
        initView();
    }

    public SideColorTools(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    private void initView() {
        inflate(getContext(), R.layout.side_color_tool, this);
        mSeekOpacity = (SeekBar) findViewById(R.id.seek_opacity);
        mSeekWidth = (SeekBar) findViewById(R.id.seek_stroke_width);

        for (SeekBar bar : new SeekBar[]{mSeekOpacity, mSeekWidth}) {
            bar.setOnSeekBarChangeListener(mSeekBarListener);
        }

        findViewById(R.id.lid2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SideColorTools.this.setVisibility(GONE);
                // Lets the host refresh its widgets after this panel is hidden.
                mHost.updateWidgets();
            }
        });
    }

    private BezierCommand selected() {
        return ToolsManager.selectedBC();
    }

    public MODE getMode() {
        return mMode;
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling is shown only through lid2: hidden when enabled, visible when not.
        findViewById(R.id.lid2).setVisibility(enabled ? GONE : VISIBLE);
    }

    public void setMode(MODE mode) {
        mMode = mode;
        // The width bar is shown only in stroke mode. The bars keep their old values until
        // updateWidgets() runs.
        mSeekWidth.setVisibility(mode == MODE.FILL ? GONE : VISIBLE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void updateWidgets() {
        if (selected() != null) {
            BezierCurve curve = selected().mCurve;
            // Reverse of the minus-one mapping, clamped to the bar: width 30 gives 31, or the
            // bar's max if that is lower.
            int strokeWidth = (int) curve.mStrokeWidth + 1;
            mSeekWidth.setProgress(strokeWidth > mSeekWidth.getMax() ? mSeekWidth.getMax() : strokeWidth);
            // Opacity shown follows the mode, so switching mode and refreshing loads the other
            // alpha.
            mSeekOpacity.setProgress(mMode == MODE.FILL ? curve.getFillOpacity() : curve.getStrokeOpacity());

            EventBus.getDefault().post(new PaletteEvent(
                    mMode == MODE.FILL ?
                            curve.getFillPureColor() :
                            curve.getStrokePureColor()));
        }
        // Toggles lid2 even when nothing is selected.
        setEnabled(selected() != null);
    }
}
