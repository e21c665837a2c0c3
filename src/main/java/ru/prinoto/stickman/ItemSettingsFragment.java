/*
 * A preference screen for managing user items: it loads the prefs_items layout and attaches click
 * handlers that open a downloader, open a file picker, back up items, export custom items and
 * restore from a backup. Backup and restore do their file work in AsyncTasks, and their
 * onPostExecute callbacks check getActivity() before touching the UI, because the fragment may
 * have been detached by the time the task ends. A successful restore refreshes the custom pack
 * held by the Manifest singleton. Files that fail to restore lead either to a purchase prompt or
 * to an editor screen that receives their paths. A nested dialog fragment edits one boolean
 * preference and opens the purchase screen.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.PrefUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import ru.prinoto.stickman.backup.Backup;
import ru.prinoto.stickman.editor2.pack.CreatePackActivity;
import ru.prinoto.stickman.editor2.skeleton.EditorLandingActivity;
import ru.prinoto.stickman.firebase.FirebaseDlActivity;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;

public class ItemSettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener {

    /**
     * Builds the backup archive off the main thread through Backup.archiveBackup, then reports the
     * result in a long toast. A null archive is treated as failure.
     */
    private void backupAsync() {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                return Backup.archiveBackup();
            }

            @Override
            protected void onPostExecute(File archive) {
                // getString needs an attached fragment, so when the screen is already gone the
                // result is dropped silently.
                if (getActivity() == null) {
                    return;
                }
                // A null archive shows the generic error text, and any other archive shows its
                // absolute path, for example a file under the app directory.
                Toast.makeText(getActivity(), archive == null
                        ? getString(com.lansatro.newvp.R.string.error)
                        : getString(R.string.store_backup_ready, archive.getAbsolutePath()),
                        Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * Copies every CUSTOM item of the user-defined pack into AnimatingTouch/exported_items on
     * external storage, then starts CreatePackActivity. An IOException from cleaning or copying is
     * passed to the caller, whose click handler shows an error toast.
     */
    private void createPack() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "AnimatingTouch/exported_items");
        // mkdirs returns false when the folder already exists, and then the folder is emptied so
        // the export holds only the files copied in this run.
        if (!dir.mkdirs()) {
            FileUtils.cleanDirectory(dir);
        }
        int cnt = 0;
        for (Manifest.Item item : Manifest.getInstance().getUserDefinedPack()) {
            // Only CUSTOM items are copied and counted, so a pack of five items with two custom
            // ones ends with the toast "Copied 2 items".
            if (item.mType == Manifest.Item.TYPE.CUSTOM) {
                cnt++;
                File srcFile = new File(item.getFullPath());
                // The copy keeps the source file's name inside the export folder.
                FileUtils.copyFile(srcFile, new File(dir, srcFile.getName()), true);
                Log.d("create pack",
                        "copied " + srcFile.getAbsolutePath() + " to " + dir.getAbsolutePath());
            }
        }
        // The count toast appears only if the activity starts. Otherwise ActivityNotFoundException
        // is caught, and the user is asked to install the additional app.
        try {
            startActivity(new Intent(getActivity(), CreatePackActivity.class));
            Toast.makeText(getActivity(), String.format(Locale.getDefault(), "Copied %d items", cnt),
                    Toast.LENGTH_SHORT).show();
        }
        catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "Install the additional app", Toast.LENGTH_SHORT)
                    .show();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every key looked up below must exist in prefs_items, because findPreference returns null
        // for an unknown key and the next call on it would throw.
        addPreferencesFromResource(R.xml.prefs_items);

        // Both debug entries are disabled, and their listeners only consume the click by returning
        // true.
        Preference preference = findPreference("debug_2");
        preference.setEnabled(false);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                return true;
            }
        });

        preference = findPreference("debug");
        preference.setEnabled(false);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                return true;
            }
        });

        Preference updatePreference = (Preference) findPreference("packs_update");
        updatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The analytics event is logged before the downloader opens, and the skip_checks
                // extra is passed as true.
                Amplitude.getInstance().logEvent("firebase_expansion_from_settings");
                Intent downloadIntent = new Intent(getActivity(), FirebaseDlActivity.class);
                downloadIntent.putExtra("skip_checks", true);
                startActivity(downloadIntent);
                return true;
            }
        });

        Preference pref = findPreference("openFromSD");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                // The picker is told to look for items and to accept only the three listed
                // extensions.
                Intent intent = new Intent(getActivity(), ExFilePickerActivity.class);
                intent.putExtra("type", "item");
                intent.putExtra("formats", new String[] {
                        ".ati", ".atp", ".obb"
                });
                startActivity(intent);
                return true;
            }
        });

        Preference backupPref = findPreference("backup");
        backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returns at once, and the backup result arrives later as a toast.
                backupAsync();
                return true;
            }
        });

        Preference prepareExport = findPreference("prepare_export_items");
        prepareExport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Export failures are caught here so that a failed copy shows an error toast and
                // does not crash the click handler.
                try {
                    createPack();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), com.lansatro.newvp.R.string.error, Toast.LENGTH_SHORT)
                            .show();
                }
                return true;
            }
        });

        Preference restoreFromBackupPref = findPreference("restoreFromBackup");
        restoreFromBackupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // If the archive check fails, only an error dialog is shown and no restore task is
                // started.
                if (!Backup.checkBackupArchive()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(com.lansatro.newvp.R.string.error);
                    builder.setMessage(R.string.error_no_backup_file);
                    builder.create().show();
                } else {

                    new AsyncTask<Void, Void, ArrayList<String>>() {

                        @Override
                        protected ArrayList<String> doInBackground(Void... voids) {
                            // Restores from BACKUP.zip in the app directory. The code below treats
                            // a null result as total failure and a non-empty list as full paths of
                            // files that could not be restored.
                            return Backup.restoreFromBackup(
                                    new File(StickmanApp.APP_DIR, "BACKUP.zip"));
                        }

                        @Override
                        protected void onPostExecute(ArrayList<String> fullErrorFilePaths) {
                            // Even with no activity to report to, a non-null result still
                            // refreshes the custom pack, so the Manifest matches the restored
                            // files.
                            if (getActivity() == null) {
                                if (fullErrorFilePaths != null) {
                                    Manifest.getInstance().updateCustomPack();
                                }
                                return;
                            }
                            // A null result shows the error toast and returns before the pack is
                            // refreshed.
                            if (fullErrorFilePaths == null) {
                                Toast.makeText(getActivity(), com.lansatro.newvp.R.string.error, Toast.LENGTH_LONG)
                                        .show();
                                return;
                            } else {
                                Toast.makeText(getActivity(), R.string.restore_is_ready,
                                        Toast.LENGTH_LONG).show();
                            }
                            // Runs only after a non-null result, so the pack is reloaded once the
                            // files are in place.
                            Manifest.getInstance().updateCustomPack();

                            if (!fullErrorFilePaths.isEmpty()) {
                                // The purchase check uses an empty key. A user who has not
                                // unlocked gets a warning whose buy button opens the purchase
                                // intent.
                                if (!DbUtils.isUnlocked(getActivity(), "")) {
                                    // не показываем сообщение о неудаче
                                    // с трудом добавленных файлов если нет покупки
                                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(
                                            getActivity());
                                    mBuilder.setTitle(R.string.warning);
                                    mBuilder.setMessage(R.string.backup_restriction_msg);

                                    mBuilder.setPositiveButton(R.string.buy,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    // The dialog is dismissed only after the purchase
                                                    // activity has been launched.
                                                    getActivity().startActivity(
                                                            IntentConnections.purchase());
                                                    dialog.dismiss();
                                                }
                                            });
                                    mBuilder.create().show();
                                }

                                else {
                                    // notify user that some of his favorites failed to restore
                                    Intent intent = new Intent(getActivity(), EditorLandingActivity.class);
                                    // The action "restored" and the extra_restored list hand the
                                    // failed paths to the editor landing screen.
                                    intent.setAction("restored");
                                    intent.putStringArrayListExtra(
                                            "extra_restored",
                                            fullErrorFilePaths);
                                    startActivity(intent);
                                }
                            }
                        }

                    }.execute();
                }
                return true;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Paints the preference list on a dark grey background once the view exists.
        view.setBackgroundColor(getResources().getColor(com.lansatro.newvp.R.color.dark_grey));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Accepts every change, so a preference that calls this listener stores whatever value the
        // user picks.
        return true;
    }

    /**
     * Overrides without calling super, so nothing is added to outState when this method runs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * A debug dialog that binds a checkbox to the boolean preference
     * stickman.debug.purchase_screen and has a button that opens the purchase screen.
     */
    public static class DebugFragment extends DialogFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflated with a null root, so layout parameters from the XML root are not resolved
            // against the dialog container.
            return inflater.inflate(R.layout.debug, null);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            CheckBox purchaseMode = (CheckBox) view.findViewById(R.id.debug_old_purchase_screen);
            // The saved value, default false, is applied before the listener is attached, so
            // setting the initial state does not write back.
            purchaseMode.setChecked(PrefUtils.getBoolean("stickman.debug.purchase_screen", false));
            purchaseMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle is written at once, with no save step needed when the dialog
                    // closes.
                    PrefUtils.writeBoolean("stickman.debug.purchase_screen", isChecked);
                }
            });

            View fillData = view.findViewById(R.id.debug_btn2);
            fillData.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the same purchase intent that the restore warning dialog uses.
                    startActivity(IntentConnections.purchase());
                }
            });
        }
    }

}
