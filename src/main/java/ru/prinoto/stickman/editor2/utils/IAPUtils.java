/*
 * Detects which of two related apps is installed. It unlocks features when the paid package is
 * signed with the same key as this app. It also asks the free app's receiver for purchase data by
 * broadcast.
 */
package ru.prinoto.stickman.editor2.utils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.lansatro.commons.utils.StaticContextHolder;

public class IAPUtils {
	
	private static final String TAG = "skeleton.IAPUtils";
	
	public static final String STICKMAN_FREE_PKG = "ru.prinoto.stickman";
	public static final String STICKMAN_PAID_PKG = "com.lansatro.animation";
	
	public static final String REQUEST_BROADCAST = "ru.prinoto.stickman.iap.request";
	public static final String ANSWER_BROADCAST = "ru.prinoto.stickman.iap.answer";
	public static final String STICKMAN_IAP_PULL_FILTER =	"ru.prinoto.stickman.utils.IAPReceiver";
	public static final String STICKMAN_IAP_PULL_ACTIVITY =	"ru.prinoto.stickman.utils.RestoreIAPActivity";
	
	public static final String EXTRA_IAPS = "iaps";
	
	public enum STICKMAN_STATE { FREE, PAID, TOO_OLD, NONE };
	
	/**
	 * The paid package is checked first and wins even if the free one is also present. The free
	 * one counts only from version code 105, otherwise it gives TOO_OLD, and NONE is returned when
	 * neither exists.
	 */
	public static STICKMAN_STATE isStickmanInstalled() {
		STICKMAN_STATE paidInstalled;
		PackageManager packageManager = StaticContextHolder.mCtx.getPackageManager();

		try {
		    packageManager.getPackageInfo(STICKMAN_PAID_PKG, PackageManager.GET_META_DATA);
		    paidInstalled = STICKMAN_STATE.PAID;
		} catch (PackageManager.NameNotFoundException e) {
			
			Log.d(TAG, "no paid version");
			
			try {
			    PackageInfo info = packageManager.getPackageInfo(STICKMAN_FREE_PKG, PackageManager.GET_META_DATA);
			    paidInstalled = info.versionCode >= 105 ? STICKMAN_STATE.FREE : STICKMAN_STATE.TOO_OLD;  // we need 105+
			} catch (PackageManager.NameNotFoundException e1) {
				Log.d(TAG, "no free version");
				paidInstalled = STICKMAN_STATE.NONE;
			}
		}
		
		return paidInstalled;
	}
	
	public static boolean migrateFromPaid(final Runnable r) {
		PackageManager pm = StaticContextHolder.mCtx.getPackageManager();
		// The literal names the same package as STICKMAN_PAID_PKG; the result is SIGNATURE_MATCH
		// only when that package is installed and both apps are signed alike.
		boolean paidPresent = pm.checkSignatures(StaticContextHolder.mCtx.getPackageName(), 
				"com.lansatro.animation") == PackageManager.SIGNATURE_MATCH;
		
		if (paidPresent) {
			Toast.makeText(StaticContextHolder.mCtx, "unlocked via paid version", Toast.LENGTH_SHORT).show();
			// The callback runs right away on the calling thread, after the toast is queued.
			r.run();
			return true;
		}
		
		return false;
	}
	
	public static void sendMigrateIAPRequest() {
		Intent i = new Intent(REQUEST_BROADCAST);
		// Setting the class name makes the broadcast explicit, so only that receiver component in
		// the free package gets it.
		i.setClassName(STICKMAN_FREE_PKG, STICKMAN_IAP_PULL_FILTER);
		StaticContextHolder.mCtx.sendBroadcast(i);
	}
	
}
