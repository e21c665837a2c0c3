package com.lansatro.commons.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatro.animation2.R;

/**
 * Common dialogs: closing confirmation and a text prompt.
 */
public class CommonDialog {

    public interface PromptDialogCallback {
        void perform(String param);

        boolean hasWarning(String param);
    }

    /**
     * Asks "really close?" unless the user switched it off for this key.
     * Returns true if the dialog is shown (the caller must not close): the dialog finishes the activity.
     */
    public static boolean askClosingConfirmation(final Activity a, final String key) {
        if (PrefUtils.isCancelled(key)) {
            return false;
        }
        new AlertDialog.Builder(a)
                .setMessage(R.string.commons_close_confirm)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        a.finish();
                    }
                })
                .setNeutralButton(R.string.commons_do_not_ask, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrefUtils.cancel(key);
                        a.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
        return true;
    }

    /**
     * Asks for a text. While typing, a warning line is shown when callback.hasWarning(text);
     * OK calls callback.perform(text). With selectAll the initial text is selected.
     */
    public static void askForInput(String initialText, final PromptDialogCallback callback, Activity a,
                                   String title, boolean selectAll) {
        int pad = ScrProps.scale(16);
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad / 2, pad, 0);

        final EditText edit = new EditText(a);
        edit.setSingleLine(true);
        edit.setText(initialText);
        content.addView(edit);

        final TextView warning = new TextView(a);
        warning.setText(R.string.file_exists);
        warning.setTextColor(0xffff6600);
        content.addView(warning);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                warning.setVisibility(callback.hasWarning(s.toString()) ? TextView.VISIBLE : TextView.GONE);
            }
        };
        edit.addTextChangedListener(watcher);
        watcher.afterTextChanged(edit.getText());
        if (selectAll) {
            edit.selectAll();
        } else {
            edit.setSelection(edit.getText().length());
        }

        AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.perform(edit.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }
}
