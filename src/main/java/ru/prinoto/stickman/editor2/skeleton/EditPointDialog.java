/*
 * EditPointDialog shows and edits the settings of one EditPoint: its attachment kind (none, master
 * or slave), the fixed flag and the "head" flag. The constructor loads the current values into the
 * widgets and enables only the options that fit a base or non-base point. Nothing changes on the
 * point until OK is pressed. The help button opens a popup, and back closes that popup before the
 * dialog itself.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.lansatro.fingerpaint.R;

public class EditPointDialog extends Dialog implements OnCheckedChangeListener, View.OnClickListener {

	/**
	 * The three attachment radio buttons, which onCheckedChanged keeps mutually exclusive by hand.
	 */
	private RadioButton mNone, mMaster, mSlave;
	private CheckBox mFixed, mFaceable;
	private Button mOk, mHelp;
	private EditPoint mEditPoint;
	private PopupWindow mPopup;
	
	public EditPointDialog(Context context, EditPoint pt) {
		super(context);
		mEditPoint = pt;
		setContentView(R.layout.edit_point_dialog_new);
		
		mNone = (RadioButton) findViewById(R.id.attach_type_none);
		mMaster = (RadioButton) findViewById(R.id.attach_type_master);
		mSlave = (RadioButton) findViewById(R.id.attach_type_slave);
		mFixed = (CheckBox) findViewById(R.id.fixed_type);
		mFaceable = (CheckBox) findViewById(R.id.head_type);
		mOk = (Button) findViewById(R.id.edit_point_ok);
		mHelp = (Button) findViewById(R.id.edit_point_help);
		
		mNone.setOnCheckedChangeListener(this);
		mMaster.setOnCheckedChangeListener(this);
		mSlave.setOnCheckedChangeListener(this);
		mFixed.setOnCheckedChangeListener(this);
		mFaceable.setOnCheckedChangeListener(this);
		
		// Base points cannot be fixed or marked as head, so both check boxes are disabled for them
		// and the fixed box shows the disabled text.
		mFixed.setEnabled(!pt.isBase());
		mFixed.setText(pt.isBase() ? R.string.point_fixed_disabled : R.string.point_fixed);
		mFixed.setChecked(pt.mFixed);
		
		mFaceable.setEnabled(!pt.isBase());
		mFaceable.setChecked("head".equals(pt.mSemanticName));
		
		// Only a base point can take the slave option.
		mSlave.setEnabled(pt.isBase());
		mSlave.setText(pt.isBase() ? R.string.att_sett_slave : R.string.att_sett_slave_disabled);
		
		// Any mAttachable value other than master or slave shows as none.
		if (pt.mAttachable == EditPoint.ATTACHABLE_MASTER) {
			mMaster.setChecked(true);
		} else if (pt.mAttachable == EditPoint.ATTACHABLE_SLAVE) {
			mSlave.setChecked(true);
		} else {
			mNone.setChecked(true);
		}

		mOk.setOnClickListener(this);
		mHelp.setOnClickListener(this);
		
		setTitle(R.string.point_settings);
		
		// Keeps a stray touch outside the dialog from discarding the edits.
		setCanceledOnTouchOutside(false);
	}

	private void setMaster(EditPoint pt) {
		pt.mAttachable = EditPoint.ATTACHABLE_MASTER;
	}
	
	private void setNonAttachable(EditPoint pt) {
		pt.mAttachable = EditPoint.NON_ATTACHABLE;
	}
	
	/**
	 * Slave applies to the unit, not to the chosen point: the owning unit's base point is marked.
	 * The point must have an owning unit.
	 */
	private void setSlave(EditPoint pt) {
		EditUnit unit = pt.getOwnUnit(); 
		unit.getBasePoint().mAttachable = EditPoint.ATTACHABLE_SLAVE;
	}
	
	private void showHelp() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View v = inflater.inflate(R.layout.points_help, null);
		mPopup = new PopupWindow(v);
		mPopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		
		mPopup.showAtLocation(mNone, Gravity.CENTER, 0, 0);
		mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Clearing the reference on dismiss lets onBackPressed tell whether the popup is
				// still open.
				mPopup = null;
			}
		});
		mPopup.setOutsideTouchable(false);
	}
	
	@Override
	public void onBackPressed() {
		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Un-check events and the two check boxes are ignored, so clearing the radios below does
		// not start this logic again.
		if (buttonView == mFixed || buttonView == mFaceable || !isChecked) {
			return;
		}
		
		// All three are cleared, and the one that fired is then checked again, so only it remains
		// on.
		mNone.setChecked(false);
		mMaster.setChecked(false);
		mSlave.setChecked(false);
		
		int id = buttonView.getId();
		if (id == R.id.attach_type_none) {
			mNone.setChecked(true);
		} else if (id == R.id.attach_type_master) {
			mMaster.setChecked(true);
		} else if (id == R.id.attach_type_slave) {
			mSlave.setChecked(true);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.edit_point_ok) {
			// The head flag is stored through the owning unit rather than on the point, so an
			// owning unit is required here.
			mEditPoint.setFixed(mFixed.isChecked());
			mEditPoint.getOwnUnit().setFaceable(mEditPoint, mFaceable.isChecked());
			if (mNone.isChecked()) {
				setNonAttachable(mEditPoint);
			} else if (mMaster.isChecked()) {
				setMaster(mEditPoint);
			} else {
				setSlave(mEditPoint);
			}
			
			this.dismiss();
		} else if (id == R.id.edit_point_help) {
			showHelp();
		} 
		
	}
}
