/*
 * Keeps one-time help flags and event counters in the default shared preferences, opened through a
 * static context when the class loads.
 */
package ru.prinoto.stickman.editor2.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lansatro.commons.utils.StaticContextHolder;

public class HelpUtils {

	private static final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
	public static boolean ON = true;
	
	private static final boolean ENFORCE = false;
	
	private static final String SETT_OFF = "sett_off";
	static {
		// ON is read only here; turnOff stores the flag but leaves ON unchanged for the running
		// process.
		ON = !sPrefs.contains(SETT_OFF);
	}
	
	public static boolean isFirstTime(String eventCode) {
		return !sPrefs.contains(eventCode);
	}
	
	public static void turnOff() {
		sPrefs.edit().putBoolean(SETT_OFF, true).commit();
	}
	
	public static void commitFirstTime(String eventCode) {
		sPrefs.edit().putBoolean(eventCode, true).commit();
	}
	
	/**
	 * Counts are stored as ints, and getInt throws ClassCastException on a key saved as a boolean
	 * by commitFirstTime, so the two must use different codes.
	 */
	public static int increaseEventNumber(String eventCode) {
		int q = sPrefs.getInt(eventCode, 0) + 1;
		sPrefs.edit().putInt(eventCode, q).commit();
		return q;
	}
	
}
