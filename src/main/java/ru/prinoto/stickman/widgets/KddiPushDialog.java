/*
 * Asks the user whether to receive push notifications and stores the answer in the default
 * SharedPreferences. The static helpers read the same keys: isNotificationsOn reports the stored
 * choice, and shouldShowDialogOnLaunch decides whether to prompt at launch. mOnAppLaunchMode
 * selects the visible buttons when the view is created. Launch mode shows on, later and
 * never-again; otherwise on and off are shown. Choosing on or off writes the flag, notifies
 * mCallback and dismisses, and every dismissal then runs mOnDismissCallback.
 */
package ru.prinoto.stickman.widgets;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.StickmanApp;

public class KddiPushDialog extends DialogFragment {

    private static final String KDDI_PUSH_SETTINGS_ENABLE= "keyPrefIsReceiveNotification";

    private static final String KDDI_PUSH_SETTINGS_SHOW_ON_LAUNCH = "kddi_push_show_launch";
    /**
     * Fetched once when the class loads, from the application instance, so StickmanApp.sInstance
     * must be set before any member here is used.
     */
    private static SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StickmanApp.sInstance);

    public static boolean isNotificationsOn() {
        return sPrefs.getBoolean(KDDI_PUSH_SETTINGS_ENABLE, false);
    }

    /**
     * Returns false once notifications are on. Otherwise it returns the show-on-launch flag, which
     * defaults to true and is cleared only by never-again. On a fresh install, enable is false and
     * the flag is absent, so the result is true.
     */
    public static boolean shouldShowDialogOnLaunch() {
        return isNotificationsOn() ? false : sPrefs.getBoolean(KDDI_PUSH_SETTINGS_SHOW_ON_LAUNCH, true);
    }

    /**
     * apply() updates the in-memory prefs at once and writes to disk later, so isNotificationsOn
     * sees the new value immediately. The callback runs after that update.
     */
    private void toggleNotifications(boolean val) {
        Log.d("KddiPushDialog", "notif is " + val);
        sPrefs.edit().putBoolean(KDDI_PUSH_SETTINGS_ENABLE, val).apply();
        if (mCallback != null) {
            mCallback.onToggled(val);
        }
    }

    /**
     * Must be set before the view is created, because onViewCreated reads it to choose which
     * buttons are visible.
     */
    public boolean mOnAppLaunchMode = true;
    public Callback mCallback;
    public Runnable mOnDismissCallback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog's content is set, which is why it
        // happens here before the dialog is returned. Outside touches do not close the dialog, but
        // back can still cancel it, and that also reaches onDismiss.
        dialog.requestWindowFeature(1);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup container, @android.support.annotation.Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.kddi_notif_setting, null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after every kind of dismissal: the four buttons, back, and dismissal by the host.
        super.onDismiss(dialog);
        if (mOnDismissCallback != null) {
            mOnDismissCallback.run();
        }
    }

    @Override
    public void onViewCreated(View view, @android.support.annotation.Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.kddi_notif_on).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleNotifications(true);
                        KddiPushDialog.this.dismiss();
                    }
                }
        );

        View notificationsOn = view.findViewById(R.id.kddi_notif_off);
        // Despite the variable's name, this is the off button (kddi_notif_off). It is hidden in
        // launch mode.
        notificationsOn.setVisibility(mOnAppLaunchMode ? View.GONE : View.VISIBLE);
        notificationsOn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleNotifications(false);
                        KddiPushDialog.this.dismiss();
                    }
                }
        );

        View later = view.findViewById(R.id.kddi_notif_later);
        later.setVisibility(mOnAppLaunchMode ? View.VISIBLE : View.GONE);
        later.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Later writes nothing, so shouldShowDialogOnLaunch stays true and the
                        // prompt returns on the next launch.
                        KddiPushDialog.this.dismiss();
                    }
                }
        );

        View nevermore = view.findViewById(R.id.kddi_notif_never_again);
        nevermore.setVisibility(mOnAppLaunchMode ? View.VISIBLE : View.GONE);
        nevermore.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the show-on-launch flag is cleared here. The notification setting
                        // is left unchanged and mCallback is not called.
                        sPrefs.edit().putBoolean(KDDI_PUSH_SETTINGS_SHOW_ON_LAUNCH, false).apply();
                        Log.d("KddiPushDialog", "never again");
                        KddiPushDialog.this.dismiss();
                    }
                }
        );
    }

    public interface Callback {
        void onToggled(boolean isNowOn);
    }
}
