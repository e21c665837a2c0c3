/*
 * Application subclass that sets up process-wide static state at startup: it fills the directory
 * path fields, loads user preferences into a shared AppSettings, and offers helpers that build
 * file paths under those directories. onCreate runs initStaticThings in every process. Only in the
 * main process does it go on to wire callbacks into Stuff and AppStatic, start analytics, register
 * a local receiver and start UnpackService, whose ACTION_ASSETS broadcast sets mAssetsReady.
 * sInstance, sSettings and the directory path fields stay null until onCreate has run, so code
 * that reads them depends on the application having been created first.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import checkout.Billing;
import checkout.Checkout;
import checkout.Products;

import com.amplitude.api.Amplitude;
import com.google.gson.Gson;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.CountryPolicy;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.Stuff;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kddi.RTCounter;

import net.gree.reward.sdk.GreeAdsReward;

import ru.prinoto.stickman.backup.Backup;
import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.expansion.UnpackService;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.UpdatesData;
import ru.prinoto.stickman.widgets.Tutorials;

public class StickmanApp extends BaseApplication {
	
	private static final String TAG = "StickmanApp";

	/**
	 * Stored in sAndroidId when Secure.ANDROID_ID comes back null, so readers always get a
	 * non-null value.
	 */
	public static final String UNKNOWN_ANDROID_ID = "<unknown>";
	
	public static StickmanApp sInstance;
	private static AppSettings sSettings;
	public static Gson sGson = new Gson();
	private static Vibrator sVibrator;
	private static Set<String> sFontLangs = new HashSet<String>();
	public static String sAndroidId;
	
	/**
	 * Each is set in initDirs from getDir, so all stay null until onCreate has called
	 * initStaticThings.
	 */
	public static String CUSTOM_ITEMS_DIR, CUSTOM_ITEMS_DIR_RO, SAVED_DIR, NETWORK_OPS_DIR, INTERNAL_AUDIO_DIR, PACKS_DIR,
	MARKERS, MUSIC, CUSTOM_BG_DIR, CUSTOM_BG_DIR_RO, TEMPLATES_DIR, INTERNAL_UTIL, INTERNAL_OBB_UTIL, INTERNAL_TEMP_GENERATE,
    INTERNAL_MOVIES;
	
	public static final String DEFAULT_MOVIES_DIR = "Movies";

	public static final String EXT_ITEM = ".ati";
    public static final String EXT_BG = ".zip";
    public static final String EXT_BG_SHARE = ".atb";
	public static final String EXT_PACK = ".atp";
    public static final String EXT_SAVED = ".ats";
    public static final String EXT_BACKUP = ".backup";
    public static final String EXT_OBB = ".obb";
	
	/**
	 * Computed when the class loads, from the external storage root; unlike the fields above,
	 * these don't need the application context.
	 */
	public static final String APP_DIR = Environment.getExternalStorageDirectory() + "/AnimatingTouch";
    public static final String EXTERNAL_MOVIES_DIR = Environment.getExternalStorageDirectory() + "/" + DEFAULT_MOVIES_DIR;

    public static final String EXTERNAL_UTIL = APP_DIR + "/util";

    public static final String FIRST_LAUNCH_FILE = APP_DIR + "/.fl";
    /**
     * Measured in seconds: 60*60*24*3 = 259200. trialSecondsLeft converts elapsed milliseconds to
     * seconds before subtracting.
     */
    public static final long TRIAL_TIME = 60 * 60 * 24 * 3; // 3 days
	/**
	 * Set only by mAssetsReceiver and never reset, so once true it stays true for the life of the
	 * process.
	 */
	private boolean mAssetsReady = false;
    
    public static final String ACTION_ASSETS = "stickman.assets";
    
    public static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsSJL7GjB1yHULDGfuwBVGbzcbdg9IhkDdOcz6jFHeY6l8bljJ4mGPOAxYnqjgsumuTiKzqJDACmd8GSwkRJEJecqsfKo4NGXUeD05GDP2UKzXOfZVy2wX7wZirPCqdapYAnESQe7q3REPdQiBZdIQq5DoPMoyYpNPJETJskl+MNxUJQublJLm9r5yZKxMOijGFXeXoYrf7z3boGPFFNW//wdToBzZCOq9LTYcNZeZ9Kjpb8lyfwwkK7AKHhl0b6aZaGBXvRa+Fg7sTgl5bFyJ+fOTDr4DwsMY1EVsdKWBY4OwtnY3o0wzNAeTzq/LjDmUadEqELNnmw8m8Bz9efTMQIDAQAB";

    /**
     * In-app billing
     */
    private final Billing billing = new Billing(this, new Billing.DefaultConfiguration() {
        @Override
        public String getPublicKey() {
            return BASE64_PUBLIC_KEY;
        }
    });
    /**
     * One "inapp" product type with the two ids "all" and "all_discounted"; checkout_2 binds this
     * list to the billing instance above.
     */
    private static final Products products = Products.create().add("inapp", Arrays.asList("all", "all_discounted"));
    public final Checkout checkout_2 = Checkout.forApplication(billing, products);
    
    private static Typeface sRobotoTypeface;
    private static Typeface sRobotoBoldTypeface;

	/**
	 * Runs at most once per install. The marker file in SAVED_DIR is created only after the loop
	 * finishes, so if an IOException stops the copy the marker is missing and the next call copies
	 * every demo again.
	 */
	public static void copyDemosIfNeeded() {
        Log.d(TAG, "Copy demos start time: " + System.currentTimeMillis() / 1000);

    	try {
            // An existing marker means the demos were already copied; this early return also skips
            // the finish log line.
            File demos_flag = new File(SAVED_DIR, ".demos48");
            if (demos_flag.exists())
                return;
            List<String> exceptions = new LinkedList<String>();
            // When BuildType.isKDDI() is true, these two fight demos are left out of the copy.
            if (BuildType.isKDDI()) {
                exceptions.add("demo_fight.ats");
                exceptions.add("demo_cliff_fight.ats");
            }
    		AssetManager am = StickmanApp.sInstance.getAssets();
    		for (String f : am.list("demos")) {
                if (exceptions.contains(f)) {
                    continue;
                }
    			IOUtils.copyFromAssets(am, "demos/" + f, SAVED_DIR + "/" + f);
                Log.d(TAG, "Copied demo " + f);
    		}
            demos_flag.createNewFile();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}

        Log.d(TAG, "Copy demos finish time: " + System.currentTimeMillis() / 1000);
	}
	
	/**
	 * Empties the read-only item and background directories; any failure is printed and swallowed,
	 * so the caller carries on.
	 */
	private void doDirsCleanup() {
		try {
			FileUtils.cleanDirectory(CUSTOM_ITEMS_DIR_RO);
            FileUtils.cleanDirectory(CUSTOM_BG_DIR_RO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static File getCustomROItemsDir() {
		return new File(CUSTOM_ITEMS_DIR_RO);
	}
	
	public static File getCustomItemsDir() {
		return new File(CUSTOM_ITEMS_DIR);
	}
	
	/**
	 * Falls back to the app's private movies directory when external storage isn't mounted. For
	 * example, name "walk" with storage mounted gives EXTERNAL_MOVIES_DIR + "/walk.gif".
	 * getVideoForName follows the same rule with ".mp4".
	 */
	public static String getGifForName(String name) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return INTERNAL_MOVIES + "/" + name + ".gif";
        } else {
		    return StickmanApp.EXTERNAL_MOVIES_DIR + "/" + name + ".gif";
        }
	}
	
	/**
	 * Removes every ".ats" in the name and then appends one, so "fight" and "fight.ats" both give
	 * SAVED_DIR + "/fight.ats".
	 */
	public static String getSaveArchiveName(String saveName) {
		saveName = saveName.replace(StickmanApp.EXT_SAVED, "");
		return SAVED_DIR + "/" + saveName + EXT_SAVED;
	}

	public static AppSettings getSettings() {
		return sSettings;
	}
	
	public static String getVideoForName(String name) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return INTERNAL_MOVIES + "/" + name + ".mp4";
        } else {
		    return StickmanApp.EXTERNAL_MOVIES_DIR + "/" + name + ".mp4";
        }
	}

	/**
	 * getDir with mode 0 (private) returns a directory in the app's internal storage and creates
	 * it if needed. The loop below then creates the external directories and any others still
	 * missing, ignoring the result of mkdirs.
	 */
	private void initDirs() {
        CUSTOM_ITEMS_DIR = getDir("customs", 0).getAbsolutePath();
        CUSTOM_ITEMS_DIR_RO = getDir("customs_ro", 0).getAbsolutePath();
        SAVED_DIR = getDir("saved", 0).getAbsolutePath();
        NETWORK_OPS_DIR = getDir("net_ops", 0).getAbsolutePath();
        INTERNAL_AUDIO_DIR = getDir("audio", 0).getAbsolutePath();
        PACKS_DIR = getDir("packs", 0).getAbsolutePath();
        MARKERS = getDir("markers", 0).getAbsolutePath();
        MUSIC = getDir("music", 0).getAbsolutePath();
        CUSTOM_BG_DIR =  getDir("bgs", 0).getAbsolutePath();
        CUSTOM_BG_DIR_RO =  getDir("bgs_ro", 0).getAbsolutePath();
        TEMPLATES_DIR =  getDir("templates", 0).getAbsolutePath();
        INTERNAL_UTIL =  getDir("util", 0).getAbsolutePath();
        INTERNAL_OBB_UTIL =  getDir("obb_util", 0).getAbsolutePath();
        INTERNAL_TEMP_GENERATE =  getDir("temp_generate", 0).getAbsolutePath();
        INTERNAL_MOVIES =  getDir("movies", 0).getAbsolutePath();

		// getDir has already made the internal entries here, so the check matters mostly for
		// APP_DIR, EXTERNAL_UTIL, EXTERNAL_MOVIES_DIR and Backup.BACKUP_SAVED_DIR.
		for (String dir: new String[] {APP_DIR, EXTERNAL_UTIL, SAVED_DIR, 
				Backup.BACKUP_SAVED_DIR, 
                EXTERNAL_MOVIES_DIR,
				CUSTOM_ITEMS_DIR, CUSTOM_ITEMS_DIR_RO, INTERNAL_AUDIO_DIR, PACKS_DIR,
                MARKERS, MUSIC, CUSTOM_BG_DIR, CUSTOM_BG_DIR_RO, TEMPLATES_DIR,
                INTERNAL_UTIL, INTERNAL_TEMP_GENERATE}) {
			File dirF = new File(dir);
			if (! dirF.exists())
				dirF.mkdirs();
		}
	}
	
	/**
	 * Order matters here. sInstance must be set first, because AppSettings.ONION_MODES reads
	 * resources through it when that class loads. initDirs must run before anything reads the path
	 * fields. setLang runs before AppSettings is built, so the speed names are read in the chosen
	 * locale. updateSettings needs sSettings to already exist.
	 */
	private void initStaticThings() {

        sInstance = this;
        StaticContextHolder.mCtx = sInstance;
        BuildType.init(getString(R.string.FLAVOR));

        ScrProps.initialize(this);
		
		initDirs();

        if (BuildType.isKDDI()) {
            setLang("ja"); // Japanese locale for the KDDI build
        }

	    sSettings = new AppSettings(this);
		
		updateSettings();
		
        sVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		Analytics.initTracker();
	}
	
	/**
	 * Matches this pid against the running processes. A secondary process has a name other than
	 * the package name, so it gets false and skips the main-process setup; the method also returns
	 * false if no entry matches.
	 */
	private boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                Log.e("Process name", processInfo.processName);
                return getPackageName().equals(processInfo.processName);
            }
        }
        return false;
	}
	
	public boolean assetsAreReady() {
		return mAssetsReady;
	}
		
	@Override
	public void onCreate() {
        super.onCreate();

		initStaticThings();
        PrefUtils.recordFirstInstalledVersion();
		// Read in every process, after initStaticThings has set sInstance.
		sAndroidId = Secure.getString(StickmanApp.sInstance.getContentResolver(), Secure.ANDROID_ID);
		if (sAndroidId == null)
			sAndroidId = UNKNOWN_ANDROID_ID;

		// Everything below runs only in the main process, so other processes of the app don't
		// initialize analytics or start the unpack service.
		if (isMainProcess()) {
	        
	        AppStatic.APP_DIR = APP_DIR;
	        AppStatic.INTERNAL_UTIL_DIR = INTERNAL_UTIL;
	        BitmapUtils.sUtilDir = new File(INTERNAL_UTIL);
	        AppStatic.EXTERNAL_UTIL_DIR = EXTERNAL_UTIL;
	        AppStatic.TEMPLATES_DIR = TEMPLATES_DIR;
	        AppStatic.CUSTOM_ITEMS_DIR = CUSTOM_ITEMS_DIR;
	        AppStatic.CUSTOM_ITEMS_DIR_RO = CUSTOM_ITEMS_DIR_RO;
	        // These anonymous implementations let commons-library code reach purchase state, the
	        // current scene and tutorials through Stuff's static hooks.
	        Stuff.sPurchasesInterface = new Stuff.IPurchases() {
				
				@Override
				public boolean isUnlocked(String name) {
					return DbUtils.isUnlocked(StickmanApp.this, name);
				}
			};
	        Stuff.sSceneInterface = new Stuff.ISceneConnection() {
				
				@Override
				public boolean isItemInUse(String name) {
					return SceneManager.getInstance().getCurrentScene().isItemUsed(name);
				}

				@Override
				public void updateCustomItems() {
					Manifest.getInstance().updateCustomPack();
				}
			};
	        Stuff.sWidgetsInterface = new Stuff.IWidgets() {
				
				@Override
				public void showTutorials(Activity c) {
					Tutorials.showDialog(c);
				}
			};
			Amplitude.getInstance().initialize(this, getString(R.string.amplitude)).enableForegroundTracking(this);
    		// Registered before the service is started, so a completion broadcast sent by the
    		// service finds the receiver in place.
    		LocalBroadcastManager.getInstance(this).registerReceiver(this.mAssetsReceiver, new IntentFilter(ACTION_ASSETS));
    		startService(new Intent(this, UnpackService.class));

            UpdatesData.recordUpdate();

            CountryPolicy.getCountryAsync(new CountryPolicy.ICountry() {
                @Override
                public void onCountryDetermined(String iso) {

                }

                @Override
                public void onCountryFailed() {

                }
            });

            // Extra SDK setup that runs only when BuildType.isKDDI() is true.
            if (BuildType.isKDDI()) {
                GreeAdsReward.setAppInfo("YOUR_SITE_ID","YOUR_SITE_KEY",true);
                RTCounter.postLaunchesCount();
            }
		}
	}
	
	public static boolean isTrial() {
        return false;
	}
	
	public static void setKidsMode(boolean toset) {

	}
	
	/**
	 * Reads a millisecond timestamp from the first line of FIRST_LAUNCH_FILE; empty, zero,
	 * unreadable or unparsable content yields 0. For example, a first launch one day ago gives
	 * 259200 - 86400 = 172800 seconds. After three days the result is clamped to 0.
	 */
	public static long trialSecondsLeft() {
		BufferedReader fl_reader = null;
		try {
			fl_reader = new BufferedReader(new FileReader(FIRST_LAUNCH_FILE));
			String time_s = fl_reader.readLine();

			if (TextUtils.isEmpty(time_s) || Long.valueOf(time_s) == 0L)
				return 0;

			long firstLaunch = Long.valueOf(time_s);		
			long left = (TRIAL_TIME - (System.currentTimeMillis() - firstLaunch) / 1000);
			if (left < 0)
				left = 0;
			return left;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * sVibrator is assigned in initStaticThings, so this works only after onCreate has run.
	 */
	public static void vibrate(long millis) {
		sVibrator.vibrate(millis);
	}

	/**
	 * Holds the editor's settings values. updateSettings refills the mutable fields from
	 * SharedPreferences, and the single instance lives in the static sSettings.
	 */
	public static class AppSettings {
		private Context mCtx;
        public final int FPS = 60;  // not used as a real setting, just a static config thing
        public final int FPS_ANIMATION_MOVIE = FPS; // the movie Scene has one frame per 1000/FPS ms
		
		public boolean mUseDoubleClick = true;
		public int mSkeletonColor = DEFAULT_SKELETON_COLOR;
		public boolean mShowBg = true;
		public boolean mShowGrid = false;
		public boolean mVibrate = true;
		public boolean mShowCamera = true;
        public boolean mBb = false;
        public boolean mUnlimitedFrames = false;
        public int mMaxFrames = 100;
        public Boolean mDev = false;
        public boolean mNotifications = true;
        public boolean mKidsMode = false;
        public boolean mFullScreen = false;
        public boolean mExperimentalFeatures;
        /**
         * Both are in milliseconds: 24 hours is 86400000 ms and 3 minutes is 180000 ms.
         */
        public static long NO_ADS_TIMEOUT = 1000 * 60 * 60 * 24;
        public static long INTERSTITIAL_TIMEOUT = 1000 * 60 * 3;
		/**
		 * Indexed in step with mSpeedNames: entry i is the interframe count for speed name i. For
		 * example, index 0 ("slow") uses 36 and index 6 ("slow motion") uses 108.
		 */
		public final int[] INTERFRAMES_NUMBER = new int[7];
		public String[] mSpeedNames = new String[7];
        /**
         * Initialized when AppSettings is first loaded, and it reads resources through sInstance,
         * so this class must not be touched before sInstance is set.
         */
        public static final String[] ONION_MODES = sInstance.getResources().getStringArray(R.array.onion_options_values);
        public String mOnion;
        public static int DEFAULT_SKELETON_COLOR = Color.parseColor("#ff7100");
        public static int DEFAULT_EDITOR_BG_COLOR = Color.LTGRAY;
		
		AppSettings(Context ctx) {
			this.mCtx = ctx;
			INTERFRAMES_NUMBER[0] = 36;
			INTERFRAMES_NUMBER[1] = 24;
			INTERFRAMES_NUMBER[2] = 16;
			INTERFRAMES_NUMBER[3] = 9;
			INTERFRAMES_NUMBER[4] = 3;
			INTERFRAMES_NUMBER[5] = 1;
			INTERFRAMES_NUMBER[6] = 108;
			mSpeedNames[0] = mCtx.getString(R.string.slow);
			mSpeedNames[1] = mCtx.getString(R.string.normal);
			mSpeedNames[2] = mCtx.getString(R.string.fast);
			mSpeedNames[3] = mCtx.getString(R.string.very_fast);
			mSpeedNames[4] = mCtx.getString(R.string.extra_fast);
			mSpeedNames[5] = mCtx.getString(R.string.frame_by_frame);
			mSpeedNames[6] = mCtx.getString(R.string.slow_motion);
		}

        /**
         * Sets the frame cap: 100 when disabled, Integer.MAX_VALUE when enabled.
         */
        public void setUnlimitedFrames(boolean enabled) {
            mMaxFrames = enabled ? Integer.MAX_VALUE : 100;
        }
	}


    /**
     * Copies the stored preferences into sSettings, using defaults for missing keys; call it again
     * after preferences change to refresh the shared object.
     */
    public void updateSettings() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	sSettings.mShowBg = prefs.getBoolean("showbgPref", true);
    	sSettings.mShowGrid = prefs.getBoolean("showGridPref", false);
    	sSettings.mUseDoubleClick = prefs.getBoolean("doubleclickPref", true);
    	// The color is stored as a decimal integer string, with the string form of
    	// DEFAULT_SKELETON_COLOR as the default; a non-numeric stored value makes parseInt throw.
    	sSettings.mSkeletonColor = Integer.parseInt(prefs.getString("skeletonPref", "" + AppSettings.DEFAULT_SKELETON_COLOR));
    	sSettings.mVibrate = prefs.getBoolean("vibroPref", true);
    	sSettings.mShowCamera = prefs.getBoolean("showCamera", true);
    	sSettings.mBb = prefs.getBoolean("bbPref", false);
        sSettings.mUnlimitedFrames = prefs.getBoolean("unlimitedFramesPref", false);
        sSettings.setUnlimitedFrames(sSettings.mUnlimitedFrames);
        sSettings.mDev = prefs.getBoolean("dev", false);
        // The stored key is a negative flag, so its value is inverted.
        sSettings.mNotifications = !prefs.getBoolean("noNotif", false);
        sSettings.mKidsMode = prefs.getBoolean("kidsMode", false);
        sSettings.mFullScreen = prefs.getBoolean("fullScreen", BuildType.isKDDI() ? false : true);
        sSettings.mExperimentalFeatures = prefs.getBoolean("experimental", true);
        // Writes the default onion mode, the second array entry, on first run, so the stored
        // preference matches what is read below.
        if (!prefs.contains("onion")) {
            prefs.edit().putString("onion", AppSettings.ONION_MODES[1]).commit();
        }
        sSettings.mOnion = prefs.getString("onion", AppSettings.ONION_MODES[1]);
    }


	/**
	 * Treats a broadcast with no "error" extra, or an empty one, as success; a non-empty error
	 * leaves mAssetsReady unchanged.
	 */
	private BroadcastReceiver mAssetsReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String error = intent.getStringExtra("error");
			if (TextUtils.isEmpty(error)) {
				mAssetsReady = true;
			}
		}
	};


    /**
     * Sets the JVM default locale and updates the base context's resource configuration, so
     * strings loaded afterwards resolve in that language.
     */
    private void setLang(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

	/**
	 * Prints the throwable and ends the process with exit status 1; the thread argument is not
	 * used.
	 */
	public void handleUncaughtException(Thread thread, Throwable e)
    {
		e.printStackTrace();

    	System.exit(1); //kills off the application
    }
}
