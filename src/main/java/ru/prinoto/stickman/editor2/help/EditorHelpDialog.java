package ru.prinoto.stickman.editor2.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lansatro.fingerpaint.R;

/**
 * The figure editor's help, shown on the first launch of SkeletonActivity.
 */
public class EditorHelpDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.editor_help_title)
                .setMessage(R.string.editor_help_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
