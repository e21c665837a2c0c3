/*
 * Produces per-frame value tables between two endpoints, choosing the curve by name.
 */
package ru.prinoto.stickman.interpolator;

public class Easing {
	
	public static final String NO = "no";
	public static final String CUBIC_IN_OUT = "cubic_in_out";
	public static final String CUBIC_OUT = "cubic_out";
	public static final String CUBIC_IN = "cubic_in";
	
	/**
	 * Any name other than cubic_in_out, including cubic_in and cubic_out, falls back to the linear
	 * table.
	 */
	public static float[] make(String auberration, float from, float to, int frames) {
		if (CUBIC_IN_OUT.equals(auberration)) {
			return cubicInOut(from, to, frames);
		}
		else return no(from, to, frames);
	}

	
	private static float[] cubicInOut(float from, float to, int frames) {
		float[] place = new float[frames];
		place[0] = from;
		place[frames - 1] = to;
		float diff = to - from;
		float diff2 = frames / 2f;
		for (int i = 0; i < frames - 1; i++) {
			 // v runs from 0 up to about 2: below 1 the curve eases in cubically to the midpoint,
			 // above 1 it eases out, and the last slot keeps to.
			 float v = i / diff2;
			 float r;
			 if (v < 1) {
				r = diff / 2 * v * v * v + from;
			 }
			 else {
				 v -= 2;
				 r = diff / 2 * (v * v * v + 2) + from;
			 }
			 place[i] = r;
		}
		return place;
	}

	private static float[] no(float from, float to, int frames) {
		float[] place = new float[frames + 1];
		// Splits the range into frames+1 steps, so from 0 to 10 with frames 4 the table is
		// 0,2,4,6,8.
		float diff = (to - from) / (frames + 1);
		for (int i = 0; i < frames + 1; i++) {
			place[i] = i * diff + from;
		}
		return place;
	}

}
