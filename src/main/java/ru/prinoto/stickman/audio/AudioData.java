/*
 * Holds one clip's audio, either a music file path or a direct little-endian buffer of 16-bit mono
 * PCM laid out as a WAV file, with mMode telling which is in use. initRecordBuffer writes the
 * 44-byte header and sizes the data area; isValid, thriftyClone and toString read the fields
 * according to the mode.
 */
package ru.prinoto.stickman.audio;

import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioData {
	
	private String TAG = "stickman." + getClass().getName();
	
	public String mMusicPath;
	
	public AudioManager.MODE mMode = AudioManager.MODE.NO;
	public int mRate = AudioManager.NORMAL_RATE;
	
	public static final int WAV_HEADER_LENGTH = 44;
	public ByteBuffer mRecBuf;
	
	void initRecordBuffer(int bufLen, boolean bufferHasHeader) {		
		Log.i(TAG, "Allocated " + bufLen + " for audio buffer");
		// When the caller's length already includes a header, no extra 44 bytes are added, but the
		// header is still written over the first 44 bytes.
		mRecBuf = ByteBuffer.allocateDirect((bufferHasHeader ? 0 : WAV_HEADER_LENGTH) + bufLen);
		mRecBuf.order(ByteOrder.LITTLE_ENDIAN);
		mRecBuf.position(0);
		
		mRecBuf.put(new byte[]{'R','I','F','F',0,0,0,0,'W','A','V','E','f','m','t',' ',16,0,0,0});
		mRecBuf.putShort((short) 1);
		mRecBuf.putShort((short) 1); // 1 channel
		mRecBuf.putInt(mRate);
		mRecBuf.putInt(mRate * 2);
		mRecBuf.putShort((short) 2); 
		mRecBuf.putShort((short) 16);
		mRecBuf.put(new byte[]{'d','a','t','a',0,0,0,0});

		// The RIFF size is capacity minus 8 and the data size is capacity minus 44: at 22050 Hz
		// for 1000 ms, bufLen 44101 gives capacity 44145, RIFF 44137 and data 44101.
		mRecBuf.putInt(4, mRecBuf.capacity() - 8);
		mRecBuf.putInt(40, mRecBuf.capacity() - 44);
		mRecBuf.position(0);
	}
	
	void initRecordBuffer(long lengthMsecs) {
		Log.i(TAG, "Allocated audio buffer for " + lengthMsecs + " msec");
		
		// Two bytes per mono 16-bit sample, plus one; for example, 22050 Hz for 1500 ms gives
		// 66151.
		int bufLen = (int) (mRate * (lengthMsecs / 1000f) * 2) + 1;
		initRecordBuffer(bufLen, false);
	}
	
	public boolean isValid() {
		boolean isValid = true;
		// MODE.NO is always valid; only the voice and music modes check their data.
		if (mMode == AudioManager.MODE.VOICE) {
			isValid = mRecBuf != null && mRecBuf.capacity() > 0;
		}
		else if (mMode == AudioManager.MODE.MUSIC) {
			isValid = mMusicPath != null && new File(mMusicPath).exists();
		}
		return isValid;
	}
	
	/**
	 * Shallow clone; the audio buffer is shared, not copied.
	 */
	public AudioData thriftyClone() {
		final AudioData ad = new AudioData();
		ad.mMode = mMode;
		ad.mRate = mRate;
		ad.mRecBuf = mRecBuf;
		ad.mMusicPath = mMusicPath;
		return ad;
	}
	
	@Override
	public String toString() {
		String str = "";
		if (mMode == AudioManager.MODE.VOICE) {
			str = "voice, buf len: " + (mRecBuf == null ? "null" : mRecBuf.capacity());
		}
		else if (mMode == AudioManager.MODE.MUSIC) {
			str = "music, path " + mMusicPath;
		}		
		return str;
	}
}
