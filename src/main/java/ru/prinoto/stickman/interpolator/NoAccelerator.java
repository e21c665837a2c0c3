package ru.prinoto.stickman.interpolator;

public class NoAccelerator extends Accelerator {
	
	/**
	 * 
	 * @param nof number of frames
	 * @param sum total sum of the values
	 */
	NoAccelerator(int nof, float sum) {
		mValues = new float[nof];		
		mSum = sum;
		calculate();
		checkSum();	
	}
	
	/**
	 * Each value is sum / nof: 4 frames with sum 10 give 2.5 each.
	 */
	private void calculate() {
		int nof = mValues.length;
		for (int i = 0; i < mValues.length; i++) {
			mValues[i] = mSum / (float)nof;
		}
	}
	
	
	/**
	 * The sum check is turned off here, so the constructor's call does nothing.
	 */
	@Override
	protected void checkSum() {};

}
