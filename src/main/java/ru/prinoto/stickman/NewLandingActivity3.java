/*
 * Runs the landing screen: a pager of create, load and (outside isKDDI builds) watch pages, a
 * loading overlay, and the per-build unlock and license steps that run once the embedded assets
 * are ready. onCreate builds the pager, then either calls onEmbeddedAssetsReady at once or waits
 * for the "stickman.assets" local broadcast. onEmbeddedAssetsReady picks billing, a license check
 * or a direct unlock by BuildType, and each path that succeeds ends in proceedApp. proceedApp
 * hides the overlay, reloads the first two pages and on first launch starts the tutorial.
 * mCheckingLicenseFailed is set by a failed isKDDI license check and read before any later launch
 * dialog is shown.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import checkout.app.BaseCheckoutActivity;

import com.amplitude.api.Amplitude;
import com.welvemex.applibs.RegistrationManager;
import com.viewpagerindicator.TabPageIndicator;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.ScrProps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kddi.KddiLicenseFragment;
import kddi.RTCounter;
import kddi.SNAppRater;
import kddi.push.util.NotificationUtil;

import licensing.LicenseCheckerCallback;

import net.gree.reward.sdk.GreeAdsReward;

import ru.prinoto.stickman.billing3.BillingProcessor;
import ru.prinoto.stickman.billing3.TransactionDetails;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.utils.AdsUtils;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.widgets.HexFragment2;
import ru.prinoto.stickman.widgets.KddiPushDialog;
import ru.prinoto.stickman.widgets.LicensingFragment;
import ru.prinoto.stickman.widgets.WatchFragment;

public class NewLandingActivity3 extends BaseCheckoutActivity {

    private static final String TAG = "NewLandingActivity3";
    private ViewPager mPager;
    private Adapter mAdapter;
    private RelativeLayout mLoading;
    private BillingProcessor mOldBillingProcessor;
    private RegistrationManager mKddiRegistrationManager;

    public static final String PREF_FIRST_LAUNCH = "firstLaunch";
    public static final String VERSIONS_KEY = "versions_key";
    public static final String EXTRA_FIRST_LAUNCH = "extra_first_launch";

    /**
     * Set only when the isKDDI license check fails; once set, it blocks the push dialog, the rater
     * and the tutorial that the push dialog's dismissal would start.
     */
    private boolean mCheckingLicenseFailed = false;

    /**
     * Pager that claims no touch events, so pages change only through setCurrentItem, as the tab
     * indicator and onBackPressed do.
     */
    public static class NoSwipeViewPager extends ViewPager {

        public NoSwipeViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Never allow swiping to switch between pages
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Never allow swiping to switch between pages
            return false;
        }

    }

    /**
     * Fragments are built once and kept in mFrags by position; the caption list alone decides how
     * many pages getCount reports.
     */
    class Adapter extends FragmentPagerAdapter {

        private String[] CONTENT;
        private Map<Integer, Fragment> mFrags;

        public Adapter(FragmentManager fm) {
            super(fm);
            List<String> captions = new ArrayList<String>();
            captions.add(getString(R.string.create));
            captions.add(getString(R.string.load));
            // isKDDI builds get two captions, so getCount returns 2 and the WatchFragment stored
            // under key 2 is never requested.
            if (!BuildType.isKDDI()) {
                captions.add(getString(R.string.watch));
            }

            CONTENT = captions.toArray(new String[captions.size()]);
            mFrags = new HashMap<Integer, Fragment>();
            HexFragment2 hf = new HexFragment2();
            // Retained so the instances outlive configuration changes; proceedApp and
            // onContextItemSelected cast getItem(0) and getItem(1) to HexFragment2 and
            // SavedChooserFragment, so those two positions must keep these classes.
            hf.setRetainInstance(true);
            SavedChooserFragment scf = new SavedChooserFragment();
            scf.setRetainInstance(true);
            WatchFragment chf = new WatchFragment();
            chf.setRetainInstance(true);
            mFrags.put(0, hf);
            mFrags.put(1, scf);
            mFrags.put(2, chf);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside CONTENT, e.g. position 3 with 3 captions maps to
            // 0; the caption is upper-cased in the default locale.
            return CONTENT[position % CONTENT.length].toUpperCase();
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Hands back the prebuilt instance rather than making a new fragment, so callers
            // always reach the same objects.
            return mFrags.get(position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // kddiInitialization may call finish() when the intent carries an openable url, but the
        // rest of onCreate still runs.
        if (BuildType.isKDDI()) {
            kddiInitialization();
        }

        setContentView(R.layout.new_tabbed_landing);
        AdsUtils.onInterstitialShown(false);
        mAdapter = new Adapter(getSupportFragmentManager());

        mPager = (ViewPager) findViewById(R.id.landing_pager);
        mPager.setAdapter(mAdapter);

        mLoading = (RelativeLayout) findViewById(R.id.first_launch_loader);
        // The GPlayPaid build paints the overlay yellow instead of using the layout's background.
        if (BuildType.isGPlayPaid()) {
            mLoading.setBackgroundColor(Color.parseColor("#e5c100"));
        }
        ((TextView) findViewById(R.id.loading_caption)).setTypeface(Fonts.getTypeface(3));

        TabPageIndicator indicator = (TabPageIndicator) findViewById(com.lansatro.newvp.R.id.landing_tab_indicator);
        indicator.setViewPager(mPager);

        // When assets are still being prepared, the overlay stays up and mAssetsReceiver continues
        // the flow: onEmbeddedAssetsReady on success, finish() on error.
        if (!StickmanApp.sInstance.assetsAreReady()) {
            showLoading();
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(mAssetsReceiver, new IntentFilter("stickman.assets"));
        } else {
            onEmbeddedAssetsReady();
        }

        if (BuildType.isKDDI()) {
            registerKDDINotifications();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // mKddiRegistrationManager exists only after registerKDDINotifications ran in onCreate, so
        // the null check covers the first resume only if that call failed to run.
        if (BuildType.isKDDI()) {
            if (mKddiRegistrationManager != null) {
                mKddiRegistrationManager.checkPlayServices();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Builds the registration manager and starts registration at once; the listener only logs,
     * except that a failed registration also posts an error notification.
     */
    private void registerKDDINotifications() {
        mKddiRegistrationManager = new RegistrationManager(
                this, // Activity の場合
                "YOUR_GCM_SENDER_ID",         // Google Cloud Messaging のSenderID
                new RegistrationManager.WelveMexRegistrationListener() {

                    @Override
                    public void welveMexUnregisterFinished() {
                        Log.d("WelveMexSample", "welveMexUnregisterFinished");
                    }

                    @Override
                    public void welveMexUnregisterFailed(Exception exception) {
                        Log.d("WelveMexSample", "welveMexUnregisterFailed: " + exception);
                    }

                    @Override
                    public void welveMexRegisterSkipped() {
                        Log.d("WelveMexSample", "welveMexRegisterSkipped");
                    }

                    @Override
                    public void welveMexRegisterFinished() {
                        Log.d("WelveMexSample", "welveMexRegisterFinished");
                    }

                    @Override
                    public void welveMexRegisterFailed(Exception exception) {
                        NotificationUtil.showErrorNotification(NewLandingActivity3.this, getString(R.string.msg_cannot_register));
                        Log.d("WelveMexSample", "welveMexRegisterFailed: " + exception);
                    }

                });

        mKddiRegistrationManager.doRegister();

    }

    /**
     * Rasterizes the loading picture at width 100 and height screenHeight / 1.2 (1920 px gives
     * 1600), puts it on the left side image, then reveals the overlay.
     */
    private void showLoading() {
        Bitmap b = BitmapUtils.rasterizeSvgFromAssets("loading_dino.svg", 100, (int) (ScrProps.screenHeight / 1.2), 0);
        ((ImageView) findViewById(R.id.loading_sidepic_left)).setImageBitmap(b);

        mLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Builds matching none of the four checks never reach proceedApp, so the overlay stays. The
     * free build proceeds at once while billing initializes in the background and may unlock
     * later; the paid build proceeds only after its license passes; isKDDI unlocks and proceeds at
     * once while its license fragment checks in the background.
     */
    private void onEmbeddedAssetsReady() {
        if (BuildType.isGplayFree()) {
            initBilling();
            proceedApp();
        } else if (BuildType.isGPlayPaid()) {
            initGplayLicenseCheck();
        } else if (BuildType.isKDDI()) {
            initKddiLicenseCheck();
            doUnlock();
            proceedApp();
        } else if (BuildType.isAmazon()) {
            doUnlock();
            proceedApp();
        }
    }

    /**
     * Only onBillingInitialized acts: if the owned products include "all", the app is unlocked.
     * The processor is released in onDestroy.
     */
    private void initBilling() {
        mOldBillingProcessor = new BillingProcessor(this, "YOUR_BILLING_PUBLIC_KEY", new BillingProcessor.IBillingHandler() {

            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {

            }

            @Override
            public void onPurchaseHistoryRestored() {

            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                Log.e(TAG, "billing error: " + errorCode);
            }

            @Override
            public void onBillingInitialized() {

                Log.e(TAG, "billing init ");

                List<String> ownedProducts = mOldBillingProcessor.listOwnedProducts();
                for (String s: ownedProducts) {
                    Log.d(TAG, "purchased " + s);
                }

                // если куплена полная версия, разлочиваем
                if (ownedProducts.contains("all")) {
                    doUnlock();
                }
            }
        });
    }


    /**
     * Idempotent: DbUtils records "all" and Manifest.prepareAll runs only on the first call; later
     * calls only log.
     */
    private void doUnlock() {

        if (!DbUtils.isUnlocked(this, "all")) {
            Log.e(TAG, "unlocking the app " );

            DbUtils.unlock(this, "all");
            Manifest.getInstance().prepareAll();
        } else {
            Log.e(TAG, "app is unlocked already " );
        }

    }

    /**
     * A passing quickCheck unlocks and proceeds at once. Otherwise the LicensingFragment dialog
     * decides: onSuccess unlocks and proceeds, onFail only logs, leaving the overlay up and the
     * app not proceeding.
     */
    private void initGplayLicenseCheck() {
        final LicensingFragment lf = new LicensingFragment();
        if (!lf.quickCheck()) {
            lf.mUnlockCallback = new LicensingFragment.OnLicenseChecked() {

                @Override
                public void onSuccess() {
                    doUnlock();
                    proceedApp();
                }

                @Override
                public void onFail(String msg) {
                    Log.e(TAG, "License check error");
                }
            };
            lf.show(getFragmentManager(), "licensing");
        } else {
            doUnlock();
            proceedApp();
        }
    }

    /**
     * The fragment is added only if the container is empty and the cached result does not pass;
     * commitAllowingStateLoss lets the transaction go through even after the state has been saved.
     */
    private void initKddiLicenseCheck() {
        KddiLicenseFragment klu = new KddiLicenseFragment();
        klu.mCallback = new KddiLicenseFragment.OnLicenseChecked() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(int errorCode, final String url) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewLandingActivity3.this);
                builder.setMessage(String.format(Locale.getDefault(), "Error (%d)", errorCode));
                builder.setPositiveButton(NewLandingActivity3.this.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                // Both the OK button and any dismissal finish the activity; touches outside the
                // dialog are ignored, so the user cannot stay on this screen once the check fails.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                AlertDialog dia = builder.create();
                dia.setCanceledOnTouchOutside(false);
                dia.show();

                // Read by proceedApp, maybeShowPushDialog and the push dialog's dismiss callback
                // so that no further launch dialogs or tutorial follow the failure.
                mCheckingLicenseFailed = true;
            }
        };
        if (getFragmentManager().findFragmentById(R.id.kddi_license_cont) == null &&
                !klu.checkCache(this)) {
            getFragmentManager().beginTransaction().replace(R.id.kddi_license_cont, klu).commitAllowingStateLoss();
        }
    }

    private void launchExpansionDownloaderIfNeeded() {

    }

    private void kddiInitialization() {
        String referrer = getIntent().getDataString();
        GreeAdsReward.sendAction(this, "YOUR_GREE_SITE_ID", "install", referrer == null ? "lansatro://" : referrer, null);
        Log.d("GreeAdsReward", "sendAction : " + (referrer == null ? "lansatro://" : referrer));

        if (TextUtils.equals(getIntent().getAction(), "lansatro.notification")) {
            RTCounter.postPushStart();
        }

        Intent toStart = hasUrlToOpen();
        if (toStart != null) {
            // A false result means nothing handled the intent; the toast explains that, and the
            // activity finishes either way.
            if (!EnvUtils.safeStartActivity(this, toStart)) {
                Log.d(TAG, "No Intent available to handle action");
                Toast.makeText(this, "No Intent available to handle action", Toast.LENGTH_SHORT).show();
            }
            finish();
        } else {
            RTCounter.callAdditionalRewardURL();
        }

    }

    private Intent hasUrlToOpen() {
        Intent toStart = null;
        String url = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            try {
                if (url.startsWith("url=")) {
                    url = url.replaceAll("url=", "");
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        Uri uri = Uri.parse(url);
                        toStart = new Intent(Intent.ACTION_VIEW, uri);
                    }
                }
            }catch (Exception e){
                Toast.makeText(this, R.string.msg_cannot_open_url, Toast.LENGTH_SHORT).show();
            }
        }
        return toStart;
    }

    /**
     * Any non-null url extra, even an empty one, skips the rater. Returns true only when
     * SNAppRater produced a dialog and it was shown.
     */
    private boolean maybeShowSNRater() {
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            return false;
        }
        DialogFragment df = SNAppRater.onLaunch(this);
        if (df != null) {
            df.show(getFragmentManager(), "sn_rater");
        }
        return df != null;
    }

    /**
     * Returns true when the push dialog is shown, which keeps proceedApp from also showing the
     * rater. On first launch the dialog's dismissal starts the tutorial, unless the license has
     * failed by then.
     */
    private boolean maybeShowPushDialog() {
        if (!mCheckingLicenseFailed && KddiPushDialog.shouldShowDialogOnLaunch()) {
            KddiPushDialog kpd = new KddiPushDialog();
            kpd.mOnAppLaunchMode = true;
            if (isFirstLaunch()) {
                kpd.mOnDismissCallback = new Runnable() {
                    @Override
                    public void run() {
                        if (!mCheckingLicenseFailed) {
                            launchTutorial();
                        }
                    }
                };
            }
            kpd.show(getFragmentManager(), "push");
            return true;
        } else {
            return false;
        }
    }

    /**
     * First launch means no timestamp is stored under PREF_FIRST_LAUNCH (default 0);
     * redeemFirstLaunch stores one, ending first launch for good.
     */
    private boolean isFirstLaunch() {
        return PreferenceManager.getDefaultSharedPreferences(this).getLong(PREF_FIRST_LAUNCH, 0l) == 0;
    }

    /**
     * Posted to the UI thread so that the view changes below run there whichever thread called
     * proceedApp, including license and billing callbacks.
     */
    private void proceedApp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFirstLaunch()) {
                    if (BuildType.isGPlayPaid()) {
                        licenseWarmup();
                    }
                    // isKDDI builds start the tutorial only from the push dialog's dismissal, not
                    // here.
                    if (!BuildType.isKDDI()) {
                        Amplitude.getInstance().logEvent("first_tutorial");
                        launchTutorial();
                    }
                } else {
                    launchExpansionDownloaderIfNeeded();
                }

                // The pages reload only now that assets are ready, since they were built before
                // that.
                mLoading.setVisibility(View.GONE);
                ((HexFragment2) mAdapter.getItem(0)).reload();
                ((SavedChooserFragment) mAdapter.getItem(1)).reload();
                // The push dialog comes first; the rater is tried only if the push dialog was not
                // shown.
                if (BuildType.isKDDI()) {
                    if (!mCheckingLicenseFailed) {
                        if (!maybeShowPushDialog()) {
                            maybeShowSNRater();
                        }
                    }
                }
            }
        });
    }

    /**
     * The first-launch mark is written before loading in tutorial mode, so a later proceedApp will
     * not start the tutorial again.
     */
    private void launchTutorial() {
        redeemFirstLaunch();

        ((HexFragment2) mAdapter.getItem(0)).doLoad(true);
    }

    /**
     * commit() writes synchronously, so isFirstLaunch reads false right after.
     */
    private void redeemFirstLaunch() {
        PreferenceManager.getDefaultSharedPreferences(NewLandingActivity3.this).edit()
                .putLong(NewLandingActivity3.PREF_FIRST_LAUNCH, System.currentTimeMillis()).commit();
    }

    /**
     * One license check whose results are only logged; proceedApp runs it on the paid build's
     * first launch.
     */
    private void licenseWarmup() {
        Log.e("licenseWarmup", "LicensingFragment starting warm up check");

        LicensingFragment.createChecker().checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                Log.e("licenseWarmup", "LicensingFragment starting OK " + reason);
            }

            @Override
            public void dontAllow(int reason) {
                Log.e("licenseWarmup", "LicensingFragment no: " + reason);
            }

            @Override
            public void applicationError(int errorCode) {
                Log.e("licenseWarmup", "LicensingFragment errorCode " + errorCode);
            }
        });
    }

    private void validatePacks(String... packs) {
        Manifest.getInstance().mCurrentConfig.setConfig(packs);
        Scene scene = new Scene();
        scene.addFrame();
        Frame f = scene.getFrameByIndex(0);

        List<String> lp = new LinkedList<String>();
        lp.addAll(Manifest.getInstance().mCurrentConfig);
        Manifest.Pack[] pps = Manifest.getInstance().getPacks(lp);

        for (Manifest.Pack p: pps) {
            for (Manifest.Item i: p.mItems) {
                f.addUnit(scene.instantiateItem(i, new UPoint(0.f, 0.f), f));
            }

        }
        try {
            SceneManager.doSave(scene, "~valid", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The view's tag must be an Integer position; it is stored as the group id so
     * onContextItemSelected can map it back to a scene name. Item ids 0, 1 and 2 mean open, delete
     * and share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int position = (Integer)v.getTag();
        menu.add(position, 0, 0, getString(R.string.open));
        menu.add(position, 1, 0, getString(R.string.delete));
        menu.add(position, 2, 0, getString(R.string.share));
    }

    /**
     * Any item is reported as handled, including ids outside 0 to 2.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        SavedChooserFragment scf = (SavedChooserFragment) mAdapter.getItem(1);
        String cur = scf.getNameByPosition(item.getGroupId());
        if (item.getItemId() == 0) {
            scf.openSceneByName(cur);
        } else if (item.getItemId() == 1) {
            scf.deleteScene(cur);
        } else if (item.getItemId() == 2) {
            scf.share(cur);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAssetsReceiver);
        // Only the free build creates the billing processor, hence the null check.
        if (mOldBillingProcessor != null) mOldBillingProcessor.release();
    }

    /**
     * An absent or empty "error" extra counts as success.
     */
    private BroadcastReceiver mAssetsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String err = intent.getStringExtra("error");
            if (TextUtils.isEmpty(err)) {
                onEmbeddedAssetsReady();
            } else {
                Log.e(TAG, "assets preparation error: " + err);
                mLoading.setVisibility(View.GONE);
                Toast.makeText(NewLandingActivity3.this, err, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    @Override
    public void onBackPressed() {

        // Back first returns to the first page and leaves the activity only from there.
        if (mPager.getCurrentItem() != 0) {
            mPager.setCurrentItem(0, true);
        } else {
            super.onBackPressed();
        }

    }
}
