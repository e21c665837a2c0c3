/*
 * Splits a total into per-frame amounts that rise by a constant step over the first half and fall
 * symmetrically over the second, each half carrying half the total.
 */
package ru.prinoto.stickman.interpolator;

// Linear acceleration: values grow in the first half and shrink in the second
class LinearAccelerator extends Accelerator {
	private static float FACTOR = 2f; // how fast first frame is bigger the last one
	
	// Number of frames
	LinearAccelerator(int nof, float sum) {
		mValues = new float[nof];
		mSum = sum;
		
		// An odd count gives the extra value to the rising half, so 5 frames become 3 rising and 2
		// falling.
		float[] incr = new float[(mValues.length + 1) / 2];
		float[] decr = new float[mValues.length / 2];
		
		
		calculateIncreased(incr, mSum / 2);
		calculateDecreased(decr, mSum / 2);
		
		for (int i = 0; i < incr.length; i++) {
			mValues[i] = incr[i];
		}
		for (int i = 0; i < decr.length; i++) {
			mValues[incr.length + i] = decr[i];
		}
		
		checkSum();
	}
	
	private static void calculateDecreased(float[] decr, float sum) {
		int frames = decr.length;
		// The smallest value is half the average, and the step makes the series add up to sum: 3
		// frames with sum 6 give start 1, step 1, values 1,2,3. A single frame just gets sum.
		float start = frames > 1 ? sum / (frames * FACTOR) : sum; 
		float increment = sum - frames * start;
		increment = 2 * increment;
		increment = increment / Math.max((frames - 1) * frames, 1);
		
		float decrementCounter = 0f;
		// Filling from the end puts the largest value first.
		for (int i = decr.length - 1; i >= 0; i--) {
			decr[i] = start + increment * decrementCounter;
			decrementCounter += 1f;
		}
	}

	private static void calculateIncreased(float[] incr, float sum) {
		int frames = incr.length;
		float start = frames > 1 ? sum / (frames * FACTOR) : sum;
		
		float increment = sum - frames * start;
		increment = 2 * increment;
		increment = increment / Math.max((frames - 1) * frames, 1);
		
		float incrementCounter = 0f;
		for (int i = 0; i < incr.length; i++) {
			incr[i] = start + increment * incrementCounter;
			incrementCounter += 1f;
		}
	}

}
