/*
 * A properties panel for one selected unit of a scene, edited on a StickmanView. Most actions
 * apply not just to that unit but to every instance with the same name in the scene's active
 * frames. init must run first because every handler and refresh dereferences the view and unit it
 * stores. updateUI then rebuilds button visibility and state, and it is called again after actions
 * that change frame order, locking or attachment. Colour, font and animation choices come back
 * from dialog fragments as local broadcasts, which are received only between onResume and onPause.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.UIUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitAnimation;
import ru.prinoto.stickman.widgets.FontFragment;
import ru.prinoto.stickman.widgets.StickmanView;
import ru.prinoto.stickman.widgets.UnitAnimationFragment;

/**
 * Clicks on the injected buttons all route to onClick below, which switches on the view id.
 */
public class UnitPropertiesFragment2 extends RoboFragment implements View.OnClickListener {

    /**
     * Both fields stay null until init, and are replaced by update; no method checks them for
     * null.
     */
    private StickmanView mStickmanView;
    private Unit mUnit;

    /**
     * RoboGuice fills the injected views once the fragment's view exists, so init and setListeners
     * must not run before that.
     */
    @InjectView(R.id.prop_set_text)
    private Button mSetText;

    @InjectView(R.id.prop_set_states)
    private Button mOpenStates;
    @InjectView(R.id.unit_props_states_lay)
    private LinearLayout mStatesLay;
    @InjectView(R.id.prop_states_list)
    private ListView mStatesList;
    @InjectView(R.id.unit_props_states_ok)
    private ImageButton mStatesOk;

    @InjectView(R.id.prop_delete)
    private Button mDelete;

    @InjectView(R.id.prop_flip)
    private Button mFlip;
    @InjectView(R.id.prop_face)
    private Button mFace;

    @InjectView(R.id.prop_set_opacity)
    private Button mOpenOpacity;
    @InjectView(R.id.unit_props_opacity_lay)
    private LinearLayout mOpacityLay;
    @InjectView(R.id.prop_opacity_bar)
    private SeekBar mSeeker;
    @InjectView(R.id.unit_props_opacity_ok)
    private ImageButton mOpacityOk;

    @InjectView(R.id.prop_rearrange_up)
    private Button mUp;
    @InjectView(R.id.prop_rearrange_down)
    private Button mDown;

    @InjectView(R.id.prop_copy)
    private Button mCopy;

    @InjectView(R.id.prop_detach)
    private Button mDetach;

    @InjectView(R.id.prop_edit_custom)
    private Button mCustomEdit;

    @InjectView(R.id.unit_props_caption)
    private TextView mCaption;

    @InjectView(R.id.unit_props_thumb)
    private ImageButton mThumb;

    @InjectView(R.id.prop_advanced)
    private Button mAdvanced;

    @InjectView(R.id.prop_lock)
    private Button mLock;


    private FontFragment mFontPicker;
    private PickerFragment mColorPicker;

    /**
     * The adapter is built with the fragment, but its update() reads mUnit, so it must not be
     * called before init.
     */
    private StatesListAdapter mStatesAdapter = new StatesListAdapter();

    /**
     * This string is both the tag of the colour picker fragment in selectColor and the broadcast
     * filter registered in onResume.
     */
    public final static String ACTION_PICKED_TEXT_COLOR = "main.text_color";

    /**
     * Rows are the unit's asset state numbers, followed by one extra row that opens the animation
     * dialog.
     */
    private class StatesListAdapter extends BaseAdapter {

        /**
         * Holds state numbers in display order, and always ends with ALIAS_ANIMATE after update().
         */
        List<Integer> mStates = new LinkedList<Integer>();

        // pseudo-state that stands for the "animate" entry in the list
        final int ALIAS_ANIMATE = Integer.MAX_VALUE;

        /**
         * The colour is read once, when the adapter is built, through the application singleton.
         * It marks both the selected state number and an active animation row.
         */
        int green = StickmanApp.sInstance.getResources().getColor(com.lansatro.newvp.R.color.bright_green);

        @Override
        public int getCount() {
            return mStates.size();
        }

        @Override
        public Object getItem(int position) {
            return mStates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the animate row and 0 is a plain state row.
            return (ALIAS_ANIMATE == mStates.get(position)) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int num = (Integer)getItem(position);

            View view;
            // convertView is not reused, so a fresh row is inflated on every call.
            if (num == ALIAS_ANIMATE) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.unit_animation_state, null);
                UnitAnimation anim = mUnit.getScene().mUnitAnimations.get(mUnit.getName());
                // The row turns green only while the unit's animation covers the scene's current
                // index; 0 leaves the background transparent.
                view.setBackgroundColor((anim != null && anim.inRange(scene().getCurrentIndex())) ? green : 0);
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.unit_select_state, null);
                TextView number = (TextView)view.findViewById(R.id.unit_select_state_num);
                // A row is selected when its number equals the unit's mAssetsState. For example,
                // with mAssetsState 2 the row "2" gets a filled frame and green text, and the
                // other rows get empty frames and white text.
                boolean selected = mUnit.mAssetsState == num;
                number.setBackgroundResource(selected ? R.drawable.filled_frame
                        : R.drawable.empty_frame);
                number.setTextColor(selected ? green : 0xFFFFFFFF);
                number.setText(num + "");
            }


            return view;
        }

        /**
         * While an animation covers the current index, only the animate row is listed. Otherwise
         * the states of the unit's name come first, in the Set's iteration order. For example,
         * states {0,1,2} with no animation give [0, 1, 2, ALIAS_ANIMATE].
         */
        public void update() {
            mStates.clear();
            UnitAnimation anim = mUnit.getScene().mUnitAnimations.get(mUnit.getName());
            if (anim == null || !anim.inRange(scene().getCurrentIndex())) {
                mStates.addAll(mUnit.getScene().mUnitsAssets.getStates(mUnit.getName()));
            }
            mStates.add(ALIAS_ANIMATE);
            notifyDataSetChanged();
        }

    }

    private BroadcastReceiver mColorSelectedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_PICKED_TEXT_COLOR.equals(intent.getAction())) {
                // If the extra is missing, the colour falls back to 0. Only SpeechBubble instances
                // take the colour; other units with the same name are skipped.
                int color = intent.getIntExtra("color_created", 0);
                for (Unit unit : scene().getInstancesFromActiveFrames(mUnit.getName())) {
                    if (unit instanceof SpeechBubble) {
                        ((SpeechBubble) unit).setColor(color);
                    }
                }
                mStickmanView.invalidate();
            }
        }
    };

    private BroadcastReceiver mFontSelectedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_font_selected".equals(intent.getAction())) {
                String font = intent.getStringExtra("font");
                for (Unit unit : scene().getInstancesFromActiveFrames(mUnit.getName())) {
                    if (unit instanceof SpeechBubble) {
                        ((SpeechBubble) unit).setTypeface(font);
                    }
                }
                // A new typeface can change the text's size, so the selected unit's bounding box
                // is recomputed before the redraw.
                mUnit.updateBoundingBox();
                mStickmanView.invalidate();
            }
        }
    };

    private BroadcastReceiver mAnimationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the list so the rows follow whether an animation now covers the current
            // frame.
            if ("unit_animation".equals(intent.getAction())) {
                mStatesAdapter.update();
            }
        }
    };

    private Scene scene() {
        return mUnit.getScene();
    }

    private void selectColor() {
        // The tag check keeps a second picker from opening while one is shown. The cast holds
        // because this is reached only from showTextDialog, which returns early for anything that
        // is not a SpeechBubble.
        if (getActivity().getFragmentManager().findFragmentByTag(ACTION_PICKED_TEXT_COLOR) == null) {
            mColorPicker = new PickerFragment();
            mColorPicker.setColor(((SpeechBubble) mUnit).getColor());
            mColorPicker.show(getActivity().getFragmentManager(), ACTION_PICKED_TEXT_COLOR);
        }
    }

    private void selectFont() {
        // The same guard as selectColor, keyed by the "font" tag.
        if (getActivity().getFragmentManager().findFragmentByTag("font") == null) {
            mFontPicker = new FontFragment();
            mFontPicker.show(getActivity().getFragmentManager(), "font");
        }
    }

    private void setListeners() {
        View[] btns = new View[]{

                mCopy, mFlip, mDelete, mFace,
                mUp, mDown,
                mDetach,
                mCustomEdit,
                mOpacityOk,
                mOpenOpacity,
                mSetText,
                mThumb,
                mLock,
                mAdvanced,
                mOpenStates,
                mStatesOk
        };

        // Each view in the array gets this fragment as its click listener, so a button left out of
        // the array never reaches onClick.
        for (View b : btns) {
            b.setOnClickListener(this);
        }

        // Progress is divided by 100 to give alpha. For example, progress 40 gives 0.4, and
        // updateUI converts back by multiplying by 100.
        mSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the final value is copied to every same-named instance in the active
                // frames. During the drag, only the selected unit changes.
                for (Unit unit : scene().getInstancesFromActiveFrames(mUnit.getName())) {
                    unit.setAlpha(seekBar.getProgress() / 100f, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The undo snapshot is taken before the first change, so one undo restores the
                // opacity from before the drag.
                mStickmanView.getScene().writeUndo();
                mUnit.getScene().currentFrame().updateBoundingBoxes();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This is a live preview on the selected unit only; onStopTrackingTouch spreads
                // the value to the other instances.
                mUnit.setAlpha(progress / 100f, true);
                mStickmanView.invalidate();
            }
        });
    }

    /**
     * Offers a unit number from 0 to 9 that no unit with the same base name already uses in this
     * unit's own frame.
     */
    private void showAdvancedDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        View dlg = LayoutInflater.from(getActivity()).inflate(R.layout.unit_number_picker, null);
        final NumberPicker nmbPick = (NumberPicker) dlg.findViewById(R.id.numberPicker1);
        final String pureName = SceneHelper.removeNumber(mUnit.getName());

        List<Integer> avail = new LinkedList<Integer>();
        for (int i = 0; i < 10; i++) {
            avail.add(i);
        }
        // Units in the frame whose base names match remove their numbers. For example, if the
        // matching units have numbers 0 and 2, the picker shows 1 and 3 through 9.
        for (Unit u : mUnit.getOwnFrame().getUnits()) {
            if (pureName.equals(SceneHelper.removeNumber(u.getName()))) {
                // Boxing makes this List.remove(Object), which removes by value; an int argument
                // would remove by index.
                avail.remove((Integer) u.getNumber());
            }
        }

        final String[] nums = new String[avail.size()];
        for (int i = 0; i < avail.size(); i++) {
            nums[i] = "" + avail.get(i);
        }

        // The picker's value is an index into nums, not the number itself. The displayed values
        // are set before the maximum so that the range never exceeds the array.
        nmbPick.setMinValue(0);
        nmbPick.setDisplayedValues(nums);
        nmbPick.setMaxValue(nums.length - 1);

        TextView desc = (TextView) dlg.findViewById(com.lansatro.newvp.R.id.description);
        desc.setText(String.format(getString(R.string.set_unit_number), mUnit.getNumber()));
        b.setView(dlg);
        final Dialog d = b.create();
        dlg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The chosen index is mapped back to its number. 0 gives the bare base name, and
                // any other number is appended after "#"; for example, base "hat" with 3 picked
                // becomes "hat#3".
                int num = Integer.parseInt(nums[nmbPick.getValue()]);
                mUnit.setName(pureName + (num == 0 ? "" : ("#" + num)));

                d.dismiss();
            }
        });

        d.show();

    }

    private void showAnimateDialog() {
        UnitAnimationFragment f = new UnitAnimationFragment();
        scene().getActiveRange();
        f.setUnit(mUnit, null);
        // The tag check stops a second animation dialog from opening while one is shown.
        if (getFragmentManager().findFragmentByTag("animate") == null) {
            f.show(getFragmentManager(), "animate");
        }
    }

    private void showTextDialog() {
        // Only speech bubbles carry text; for any other unit the dialog is not shown.
        if (!(mUnit instanceof SpeechBubble)) {
            return;
        }

        final SpeechBubble ub = (SpeechBubble) mUnit;

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        View dlg = LayoutInflater.from(getActivity()).inflate(R.layout.bubble_input, null);
        Button color = (Button) dlg.findViewById(R.id.bubble_color);
        color.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectColor();
            }
        });
        Button fontButton = (Button) dlg.findViewById(R.id.bubble_font);

        // When fonts are off, the button is made INVISIBLE, so it still keeps its place in the
        // dialog layout.
        if (Fonts.sUseFonts) {
            fontButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectFont();
                }
            });
        } else {
            fontButton.setVisibility(View.INVISIBLE);
        }

        final EditText edit = (EditText) dlg.findViewById(R.id.bubble_text);
        edit.setText(ub.getText());

        edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke copies the whole text to each same-named instance in the active
                // frames. The cast assumes all those instances are SpeechBubbles.
                for (Unit unit : scene().getInstancesFromActiveFrames(mUnit.getName())) {
                    SpeechBubble u = (SpeechBubble) unit;
                    u.setText(edit.getText().toString());
                }

                mStickmanView.invalidate();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        b.setView(dlg);
        // Text is already applied while typing, so the OK button only closes the dialog and
        // nothing is rolled back.
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.create().show();
    }

    /**
     * The fields must be set before updateUI, which reads them. The list is then filled and
     * attached, and its clicks are wired.
     */
    public void init(StickmanView sw, Unit unit) {
        mStickmanView = sw;
        mUnit = unit;
        updateUI();
        setListeners();

        mStatesAdapter.update();
        mStatesList.setAdapter(mStatesAdapter);
        mStatesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                // The animate row opens the animation dialog. Any other row writes its state
                // number into every same-named instance in the active frames and refreshes their
                // bounding boxes.
                int selected = (Integer)listView.getAdapter().getItem(position);
                if (selected == mStatesAdapter.ALIAS_ANIMATE) {
                    showAnimateDialog();
                } else {
                    // apply the chosen state to every instance in the active frames
                    for (Unit unit : scene().getInstancesFromActiveFrames(mUnit.getName())) {
                            unit.mAssetsState = (Integer) listView.getAdapter().getItem(position);
                            unit.updateBoundingBox();
                    }
                    mStickmanView.postInvalidate();
                    // Redraws the rows so the filled frame moves to the newly chosen state.
                    mStatesAdapter.notifyDataSetChanged();
                }
            }

        });
    }

    /**
     * Back closes the opacity panel first, then the states panel. It returns false when neither is
     * open, so the caller can handle the key itself.
     */
    public boolean onBackPressed() {
        boolean used = true;
        if (mOpacityLay.getVisibility() == View.VISIBLE) {
            mOpacityLay.setVisibility(View.GONE);
        } else if (mStatesLay.getVisibility() == View.VISIBLE) {
            mStatesLay.setVisibility(View.GONE);
        } else {
            used = false;
        }

        return used;
    }

    @Override
    public void onClick(View v) {
        mUnit.getScene();
        // The name is read once before the switch, so delete and detach still find every instance
        // by it.
        String name = mUnit.getName();
        switch (v.getId()) {
        case R.id.prop_lock: {
            // An empty unlocked unit name means nothing is locked, so this locks on the selected
            // unit; otherwise the lock is cleared. updateUI then swaps the icon.
            if (TextUtils.isEmpty(mUnit.getScene().getUnlockedUnitName())) {
                mStickmanView.lockOnUnit(mUnit.getName());
            } else {
                mStickmanView.lockOnUnit(null);
            }

            updateUI();
            }
            break;

            case R.id.unit_props_states_ok:
            mStatesLay.setVisibility(View.GONE);
            break;

        case R.id.prop_set_states:
            mStatesLay.setVisibility(View.VISIBLE);
            break;

        case R.id.prop_flip:
            // Each instance flips around its own base point; the undo snapshot is written first.
            mStickmanView.getScene().writeUndo();
            for (Unit unit : scene().getInstancesFromActiveFrames(name)) {
                unit.flip(unit.getBasePoint());
            }
            break;

        case R.id.prop_delete:
            // After the instances delete themselves, the lock and the selection are both cleared,
            // so nothing keeps pointing at the deleted unit.
            mStickmanView.getScene().writeUndo();
            for (Unit unit : scene().getInstancesFromActiveFrames(name)) {
                unit.deleteItself();
            }
            mUnit.getScene().setUnlockedUnitName(null);
            mStickmanView.selectUnit(null);
            break;

        case R.id.prop_copy:
            SceneManager.getInstance().copyUnitIntoBuffer(mUnit);
            mStickmanView.selectUnit(null);
            break;

        case R.id.close:
            ((MainActivity2)getActivity()).hideAllFragments();
            break;

        case R.id.prop_detach:
            // The lock is cleared before the instances detach.
            mStickmanView.getScene().writeUndo();
            mUnit.getScene().setUnlockedUnitName(null);
            for (Unit unit : scene().getInstancesFromActiveFrames(name)) {
                unit.detach();
            }
            updateUI();
            break;

        case R.id.prop_rearrange_up:
            // Each instance moves one step within its own frame. updateUI then recomputes which of
            // the up and down buttons stay enabled.
            mStickmanView.getScene().writeUndo();
            for (Unit unit : scene().getInstancesFromActiveFrames(name)) {
                unit.getOwnFrame().rearrange(unit, true);
            }
            updateUI();
            break;

        case R.id.prop_rearrange_down:
            mStickmanView.getScene().writeUndo();
            for (Unit unit : scene().getInstancesFromActiveFrames(name)) {
                unit.getOwnFrame().rearrange(unit, false);
            }
            updateUI();
            break;

        case R.id.prop_advanced:
            showAdvancedDialog();
            break;

        case R.id.prop_set_opacity:
            mOpacityLay.setVisibility(View.VISIBLE);
            break;

        case R.id.prop_face:
            // The undo snapshot is written here, before the activity changes the face.
            mStickmanView.getScene().writeUndo();
            ((MainActivity2)getActivity()).setFace();
            break;

        case R.id.unit_props_opacity_ok:
            mOpacityLay.setVisibility(View.GONE);
            break;

        case R.id.prop_edit_custom:
            ((MainActivity2)getActivity()).editCustomItem(mUnit);
            break;

        case R.id.prop_set_text:
            showTextDialog();
            break;

        case R.id.unit_props_thumb:
            // Tapping the thumbnail clears the view's selection.
            mStickmanView.selectUnit(null);
            break;
        }
        // Every handled click ends with a redraw, including those that only toggle panel
        // visibility.
        mStickmanView.invalidate();
    }

    public void onClose() {
        mOpacityLay.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_lay_unit2, null);
        // The dark grey background is set only on tablets.
        if (EnvUtils.isTablet()) {
            view.setBackgroundColor(getResources().getColor(com.lansatro.newvp.R.color.dark_grey));
        }
        // Consuming every touch keeps taps on the panel from reaching the views underneath.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View touched, MotionEvent event) {
                return true;
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Receivers are live only while the fragment is resumed, so picks broadcast while it is
        // paused are not applied.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mColorSelectedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFontSelectedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAnimationReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mColorSelectedReceiver,
                new IntentFilter(ACTION_PICKED_TEXT_COLOR));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFontSelectedReceiver,
                new IntentFilter("action_font_selected"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAnimationReceiver,
                new IntentFilter("unit_animation"));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes whenever the panel becomes visible, because the unit may have changed
        // meanwhile.
        if (isVisibleToUser) {
            updateUI();
        }
    }

    /**
     * Swaps in another unit without rewiring listeners. The listeners read mUnit at call time, so
     * they follow the new unit.
     */
    public void update(Unit unit) {
        mUnit = unit;
        updateUI();
    }

    public void updateUI() {
        // Alpha maps onto the bar's progress; for example, 0.75 becomes 75.
        mSeeker.setProgress((int) (mUnit.getAlpha() * 100));

        Manifest.Item it = Manifest.getInstance().findItemByFullName(mUnit.getName());

        if (EnvUtils.isTablet()) {
            Bitmap thumb = Manifest.getInstance().getThumb(it);
            mThumb.setImageBitmap(thumb);
        } else {
            mThumb.setVisibility(View.GONE);
        }


        // The custom-edit button shows only when the manifest knows the unit's name and the unit
        // accepts that full name as editable.
        int editableVisibility = View.GONE;
        if (it != null) {
            if (mUnit.isEditableAsCustom(it.getFullName())) {
                editableVisibility = View.VISIBLE;
            }
        }
        mCustomEdit.setVisibility(editableVisibility);

        UIUtils.setButtonEnabled(mUp, mUnit.getOwnFrame().canRearrange(mUnit, true));
        UIUtils.setButtonEnabled(mDown, mUnit.getOwnFrame().canRearrange(mUnit, false));

        // isFaceable returns a number, and any nonzero value shows the face button.
        mFace.setVisibility(mUnit.isFaceable() != 0 ? View.VISIBLE : View.GONE);

        mDetach.setVisibility(mUnit.isEnslaved() ? View.VISIBLE : View.GONE);

        mSetText.setVisibility(mUnit instanceof SpeechBubble ? View.VISIBLE : View.GONE);

        Set<Integer> s = mUnit.getScene().mUnitsAssets.getStates(mUnit.getName());
        // The states button appears only when there is more than one state to choose from.
        mOpenStates.setVisibility(s.size() > 1 ? View.VISIBLE : View.GONE);

        // The icon reflects whether an unlocked unit name is set. It offers unlock while a lock is
        // active, and lock otherwise.
        boolean locked = !TextUtils.isEmpty(mUnit.getScene().getUnlockedUnitName());
        Bitmap b = BitmapFactory.decodeResource(getResources(), locked ? R.drawable.props_unlock_others :
                R.drawable.props_lock_others);
        Drawable drawable = new BitmapDrawable(getResources(), b);
        // setCompoundDrawables uses the drawable's bounds, so they are set to the bitmap's full
        // size first.
        drawable.setBounds(0, 0, b.getWidth(), b.getHeight());
        mLock.setCompoundDrawables(null, drawable, null, null);

        if (it != null) {
            mCaption.setVisibility(View.VISIBLE);
            // The caption joins the manifest's human name and the unit number, for example
            // "Hat(3)".
            mCaption.setText(String.format(Locale.getDefault(), "%s(%d)", it.mHumanName, mUnit.getNumber()));
        } else {
            mCaption.setVisibility(View.GONE);
        }

        // Refreshes the states list as well, because the current frame or the unit may have
        // changed.
        mStatesAdapter.update();
    }

}
