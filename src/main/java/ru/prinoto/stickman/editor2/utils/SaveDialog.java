/*
 * Shows the save prompt with name, author and pack fields and passes the result to a callback when
 * OK is pressed. As the name is typed, a watcher enables or disables OK. In advanced mode it uses
 * a strict identifier pattern; otherwise it uses file-name checks and an existing-file check. A
 * second watcher on the pack field also sets OK, so whichever field changed last decides. The last
 * non-empty pack name is remembered in preferences and can be pulled back by long-pressing the
 * name field.
 */
package ru.prinoto.stickman.editor2.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.prinoto.stickman.editor2.skeleton.UnitDrawingScene;

public class SaveDialog {

	private static final String PREF_PACK_NAME = "savedialog.packname";

	public interface OnNameSelected {
		void onNameSelected(String name, String fileName, String author, String packName, int slot);
	}

	public static void show(final Context ctx, final File initDir, final OnNameSelected callback,
							String initialName, final int slotNumber, final boolean showAdvanced) {
		AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
		ad.setTitle(R.string.save_item);

		View v = LayoutInflater.from(ctx).inflate(R.layout.save_dialog, null);
		ad.setView(v);
		final EditText edit = (EditText) v.findViewById(R.id.prompt_edit);
		final EditText author = (EditText) v.findViewById(R.id.prompt_author);
		final EditText packField = (EditText)v.findViewById(R.id.save_item_pack);

		// The author field is hidden on this build type, but it is still filled and read.
		if (BuildType.isKDDI()) {
			author.setVisibility(View.GONE);
		}

		author.setText(UnitDrawingScene.getInstance().unit().mMeta.author);
		ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Editable e = edit.getEditableText();
				String name = e.toString();
				String authorName = author.getText().toString();
				String packageName = packField.getText().toString();
				// The file name is the typed name with spaces turned into underscores, and an
				// empty pack becomes "@".
				callback.onNameSelected(name, name.replace(" ", "_"), authorName, TextUtils.isEmpty(packageName) ? "@" : packageName, slotNumber);

				String pack = packField.getText().toString();
				if (!TextUtils.isEmpty(pack)) {
					// Only a non-empty pack is remembered, and apply writes it asynchronously.
					PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(PREF_PACK_NAME, pack).apply();
				}
			}
		});
		final AlertDialog dialog = ad.create();
		final TextView warn = (TextView) v.findViewById(R.id.warning_save);

		// nice default name
		if (TextUtils.isEmpty(initialName)) {
			// Seconds since the epoch, so 1234567 ms gives "item_1234".
			initialName = "item_" + System.currentTimeMillis() / 1000;
		}
		// Set before the watcher below is attached, so the initial name is not validated until the
		// user edits it.
		edit.setText(initialName);

		edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Button buttonPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				final String typedName = s.toString();
				if (showAdvanced) {
					// Whole-string match of letters, digits and underscores, so "my item" disables
					// OK because of its space.
					Pattern p = Pattern.compile("[a-zA-Z0-9_]+");
					Matcher m = p.matcher(typedName);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE)
							.setEnabled(m.matches());
				} else {
					// An empty name disables OK without a warning; an illegal name, or an existing
					// initDir/name.ati, shows the matching warning.
					if (TextUtils.isEmpty(typedName)) {
						warn.setVisibility(View.GONE);
						buttonPos.setEnabled(false);
					} else if (!FileUtils.isGoodFileName(typedName)) {
						warn.setVisibility(View.VISIBLE);
						warn.setText(R.string.illegal_symbols);
						buttonPos.setEnabled(false);
					} else {
						buttonPos.setEnabled(true);
						File f = new File(initDir, typedName + ".ati");
						if (f.exists()) {
							warn.setVisibility(View.VISIBLE);
							warn.setText(R.string.file_exists);
							buttonPos.setEnabled(false);
						} else {
							warn.setVisibility(View.GONE);
						}
					}
				}
			}
		});

		edit.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
				// Fills the pack field with the last saved pack, or leaves it empty if none was
				// saved.
				packField.setText(sp.getString(PREF_PACK_NAME, ""));
				return true;
			}
		});

		LinearLayout advanced = (LinearLayout)v.findViewById(R.id.save_item_advanced);
		if (showAdvanced) {
			advanced.setVisibility(View.VISIBLE);
		} else {
			advanced.setVisibility(View.GONE);
		}

		// advanced
		packField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String name = s.toString();
				// Exactly two runs of letters joined by one dot: "abc.def" passes, while
				// "abc.def.ghi" and "abc" fail; an empty field is also allowed.
				Pattern p = Pattern.compile("[a-zA-Z]+\\.[a-zA-Z]+");
				Matcher m = p.matcher(name);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setEnabled(m.matches() || TextUtils.isEmpty(name));	// no pack name
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		dialog.show();
	}
}
