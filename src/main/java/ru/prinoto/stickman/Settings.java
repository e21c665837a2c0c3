package ru.prinoto.stickman;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.lansatro.animation2.R;

/**
 * The app's preferences; "Items, packs and backup" opens ItemSettingsFragment in place.
 * The app re-reads the preferences when the screen is left.
 */
public class Settings extends Activity implements PreferenceFragment.OnPreferenceStartFragmentCallback {

    private static final String TAG = "Settings";

    public static class MainFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.store_settings);
            ((CheckBoxPreference) findPreference("fullScreen"))
                    .setChecked(StickmanApp.getSettings().mFullScreen);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MainFragment())
                    .commit();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        Log.d(TAG, "opening " + pref.getFragment());
        Fragment f = Fragment.instantiate(this, pref.getFragment(), pref.getExtras());
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, f)
                .addToBackStack(null)
                .commit();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((StickmanApp) getApplication()).updateSettings();
    }
}
