package com.lansatro.animation;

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

    // Salt for the license cache obfuscator
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0};

    private LicenseChecker mChecker;
	private ProgressBar mProgress;
    private TextView mStatusText;
    private Button mCheckLicenseButton;

    private LicenseCheckerCallback mLicenseCheckerCallback;

    public LicensingFragment() {
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
    }

    private Handler mHandler = new Handler();
    
    public static LicenseChecker createChecker() {
        Context c = StickmanApp.sInstance;

        String deviceId = Settings.Secure.getString(c.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        ServerManagedPolicy veryLenientPolicy = new ServerManagedPolicy(c,
                new AESObfuscator(SALT, c.getPackageName(), deviceId));

        return new LicenseChecker(c, veryLenientPolicy,
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsSJL7GjB1yHULDGfuwBVGbzcbdg9IhkDdOcz6jFHeY6l8bljJ4mGPOAxYnqjgsumuTiKzqJDACmd8GSwkRJEJecqsfKo4NGXUeD05GDP2UKzXOfZVy2wX7wZirPCqdapYAnESQe7q3REPdQiBZdIQq5DoPMoyYpNPJETJskl+MNxUJQublJLm9r5yZKxMOijGFXeXoYrf7z3boGPFFNW//wdToBzZCOq9LTYcNZeZ9Kjpb8lyfwwkK7AKHhl0b6aZaGBXvRa+Fg7sTgl5bFyJ+fOTDr4DwsMY1EVsdKWBY4OwtnY3o0wzNAeTzq/LjDmUadEqELNnmw8m8Bz9efTMQIDAQAB");
        
    }

    private void displayDialog(final boolean showRetry) {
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

    private void doCheck() {
        mCheckLicenseButton.setEnabled(false);
        mStatusText.setText(R.string.checking_license);
        getChecker().checkAccess(mLicenseCheckerCallback);
    }

    private LicenseChecker getChecker() {
        if (mChecker == null) {
            mChecker = createChecker();
        }
        return mChecker;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getActivity().finish();
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setTitle(getString(R.string.checking_license));
        d.setCanceledOnTouchOutside(false);
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.licensing, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mChecker != null) {
            mChecker.onDestroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        doCheck();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mStatusText = (TextView) view.findViewById(R.id.license_status);
        mCheckLicenseButton = (Button) view.findViewById(R.id.check_license_button);
        mProgress = (ProgressBar) view.findViewById(R.id.license_progress);

        mCheckLicenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCheck();
            }
        });
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow(int policyReason) {
            if (mUnlockCallback != null)
                mUnlockCallback.onChecked(true);

            dismiss();
        }

        public void dontAllow(int policyReason) {
            displayResult(getString(R.string.dont_allow));
            // If the reason for the lack of license is that the service is
            // unavailable or there is another problem, we display a
            // retry button on the dialog and a different message.
            displayDialog(policyReason == Policy.RETRY);

            if (mUnlockCallback != null)
                mUnlockCallback.onChecked(false);
        }

        public void applicationError(int errorCode) {
            String result = String.format(getString(R.string.application_error),
                    errorCode);
            displayResult(result);
        }
    }


    public boolean quickCheck() {
        return getChecker().quickCheckAccess();
    }

    protected void showDialog(int id) {
        boolean retry = (id == 1);

        final boolean bRetry = retry;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(retry ? R.string.unlicensed_dialog_retry_body :
                                R.string.unlicensed_dialog_body)
                .setPositiveButton(retry ? R.string.retry_button : R.string.help,
                        new DialogInterface.OnClickListener() {

                            boolean mRetry = bRetry;

                            public void onClick(DialogInterface dialog, int which) {
                                if ( mRetry ) {
                                    doCheck();
                                } else {
                                    Analytics.event("error", "license", "no_license");
                                    String locale = Locale.getDefault().getLanguage().toLowerCase();
                                    Intent i = new Intent(getActivity(), HtmlTutorial.class);
                                    i.putExtra("tut_extra", "ru".equals(locale) ? "license_ru" : "license_en");
                                    startActivity(i);
                                }
                            }
                        })
                .setNegativeButton(R.string.quit_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                getActivity().finish();
                            }
                        });

        builder.create().show();
    }

    public static interface OnLicenseChecked {
        void onChecked(boolean license);
    }

    public OnLicenseChecked mUnlockCallback;
}
