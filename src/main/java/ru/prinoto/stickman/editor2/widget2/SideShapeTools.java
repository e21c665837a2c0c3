/*
 * A collapsible side panel of shape actions that work on the Bezier command returned by
 * ToolsManager.selectedBC. Clicks reorder the command's layer, switch between selector and Bezier
 * editing, delete or copy the current tool's command, or toggle an embedded SideColorTools panel
 * in fill or stroke mode. Layer, delete and copy actions first commit to the undo manager, and
 * every click ends by posting ModelUpdated(true) on the default EventBus. updateWidgets reads the
 * same shared tool and command state to enable and highlight buttons, and setEnabled shows a lid
 * button when the panel is disabled.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.lansatro.fingerpaint.R;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.events.ModelUpdated;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.SelectorTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class SideShapeTools extends FrameLayout implements View.OnClickListener {

    private ImageButton mFillColor;
    /**
     * Child color panel found in this layout; initView gives it a back reference to this panel
     * through mHost.
     */
    public SideColorTools mSideColorTools;
    private View mPrimaryPanel;
    private ImageButton mOpen;
    private ImageButton mMainLid;

    private ImageButton mLevelUp, mLevelDown, mEdit, mCopy, mDelete, mStrokeColor;

    public SideShapeTools(Context context) {
        super(context);
        initView();
    }

    public SideShapeTools(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void commitUndo() {
        CommandsManager.sInstance.commitToUndoManager();
    }

    /**
     * Toggles the color tools for the given mode.
     *
     * @return true if the color tools are shown afterwards
     */
    private boolean flipColorTools(SideColorTools.MODE mode) {
        // The color panel hides only when it is already visible in the same mode; visible in FILL
        // with FILL pressed gives GONE, while visible in STROKE with FILL pressed switches mode
        // and stays shown.
        int nextState = View.VISIBLE;
        if (mSideColorTools.getVisibility() == View.VISIBLE && mode == mSideColorTools.getMode()) {
            nextState = View.GONE;
        }

        // The mode is set even when hiding, so the color panel keeps the last requested mode.
        mSideColorTools.setMode(mode);
        boolean result = nextState == View.VISIBLE;
        if (result) {
            mSideColorTools.show();
        } else {
            mSideColorTools.hide();
        }
        return result;
    }

    private void initView() {
        inflate(getContext(), R.layout.side_shape_tool, this);


        mLevelUp = (ImageButton) findViewById(R.id.level_up);
        mLevelDown = (ImageButton) findViewById(R.id.level_down);
        mEdit = (ImageButton) findViewById(R.id.edit);
        mCopy = (ImageButton) findViewById(R.id.copy);
        mDelete = (ImageButton) findViewById(R.id.delete);
        mFillColor = (ImageButton) findViewById(R.id.fill_color);
        mPrimaryPanel = (View) findViewById(R.id.side_shape_tools_primary);
        mOpen = (ImageButton) findViewById(R.id.side_shape_tools_open);
        mMainLid = (ImageButton) findViewById(R.id.lid1);
        mStrokeColor = (ImageButton) findViewById(R.id.stroke_color);

        mSideColorTools = (SideColorTools)findViewById(R.id.side_color_tools);
        mSideColorTools.mHost = this;

        // All action buttons, the lid and the open button send their clicks to onClick.
        for (final View v : new View[]{ mLevelUp, mLevelDown, mEdit, mCopy, mDelete, mFillColor, mStrokeColor, mMainLid, mOpen  }) {
            v.setOnClickListener(this);
        }
    }

    private BezierCommand selected() {
        return ToolsManager.selectedBC();
    }

    public void hide() {
        mPrimaryPanel.setVisibility(GONE);
        mOpen.setVisibility(VISIBLE);
        mSideColorTools.hide();
    }


    @Override
    public void onClick(View view) {

        int id = view.getId();
        // The open button works whether or not a command is selected.
        if (id == R.id.side_shape_tools_open) {
            show();
        } else {
            // With no selected command only the lid responds, by collapsing the panel; the update
            // event is still posted at the end.
            if (selected() == null) {
                if (id == R.id.lid1) {
                    hide();
                }
            } else if (id == R.id.level_up) {
                commitUndo();
                CommandsManager.sInstance.goUp(selected());
            } else if (id == R.id.level_down) {
                commitUndo();
                CommandsManager.sInstance.goDown(selected());
            } else if (id == R.id.edit) {
                BezierCommand bc = selected();
                // Edit flips tools: from SELECTOR it switches to the Bezier tool and starts
                // editing the selected command, and from BEZIER it returns to SELECTOR with the
                // same command. The button's selected flag is cleared on the first switch and set
                // on the second, and with any other tool nothing changes.
                if (ToolsManager.is(ToolsManager.TOOL.SELECTOR)) {
                    BezierTool bt = (BezierTool) ToolsManager.setTool(ToolsManager.TOOL.BEZIER);
                    bt.startEditCommand(bc);
                    view.setSelected(false);
                } else if (ToolsManager.is(ToolsManager.TOOL.BEZIER)) {

                    SelectorTool st = (SelectorTool) ToolsManager.setTool(ToolsManager.TOOL.SELECTOR);
                    st.startEditCommand(bc);
                    view.setSelected(true);
                }
            } else if (id == R.id.delete) {
                commitUndo();
                // Delete and copy act on the current tool's mCommand, not on selected().
                CommandsManager.sInstance.deleteCommand(ToolsManager.getCurrentTool().mCommand);
            } else if (id == R.id.copy) {
                commitUndo();
                BezierCommand copied = CommandsManager.sInstance.copyCurrent(ToolsManager.getCurrentTool().mCommand);
                // After switching to the selector tool, its command is set to the copy.
                ToolsManager.setTool(ToolsManager.TOOL.SELECTOR).mCommand = copied;
            } else if (id == R.id.fill_color) {
                if (flipColorTools(SideColorTools.MODE.FILL)) {
                    // Color widgets are refreshed only when the color panel ends up shown.
                    mSideColorTools.updateWidgets();
                }
            } else if (id == R.id.stroke_color) {
                if (flipColorTools(SideColorTools.MODE.STROKE)){
                    mSideColorTools.updateWidgets();
                }
            }
        }

        // Posted after every click, including clicks ignored because nothing is selected.
        EventBus.getDefault().post(new ModelUpdated(true));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling shows the lid button and enabling hides it; the enabled state is also passed
        // on to the color panel.
        mMainLid.setVisibility(enabled ? GONE : VISIBLE);
        mSideColorTools.setEnabled(enabled);
    }

    public void show() {
        mPrimaryPanel.setVisibility(VISIBLE);
        mOpen.setVisibility(GONE);
        mSideColorTools.show();
    }

    public void updateWidgets() {
        // Level buttons are refreshed only while a command is selected; otherwise they keep their
        // previous enabled state.
        if (selected() != null) {
            mLevelDown.setEnabled(CommandsManager.sInstance.canGoDown(selected()));
            mLevelUp.setEnabled(CommandsManager.sInstance.canGoUp(selected()));
        }
        // Fill and stroke buttons are highlighted only while the color panel is visible in their
        // mode; edit is highlighted while the Bezier tool is active.
        mFillColor.setActivated(mSideColorTools.getVisibility() == VISIBLE && mSideColorTools.getMode() ==SideColorTools.MODE.FILL);
        mStrokeColor.setActivated(mSideColorTools.getVisibility() == VISIBLE && mSideColorTools.getMode() ==SideColorTools.MODE.STROKE);
        mEdit.setActivated(ToolsManager.is(ToolsManager.TOOL.BEZIER));
    }
}
