/*
 * Builds a fixed table of scene sizes once, when the class loads, and looks entries up by id, by
 * exact dimensions, or by the current screen orientation. The table needs the application context
 * to be set before first use, because the names come from string resources. Its full-screen
 * entries are the screen's dimensions divided by the screen multiplier. The list order matters
 * because getSizes treats the id constants as list indices.
 */
package ru.prinoto.stickman.units;

import android.content.Context;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.StickmanApp;

public class SceneSize {

    public static final int LARGE_P = 1;
	public static final int MEDIUM_P = 2;
	public static final int SMALL_P = 3;
	public static final int FULL_SCREEN_P = 4;
	public static final int LARGE_L = 5;
	public static final int MEDIUM_L = 6;
	public static final int SMALL_L = 7;
	public static final int FULL_SCREEN_L = 8;
	public static final int FULL_SCREEN_L_PADDED = 9;
    public static final int HD_READY = 10;

	public int w;
	public int h;
	public String mName;
	public int id;
	
	/**
	 * Entry order is id order, so the entry with id N sits at index N-1; getSizes and the copy for
	 * id 9 depend on this.
	 */
	public static List<SceneSize> sSizes = new LinkedList<SceneSize>();
	
	static {
		Context ctx = StickmanApp.sInstance;
		
		sSizes.add(new SceneSize(1, 480, 640, ctx.getString(R.string.size_large_p)));
		sSizes.add(new SceneSize(2, 320, 480, ctx.getString(R.string.size_med_p)));
		sSizes.add(new SceneSize(3, 240, 320, ctx.getString(R.string.size_small_p)));

		// Full-screen portrait is width = short side and height = long side, each divided by the
		// multiplier; for example, 1080x1920 with multiplier 2 gives 540x960.
		sSizes.add(new SceneSize(4,
			(int) (ScrProps.minDim()*1.f/ScrProps.getMultiplier()),
		(int)(ScrProps.maxDim()*1.f/ScrProps.getMultiplier()), ctx.getString(R.string.size_full_scr)));
		
		sSizes.add(new SceneSize(5, 640, 480, ctx.getString(R.string.size_large_l)));
		sSizes.add(new SceneSize(6, 480, 320, ctx.getString(R.string.size_med_l)));
		sSizes.add(new SceneSize(7, 320, 240, ctx.getString(R.string.size_small_l)));

		sSizes.add(new SceneSize(8,
			(int)(ScrProps.maxDim()*1.f/ScrProps.getMultiplier()),
			(int)(ScrProps.minDim()*1.f/ScrProps.getMultiplier()), ctx.getString(R.string.size_full_scr)));

		// one more size for default-sized scenes on all devices
		SceneSize def = new SceneSize(9, sSizes.get(7).w, sSizes.get(7).h, ctx.getString(R.string.size_default));
		sSizes.add(def);

        sSizes.add(new SceneSize(10, 1280, 720, ctx.getString(R.string.size_hd)));
	}
	
	public SceneSize(int id, int w, int h, String name) {
		this.w = w;
		this.h = h;
		this.mName = name;
		this.id = id;
	}
	
	/**
	 * Returns the first entry whose id matches, or null when no entry has it.
	 */
	public static SceneSize findById(int id) {
		for (SceneSize s: sSizes) {
			if (s.id == id) {
				return s;
			}
		}
		return null;
	}

    /**
     * Returns the first list entry that matches both width and height, so 540x960 yields
     * FULL_SCREEN_L ahead of the padded copy with the same numbers. Unmatched dimensions get a new
     * object with id 0 that is not added to the list.
     */
    public static SceneSize findSize(int w, int h) {
        // trying to find size with given parameters
        int id = -1;
        for (int i = 0; i < sSizes.size(); i++) {
            if (sSizes.get(i).w == w && sSizes.get(i).h == h) {
                id = i;
                break;
            }
        }

        SceneSize other = id == -1 ? new SceneSize(0, w, h, "Another") : sSizes.get(id);

        return other;
    }

	public static SceneSize getDefault() {
		// just two default sizes
		final SceneSize ret;
		// Only phones held in portrait get the portrait full screen; tablets get the landscape one
		// in either orientation.
		boolean vertical = !ScrProps.isLandscape() && !EnvUtils.isTablet();
		if (vertical) {
			ret = findById(FULL_SCREEN_P);
		} else {
			ret = findById(FULL_SCREEN_L);
		}
		return ret;
	}
	
	public static SceneSize getFullScreen() {
		if (ScrProps.isLandscape()) {
			return findById(FULL_SCREEN_L);
		} else {
			return findById(FULL_SCREEN_P);
		}
	}
	
	public static List<SceneSize> getSizes() {
		// sizes of the current orientation
		int from = ScrProps.isLandscape() ? SceneSize.FULL_SCREEN_P : 0;
		int to = ScrProps.isLandscape() ? SceneSize.FULL_SCREEN_L : SceneSize.FULL_SCREEN_P;

		return sSizes.subList(from, to);
	}
	
	/**
	 * Equality uses only width and height, so id 8 and id 9 compare equal, and the argument is
	 * cast without a type check.
	 */
	public boolean equals(Object another) {
		SceneSize s = (SceneSize)another;
		return s.h == this.h && s.w == this.w;
	}
	
}
