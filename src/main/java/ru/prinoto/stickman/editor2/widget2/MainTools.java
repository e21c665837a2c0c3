/*
 * Side toolbar that inflates R.layout.side_main and routes clicks on its seven buttons to the
 * editor's static managers. Tool buttons select a drawing tool in ToolsManager, undo goes through
 * CommandsManager while keeping the selected command in edit when it survives, ready calls
 * VectorEditor.doSave and the background button opens the color picker. Each click posts a
 * ModelUpdated event on the default EventBus, and updateWidgets syncs button highlights, undo
 * enablement and background-button visibility with the current state. mEditor must be assigned
 * before the ready button is pressed.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.lansatro.fingerpaint.R;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.VectorEditor;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.UndoRedoManager;
import ru.prinoto.stickman.editor2.events.ModelUpdated;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.vector.CommandsManager;
import ru.prinoto.stickman.editor2.vector.State;

public class MainTools extends FrameLayout implements View.OnClickListener {

    private ImageButton mSelector, mOval, mRectangle, mFreeHand, mUndo, mReady, mBg;

    private List<View> mToolBtns = new LinkedList<>();
    public State handler;
    public VectorEditor mEditor;

    public MainTools(Context context) {
        super(context);
        initView();
    }

    public MainTools(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.side_main, this);

        mReady = (ImageButton) findViewById(R.id.ready);
        mSelector = (ImageButton) findViewById(R.id.tool_sel);
        mFreeHand = (ImageButton) findViewById(R.id.tool_freehand);
        mOval = (ImageButton) findViewById(R.id.tool_oval);
        mRectangle = (ImageButton) findViewById(R.id.tool_rectangle);
        mUndo = (ImageButton) findViewById(R.id.tool_undo);
        mBg = (ImageButton) findViewById(R.id.tool_bg);

        mToolBtns.add(mSelector);
        mToolBtns.add(mOval);
        mToolBtns.add(mRectangle);
        mToolBtns.add(mFreeHand);
        mToolBtns.add(mUndo);
        mToolBtns.add(mBg);
        mToolBtns.add(mReady);

        // One listener handles all seven buttons and tells them apart by view id in onClick.
        for (View b : mToolBtns) {
            b.setOnClickListener(this);
        }
    }

    private BezierCommand selected() {
        return ToolsManager.selectedBC();
    }

    private void showBgButton() {
        mBg.setVisibility(VISIBLE);
    }

    private void switchButton(ImageButton button, boolean is) {
        // Level 0 marks a button as on and level 1 as off; how that looks depends on how each
        // button drawable renders levels.
        button.getDrawable().setLevel(is ? 0 : 1);
    }

    private void undo() {
        // The selected command's id is saved before undo because undo may remove it; looking the
        // id up again tells whether editing can continue.
        if (selected() != null) {
            int selId = selected().id;
            CommandsManager.sInstance.undo();
            int index = CommandsManager.sInstance.findCommandIndexById(selId);
            if (index != -1) {
                ToolsManager.getCurrentTool().startEditCommand(CommandsManager.sInstance.getCommand(index));
            } else {
                // The selected command no longer exists after undo, so the current tool drops its
                // edit.
                ToolsManager.getCurrentTool().clear();
            }
        } else {
            CommandsManager.sInstance.undo();
            ToolsManager.getCurrentTool().clear();
        }
        // Posted with true here; onClick then posts a second event with false, so an undo click
        // sends two ModelUpdated events.
        EventBus.getDefault().post(new ModelUpdated(true));

    }

    @Override
    public void onClick(View v) {
        // All four tool highlights are cleared first and onClick turns none back on, so they stay
        // off until updateWidgets runs.
        switchButton(mFreeHand, false);
        switchButton(mOval, false);
        switchButton(mSelector, false);
        switchButton(mRectangle, false);

        if (v.getId() == R.id.tool_sel) {
            ToolsManager.setTool(ToolsManager.TOOL.SELECTOR);
        } else if (v.getId() == R.id.tool_rectangle) {
            ToolsManager.setTool(ToolsManager.TOOL.RECTANGLE);
        } else if (v.getId() == R.id.tool_oval) {
            ToolsManager.setTool(ToolsManager.TOOL.OVAL);
        } else if (v.getId() == R.id.tool_freehand) {
            ToolsManager.setTool(ToolsManager.TOOL.FREEHAND);
        } else if (v.getId() == R.id.tool_undo) {
            undo();
        } else if (v.getId() == R.id.ready) {
            // Throws NullPointerException if mEditor was never assigned.
            mEditor.doSave();
        } else if (v.getId() == R.id.tool_bg) {
            // The cast requires the view's context to be an Activity; the picker is shown under
            // the tag "bg_color".
            PickerFragment.showPicker(((Activity)getContext()).getFragmentManager(), "bg_color", 0, true);
        }
        EventBus.getDefault().post(new ModelUpdated(false));
    }

    public void updateWidgets() {
        // Undo is enabled only while hasSnapshots reports stored snapshots.
        mUndo.setEnabled(UndoRedoManager.sInstance.hasSnapshots());

        ImageButton[] toolBtns = new ImageButton[] {mSelector, mOval, mRectangle, mFreeHand};
        for (ImageButton b : toolBtns) {
            switchButton(b, false);
        }

        // At most one tool button is turned back on, matching the tool ToolsManager reports as
        // current.
        if (ToolsManager.is(ToolsManager.TOOL.SELECTOR)) {
            switchButton(mSelector, true);
        } else if (ToolsManager.is(ToolsManager.TOOL.OVAL)) {
            switchButton(mOval, true);
        } else if (ToolsManager.is(ToolsManager.TOOL.RECTANGLE)) {
            switchButton(mRectangle, true);
        } else if (ToolsManager.is(ToolsManager.TOOL.FREEHAND)) {
            switchButton(mFreeHand, true);
        }

        // The background button is shown only in background mode and removed from layout
        // otherwise.
        mBg.setVisibility(State.sInstance.mBgMode ? VISIBLE : GONE);
    }

}
