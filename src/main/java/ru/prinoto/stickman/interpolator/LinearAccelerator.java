package ru.prinoto.stickman.interpolator;

// Linear acceleration: values grow in the first half and shrink in the second
class LinearAccelerator extends Accelerator {
	private static float FACTOR = 2f; // how fast first frame is bigger the last one
	
	// Number of frames
	LinearAccelerator(int nof, float sum) {
		mValues = new float[nof];
		mSum = sum;
		
		float[] incr = new float[mValues.length / 2 + 1];
		float[] decr = new float[mValues.length / 2];
		
		
		calculateIncreased(incr, mSum / 2);
		calculateDecreased(decr, mSum / 2);
		
		for (int i = 0; i < mValues.length / 2 + 1; i++) {
			mValues[i] = incr[i];
		}
		for (int i = 0; i < mValues.length / 2; i++) {
			mValues[mValues.length / 2 + 1 + i] = decr[i];
		}
		
		checkSum();
	}
	
	private static void calculateDecreased(float[] decr, float sum) {
		int frames = decr.length;
		float start = sum / (frames * FACTOR); 
		float increment = sum - frames * start;
		increment = 2 * increment;
		increment = increment / ((frames - 1) * frames);
		
		float decrementCounter = 0f;
		for (int i = decr.length - 1; i >= 0; i--) {
			decr[i] = start + increment * decrementCounter;
			decrementCounter += 1f;
		}
	}

	private static void calculateIncreased(float[] incr, float sum) {
		int frames = incr.length;
		float start = sum / (frames * FACTOR);
		
		float increment = sum - frames * start;
		increment = 2 * increment;
		increment = increment / ((frames - 1) * frames);
		
		float incrementCounter = 0f;
		for (int i = 0; i < incr.length; i++) {
			incr[i] = start + increment * incrementCounter;
			incrementCounter += 1f;
		}
	}

}
