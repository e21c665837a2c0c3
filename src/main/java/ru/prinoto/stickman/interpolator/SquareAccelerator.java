package ru.prinoto.stickman.interpolator;

import android.util.Log;

public class SquareAccelerator extends Accelerator {
	
	/**
	 * 
	 * @param nof number of frames
	 * @param sum total sum of the values
	 */
	SquareAccelerator(int nof, float sum) {
		mValues = new float[nof];		
		mSum = sum;
		calculate();
		checkSum();	
	}
	
	private void calculate() {
		int nof = mValues.length;
		// geometric progression: a0 * splitter ^ n
		float a0 = mSum / (nof * 4);
		// nof / 2 is integer division: 5 frames give fn = sum / 2.
		float fn = mSum / (nof / 2);
		Log.d("!>>>>", a0 + " " + fn);
		
		float splitter = (mSum - a0) / (mSum - fn);
		// Exponents run 1..nof, so the first value is a0 · splitter, not a0.
		for (int i = 1; i < mValues.length + 1; i++) {
			mValues[i - 1] = (float) (a0 * Math.pow(splitter, i));
		}
		
		Log.d("!!!", this.toString());
	}

}
