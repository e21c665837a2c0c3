/*
 * Static wrapper around the Chartboost SDK for a single interstitial location, "Leaderboard". init
 * has to run before the others: it starts the SDK, installs a delegate that reports load failures
 * to AdsUtils, and forwards onCreate. doLoad then caches the ad, isLoaded checks for it and show
 * displays it. The remaining methods forward the host activity's lifecycle and back presses.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import ru.prinoto.stickman.utils.AdsUtils;

public class InterstitialCallback {

	/**
	 * Public mutable switch; when false, init, doLoad, show and onDestroy do nothing and
	 * onBackPressed returns false, while the other forwards still call the SDK.
	 */
	public static boolean CHARTBOOST = true;

	public static void init(final Activity ctx) {
		if (CHARTBOOST) {
			Chartboost.startWithAppId(ctx, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
			Chartboost.setLoggingLevel(CBLogging.Level.ALL);
			Chartboost.setDelegate(new ChartboostDelegate() {
				@Override
				public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
	                // A failed load is reported to AdsUtils as not shown and logged with the
	                // location and error name.
	                AdsUtils.onInterstitialShown(false);
	                Log.e("Chartboost", "DID FAIL TO LOAD INTERSTITIAL '" + (location == null?"null":location) + " Error: " + error.name());
				}
			});
			Chartboost.onCreate(ctx);
		}
	}
	
	public static void doLoad(final Activity ctx) {
		if (CHARTBOOST) {
			Chartboost.cacheInterstitial("Leaderboard");
		}
	}
	
	public static boolean isLoaded() {
		return Chartboost.hasInterstitial("Leaderboard");
	}
	
	public static void show(final Activity ctx) {
		if (CHARTBOOST) {
			Chartboost.showInterstitial("Leaderboard");
		}
	}
	
	// lifecycle events

	
	public static void onStart(Activity a) {
		Chartboost.onStart(a);
	}
	
	public static void onStop(Activity a) {
		Chartboost.onStop(a);
	}
	
	public static void onDestroy(Activity a) {
		if (CHARTBOOST) {
			Chartboost.onDestroy(a);
		}
	}
	
	public static void onPause(Activity a) {
		Chartboost.onPause(a);
	}
	
	public static void onResume(Activity a) {
		Chartboost.onResume(a);
	}
	
	public static boolean onBackPressed() {
		// True means the SDK handled the back press, so the caller must skip default handling.
		return CHARTBOOST ? Chartboost.onBackPressed() : false;
	}
	
}
