/*
 * Holds app-wide feature flags, time units in seconds, menu item ids and a dim colour as interface
 * constants. Several flags are computed from the build type when the interface is initialised. The
 * voice flag queries the application's package manager, so StickmanApp.sInstance must already be
 * set before any of these constants is first read.
 */
package ru.prinoto.stickman.utils;

import android.content.pm.PackageManager;
import android.graphics.Color;

import com.lansatro.commons.utils.BuildType;

import ru.prinoto.stickman.StickmanApp;

public interface Constants {

    /**
     * Derived from the build flavour once, at interface initialisation, so each value stays fixed
     * for the life of the process.
     */
    boolean NO_VIOLENCE = BuildType.isKDDI();

    boolean USE_FEATURE_SHARE = BuildType.isGplayFree() || BuildType.isGPlayPaid();

    boolean CENSORSHIP = !BuildType.isAmazon();

	public static enum MenuType {
		EDIT
	}

	public static final boolean DEBUG = false;
	public static final boolean FREE = false;
	public static final boolean USE_CAMERA = false;
	public static final boolean USE_EXPANSION = false;
	public static final boolean USE_FIREBASE_EXPANSION = false;
	public static final boolean USE_FEATURE_RECORD_VOICE = true;
	/**
	 * Reads the static application instance during initialisation and is true only when the device
	 * reports a microphone feature.
	 */
	public static final boolean USE_VOICE_REC =
			StickmanApp.sInstance.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_MICROPHONE);
	/**
	 * Show everywhere a 'close' button.
	 */
	public static final boolean USE_CLOSE_BTNS_FRAGS = true;
	public static final boolean USE_FIREBASE_CHANNELS = true;

	public static final boolean KDDI_DEBUG_FLAG = false;

    public static final long MIN_IN_SEC = 60;
    public static final long HOUR_IN_SEC = 3600;
    /**
     * 86400 = 24 × 3600.
     */
    public static final long DAY_IN_SEC = 86400;
	
	/**
	 * Ids run from 0 to 18 with no repeats across the context menu, editor and texture groups. A
	 * new id needs a value outside that range to stay distinct.
	 */
	public static final int CTX_MENU_EDIT_NODES = 0;
	public static final int CTX_MENU_TRANSFORM = 1;
	public static final int CTX_MENU_EDIT = 2;
	public static final int CTX_MENU_FLIP = 3;
	public static final int CTX_MENU_DETACH_FROM_MASTER = 4;
	public static final int CTX_MENU_DETACH_SLAVE = 5;
	public static final int CTX_MENU_DELETE = 6;
	public static final int CTX_MENU_SAY = 7;
	public static final int CTX_MENU_FACE = 8;
	public static final int CTX_REARRANGE_UP = 9;
	public static final int CTX_REARRANGE_DOWN = 10;
	public static final int CTX_REARRANGE = 11;
	public static final int CTX_PROPERTIES = 12;
	
	public static final int EDITOR_DEL_POINT = 13;
	public static final int EDITOR_ADD_POINT = 14;
	public static final int EDITOR_EDIT_POINT = 15;
	public static final int EDITOR_RESET_EDGE = 16;
	public static final int EDITOR_DEL_EDGE = 17;

	public static final int CTX_EDIT_TEXTURE = 18;
	
	/**
	 * ARGB hex with alpha 0x88, about 53% opaque, over a near-black grey.
	 */
	public static final int DIM_COLOR = Color.parseColor("#88111111");
	
	public static final int MAX_ITEMS_UNLOCKED_PER_DAY = 5;
}
