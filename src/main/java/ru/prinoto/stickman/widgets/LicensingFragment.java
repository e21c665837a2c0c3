/*
 * Runs a license check each time the dialog starts and reports the outcome through
 * mUnlockCallback. doCheck disables the button and asks a lazily built LicenseChecker, and the
 * answers arrive in MyLicenseCheckerCallback. Allowed closes the dialog. Denied shows status text
 * and an alert offering retry or help. An application error only shows its code. View updates are
 * posted through mHandler. Cancelling the dialog or choosing quit finishes the host activity, and
 * onDestroy releases the checker if one was built.
 */
package ru.prinoto.stickman.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;

import java.util.Locale;

import licensing.AESObfuscator;
import licensing.LicenseChecker;
import licensing.LicenseCheckerCallback;
import licensing.Policy;
import licensing.ServerManagedPolicy;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.help.HtmlTutorial;

public class LicensingFragment extends DialogFragment {

    public interface OnLicenseChecked {
        void onSuccess();
        void onFail(String code);
    }

    /**
     * Set by the host before the check runs, and may stay null. Only allow and dontAllow call it.
     */
    public OnLicenseChecked mUnlockCallback;

    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0 };

    /**
     * One instance is reused for every check, including retries.
     */
    private LicenseCheckerCallback mLicenseCheckerCallback;

    private LicenseChecker mChecker;

    private Handler mHandler;
    private TextView mStatusText;
    private Button mCheckLicenseButton;
    private ProgressBar mProgress;

    public LicensingFragment() {
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        // The Handler is bound to the looper of the thread that constructs the fragment. Every
        // posted view update runs there.
        mHandler = new Handler();
    }

    public static LicenseChecker createChecker() {

        Context context = StickmanApp.sInstance;

        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        LicenseChecker checker = new LicenseChecker(
                context,
                new ServerManagedPolicy(
                        context,
                        new AESObfuscator(SALT, context.getPackageName(), deviceId)
                ),
                "YOUR_LICENSING_PUBLIC_KEY"
        );
        return checker;
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        /**
         * Success notifies the host first and then closes this dialog, without setting any status
         * text.
         */
        public void allow(int reason) {
            if (mUnlockCallback != null) {
                mUnlockCallback.onSuccess();
            }
            dismiss();
        }

        public void dontAllow(int reason) {
            displayResult(getString(R.string.dont_allow));
            // A RETRY reason selects alert type 1, the retry variant. Any other reason shows the
            // help variant. The host is always told the check failed, with an empty code.
            displayDialog(reason == Policy.RETRY);
            if (mUnlockCallback != null) {
                mUnlockCallback.onFail("");
            }
        }

        /**
         * The error code is formatted into the message string. displayResult re-enables the
         * button, but no alert is shown and the host callback is not called.
         */
        public void applicationError(int errorCode) {
            String result = String.format(getString(R.string.application_error), errorCode);
            displayResult(result);
        }
    }

    // Access Denied
    private void displayDialog(final boolean showRetry) {
        // Posted so that the view changes run on the handler's thread. It hides progress, shows
        // the alert and re-enables the button so the user can check again.
        mHandler.post(new Runnable() {
            public void run() {
                mProgress.setVisibility(View.INVISIBLE);
                showDialog(showRetry ? 1 : 0);
                mCheckLicenseButton.setEnabled(true);
            }
        });
    }

    private void displayResult(final String result) {
        mHandler.post(new Runnable() {
            public void run() {
                mStatusText.setText(result);
                mProgress.setVisibility(View.INVISIBLE);
                mCheckLicenseButton.setEnabled(true);
            }
        });
    }

    /**
     * The button stays disabled until a result handler re-enables it, so it cannot start a second
     * check while one is pending.
     */
    private void doCheck() {
        mCheckLicenseButton.setEnabled(false);
        mStatusText.setText(R.string.checking_license);
        getChecker().checkAccess(mLicenseCheckerCallback);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        mStatusText = (TextView) view.findViewById(R.id.license_status);
        mCheckLicenseButton = (Button) view.findViewById(R.id.check_license_button);
        mProgress = (ProgressBar) view.findViewById(R.id.license_progress);

        mCheckLicenseButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doCheck();
                    }
                }
        );
    }

    /**
     * Uses the same cached checker as doCheck, building it on first use if needed.
     */
    public boolean quickCheck() {
        return getChecker().quickCheckAccess();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this fragment repeats the check.
        doCheck();
    }

    /**
     * Type 1 gives the retry variant (title, retry body, retry button). Any other value gives the
     * help variant.
     */
    protected void showDialog(final int type) {

        final boolean retry = type == 1;
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(retry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body)
                .setPositiveButton(retry ? R.string.retry_button : R.string.help, new DialogInterface.OnClickListener() {

                    boolean mRetry = retry;

                    public void onClick(DialogInterface dialog, int which) {
                        if (mRetry) {
                            doCheck();
                        } else {
                            Analytics.event("error", "license", "no_license");
                            // Only the language "ru" selects license_ru. Every other language, for
                            // example "de", falls back to license_en.
                            String lang = Locale.getDefault().getLanguage().toLowerCase();
                            Intent i = new Intent(getActivity(), HtmlTutorial.class);
                            i.putExtra("tut_extra", "ru".equals(lang) ? "license_ru" : "license_en");
                            startActivity(i);
                        }
                    }
                })
                .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                    // Quit finishes the host activity.
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Created on first use and cached in mChecker, so doCheck, quickCheck and retries all share
     * one instance.
     */
    private LicenseChecker getChecker() {
        if (mChecker == null) {
            mChecker = createChecker();
        }

        return mChecker;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChecker != null) {
            // Only a checker that was actually built is released.
            mChecker.onDestroy();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling, for example with back, closes the host activity instead of returning to it.
        getActivity().finish();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's XML layout params are not applied against a
        // container.
        View v = inflater.inflate(R.layout.licensing, null);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setTitle(getString(R.string.checking_license));
        // Outside touches do not close the dialog while the check is shown.
        d.setCanceledOnTouchOutside(false);
        return d;
    }
}
