/*
 * Android activity that decides whether the expansion file must be downloaded and, while a
 * download runs, shows its progress and state. onCreate builds the client stub the downloader
 * service reports through, binds the views, registers a local receiver for the unpacking-ready
 * broadcast and then runs doCheck. onStart and onStop connect and disconnect that stub, so the
 * state and progress callbacks arrive only while the activity is visible. onServiceConnected
 * supplies the service proxy that the resume-over-cellular button needs. The activity finishes
 * itself when no download is needed or when the unpacking-ready broadcast arrives.
 */
package ru.prinoto.stickman.expansion;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.expansion.downloader.DownloadProgressInfo;
import com.expansion.downloader.DownloaderClientMarshaller;
import com.expansion.downloader.DownloaderServiceMarshaller;
import com.expansion.downloader.Helpers;
import com.expansion.downloader.IDownloaderClient;
import com.expansion.downloader.IDownloaderService;
import com.expansion.downloader.IStub;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;

import java.util.Locale;

/**
 * Starts downloading the expansion file if it is required and shows the download state.
 */
public class ExpansionCheckingActivity extends Activity implements IDownloaderClient {
    /**
     * Shared-preferences key under which the version mapping string is stored;
     * QuickCheckerActivity reads it and removes it through this constant.
     */
    public static final String VERSIONS_KEY = "versions_key";

    private ProgressBar mPB;
    private TextView mStatusText;
    private View mCellMessage;
    private Button mWiFiSettingsButton;
    private TextView mTitleText;

    /**
     * Starts at the int default 0 and is compared in setState, so a first reported state equal to
     * 0 leaves the status text unchanged.
     */
    private int mState;
    /**
     * Set only in onServiceConnected; the resume-over-cellular click handler calls it directly.
     */
    private IDownloaderService mRemoteService;
    private IStub mDownloaderClientStub;
    
    /**
     * Finishes the activity once unpacking reports ready, which is how the screen closes after a
     * completed download.
     */
    private BroadcastReceiver mUnpackedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Asks the downloader library to start its service if files are missing, passing an intent
     * that reopens this activity; it finishes the activity only when no download is required.
     */
    private void doCheck() {
        try {
            Amplitude.getInstance().logEvent("expansion_launch");
            final Intent intent = getIntent();
            // Copies the launching intent's action and categories so the intent the downloader
            // fires matches how the activity was started; NEW_TASK with CLEAR_TOP reuses an
            // existing instance and drops activities above it.
            final Intent notifierIntent = new Intent(this, getClass());
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notifierIntent.setAction(intent.getAction());
            if (intent.getCategories() != null) {
                for (String category : intent.getCategories()) {
                    notifierIntent.addCategory(category);
                }
            }
            // FLAG_UPDATE_CURRENT makes a later call with request code 0 replace the extras of an
            // existing pending intent instead of keeping the old ones.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            int startResult = DownloaderClientMarshaller.
                    startDownloadServiceIfRequired(this, pendingIntent,
                            ExpansionDownloaderService.class);
            // Any result other than NO_DOWNLOAD_REQUIRED keeps the activity open so the connected
            // stub can report progress.
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                Log.i("_OBB", "GP: need to download");
                Amplitude.getInstance().logEvent("expansion_need_download");
            } else {
                Log.i("_OBB", "GP: no download required");
                Amplitude.getInstance().logEvent("expansion_no_need_download");
                finish();
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("_OBB", "Cannot find own package! MAYDAY!");
            e1.printStackTrace();
        }
    }

    
    /**
     * Updates the status text for the given download state.
     *
     * @param newState the value of the state.
     */
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
            // The state is turned into a string resource through Helpers, so the text shown
            // depends on that mapping and not on this class.
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }
    
    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Hands the service this activity's messenger so later progress and state messages reach
        // the callbacks below.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }
    
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        Log.e("_OBB", progress.mOverallProgress + " " + progress.mOverallTotal);
        // Shifting both byte counts right by 8 divides them by 256 so long totals fit the int
        // progress bar; 1,000,000,000 bytes gives a max of 3,906,250 with the same ratio to the
        // progress value.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
    }
    
    @Override
    public void onDownloadStateChanged(final int newState) {
        setState(newState);
        // Each case sets whether the bar spins without a known amount and whether the
        // cellular-permission message is shown; the completed and failure cases also change other
        // views.
        boolean showCellMessage = false;
        boolean indeterminate;
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                indeterminate = true;
                break;

            case IDownloaderClient.STATE_DOWNLOADING:
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_FETCHING_URL:
            case IDownloaderClient.STATE_CONNECTING:
                indeterminate = true;
                break;

            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                indeterminate = false;
                showCellMessage = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                indeterminate = false;
                break;

            // Returns before the cellular message and the bar are touched; the activity is not
            // finished here but by the unpacking-ready receiver.
            case IDownloaderClient.STATE_COMPLETED:
                Amplitude.getInstance().logEvent("expansion_state_downloaded");
                return;

            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
                {
                    Log.e("ExpansionActivity", "Error " + newState);
                    // The tag embeds the numeric state, so each failure kind is logged as its own
                    // event, and only when EnvUtils.ensureActionForUser returns true for it.
                    String tag = "expansion_fail_" + newState;

                    if (EnvUtils.ensureActionForUser(this, tag)) {
                        Amplitude.getInstance().logEvent(tag);
                    }

                    // Every failure state reuses the failed-fetching-url text and appends the
                    // state number, formatted in the default locale.
                    String text = String.format(Locale.getDefault(),
                            "%s (Error %d)", getText(com.lansatro.newvp.R.string.state_failed_fetching_url), newState);

                    mStatusText.setText(text);
                    mPB.setVisibility(View.GONE);
                    mTitleText.setVisibility(View.GONE);

                    Button retryBtn = (Button) findViewById(R.id.extension_error_retry);

                    retryBtn.setVisibility(View.VISIBLE);
                    retryBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (newState != STATE_FAILED_FETCHING_URL && newState == STATE_FAILED) {
                            }

                            // Recreating the activity runs onCreate again, which builds a fresh
                            // stub and repeats doCheck.
                            recreate();
                        }
                    });
                }
                indeterminate = false;
                break;

            default:
                indeterminate = true;
                break;
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        // Visibility is only written when it actually differs from the current value.
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // stub through which the downloader service sends messages to this activity
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                ExpansionDownloaderService.class);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.extension_downloader);

        mTitleText = (TextView) findViewById(R.id.expansion_title);
        mPB = (ProgressBar) findViewById(R.id.extension_pb);
        mStatusText = (TextView) findViewById(R.id.extension_capture);
        mCellMessage = findViewById(R.id.extension_approve_cellular);
        mWiFiSettingsButton = (Button) findViewById(R.id.extension_wifi_btn);
        mTitleText.setText(R.string.extension_title);

        mWiFiSettingsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
        			public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                }
        );

        final Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
        resumeOnCell.setOnClickListener(
                new View.OnClickListener() {
                    @Override
        			public void onClick(View v) {
                        // Allows cellular downloads and asks the paused service to continue;
                        // mRemoteService is assigned only once onServiceConnected has run.
                        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                        mRemoteService.requestContinueDownload();
                        mCellMessage.setVisibility(View.GONE);
                    }
                }
        );

        // Registered before doCheck and removed in onDestroy, so a ready broadcast sent during the
        // check still closes the screen.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mUnpackedReceiver, new IntentFilter(UnpackService.ACTION_OBB_UNPACKING_READY));

        doCheck();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUnpackedReceiver);
    }

    @Override
    protected void onStart() {
        // Connecting in onStart and disconnecting in onStop pairs the binding with visibility; the
        // null check covers a stub that was never created.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

}
