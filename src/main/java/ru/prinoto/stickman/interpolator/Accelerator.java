/*
 * Keeps per-frame values that subclasses fill so they add up to mSum, and answers single-value and
 * running-total lookups over them.
 */
package ru.prinoto.stickman.interpolator;

import com.google.inject.internal.Preconditions;

abstract class Accelerator {
	protected float[] mValues;
	protected float mSum;
	
	protected void checkSum() {
		// sum of values must be equal to given sum
		float sum = 0;
		for (float v : mValues) {
			sum += v;
		}
		
		String s = sum + "   " + mSum;
		// Allows a drift under 0.1 for float rounding; the failure message carries both sums.
		Preconditions.checkState(Math.abs(sum - mSum) < 1e-1, s);
	}
	
	/**
	 * Running total through index id inclusive, so id 0 gives mValues[0].
	 */
	public float getIntegralValue(int id) {
		float res = 0;
		for (int i = 0; i < id; i++) {
			res += mValues[i];
		}
		
		res += mValues[id];
		return res;
	}
	
	public float getValue(int id) {
		return mValues[id];
	}
	
	@Override
	public String toString() {
		String res = "Sum: " + mSum;		
		for (int i = 0; i < mValues.length; i++) {
			res += (" " + mValues[i]);
		}
		return res + "\n\n";
	}

}
