/*
 * Process-wide BASS audio engine for a soundtrack that is either a music file or a recorded voice
 * clip, held in the current AudioData. The private constructor, reached once through getInstance,
 * opens the output device at the first rate that works, then the recording device. startAtTime
 * stops the active channel and dispatches on the mode to music playback, voice playback or
 * recording. Recording fills the voice buffer through the RECORDPROC callback. Other methods
 * switch modes, load audio from a pcv archive, and write or save the buffer or music file. A
 * channel handle of zero means no channel is open.
 */
package ru.prinoto.stickman.audio;

import android.util.Log;
import android.widget.Toast;

import com.un4seen.bass.BASS;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.prinoto.stickman.StickmanApp;

public class AudioManager {
	/**
	 * Created on the first getInstance call; the synchronized method keeps BASS from being
	 * initialized twice.
	 */
	private static AudioManager sInstance;
		
	private String TAG = "stickman." + getClass().getName();

	public static final int LOW_RATE = 22050;
	public static final int NORMAL_RATE = 44100;
	
	private int mPlaybackChan;
	private int mRecChan;

	/**
	 * The recording callback and startAtTime read this field; setData replaces it.
	 */
	private AudioData mAudioData = new AudioData();
		
	public enum MODE {
		NO,
		MUSIC,
		VOICE
	}
	
	public static String ensureEmbeddedSong(String assetName) {
		// The asset is copied into the music folder only when no file of that name exists there;
		// later calls return the existing path, and an IOException returns null.
		final File dstFile = new File(StickmanApp.MUSIC, assetName + ".ogg");
		if (!dstFile.exists()) {
			try {
				dstFile.createNewFile();
				IOUtils.copy(StickmanApp.sInstance.getAssets().open("music/" + assetName + ".ogg"), new FileOutputStream(dstFile));
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}	
		return dstFile.getAbsolutePath();
	}
	
	private void error(String msg) {
		Toast.makeText(StickmanApp.sInstance, msg, Toast.LENGTH_LONG).show();
	}
	
	public static synchronized AudioManager getInstance() {
		if (sInstance == null) {
			sInstance = new AudioManager();
		}
		return sInstance;
	}

	public static String getMusicFormat(AudioData data) {
		String format = "";
		if (data.mMode == MODE.MUSIC && data.isValid()) {
			// Captures the trailing extension with its dot, so "song.ogg" yields ".ogg"; non-music
			// data, invalid data or a path without an extension gives an empty string.
			Pattern p = Pattern.compile("(\\.\\w+)$");
			Matcher m = p.matcher(data.mMusicPath);
			if (m.find()) {
				format = m.group(1);
			}
		}
		return format;
	}
		
	public static String getMusicFullPath(AudioData data) {
		return data.mMusicPath;
	}
	
	private AudioManager() {
		// The lower rate is tried first and the chosen rate is written into the initial AudioData;
		// if both rates fail, the constructor returns without initializing recording.
		if (BASS.BASS_Init(-1, LOW_RATE, 0)) {
			Log.i(TAG, "using " + LOW_RATE);
			mAudioData.mRate = LOW_RATE;
		}
		else if (BASS.BASS_Init(-1, NORMAL_RATE, 0)) {
			Log.i(TAG, "using " + NORMAL_RATE);
			mAudioData.mRate = NORMAL_RATE;
		}
		else {
			Log.e(TAG, "Can't initialize audio device");
			return;
		}
		if (!BASS.BASS_RecordInit(-1)) {
			error("Can't initialize recording device");
		}
	}
	
	private BASS.RECORDPROC mRecordingCallback = new BASS.RECORDPROC() {
		
		@Override
		public boolean RECORDPROC(int handle, ByteBuffer buf, int length, Object user) {
			// A chunk is copied only when it fits with one byte to spare; returning false tells
			// BASS to stop recording, so a full buffer ends the take.
			if (mAudioData != null && mAudioData.mRecBuf.position() + buf.capacity() + 1 <= mAudioData.mRecBuf.capacity()) {
				mAudioData.mRecBuf.put(buf);
				return true;
			}
			else {
				return false;
			}			
		}
	};

	private void startPlayMusic(long startAtMsec, AudioData data) {
		if (mPlaybackChan == 0) {
			mPlaybackChan = BASS.BASS_StreamCreateFile(data.mMusicPath, 0, 0, 0);
			if (mPlaybackChan == 0) {
				error("Couldn't start playing");
			}
			else {				
				BASS.BASS_ChannelPlay(mPlaybackChan, true);
				// Playback is started from the beginning and then moved, with BASS converting
				// seconds to bytes for this stream's format.
				final long startBytes = BASS.BASS_ChannelSeconds2Bytes(mPlaybackChan, startAtMsec / 1000d);
				BASS.BASS_ChannelSetPosition(mPlaybackChan, startBytes, BASS.BASS_POS_BYTE);
			}
		}
	}
	
	private void startPlayVoice(long startAtMsec) {
		if (mPlaybackChan == 0) {
			mAudioData.mRecBuf.position(0);
			// The stream is built from the whole buffer, header included, so BASS reads the format
			// from the WAV header; the later seek adds the header length to the converted offset.
			mPlaybackChan = BASS.BASS_StreamCreateFile(mAudioData.mRecBuf, 0, mAudioData.mRecBuf.limit(), 0);
			if (mPlaybackChan == 0) {
				error("Couldn't start playing");
			}
			else {
				BASS.BASS_ChannelPlay(mPlaybackChan, true);
				final long startBytes = BASS.BASS_ChannelSeconds2Bytes(mPlaybackChan, startAtMsec / 1000d);
				BASS.BASS_ChannelSetPosition(mPlaybackChan, (int) startBytes + AudioData.WAV_HEADER_LENGTH, BASS.BASS_POS_BYTE);
			}
		}
	}
	
	private void startRecording(long startAtMsec) {
		if (mRecChan == 0) {
			// Records at the clip's rate, in mono, with default BASS flags, feeding
			// mRecordingCallback.
			mRecChan = BASS.BASS_RecordStart(mAudioData.mRate, 1, 0, mRecordingCallback, 0);
			if (mRecChan == 0) {
				error("Couldn't start recording");
				return;
			}
		}
		// Each start overwrites from the chosen time: at 22050 Hz, 2000 ms maps to 88200 bytes, so
		// writing resumes at index 88244, just after the header.
		final long startBytes = BASS.BASS_ChannelSeconds2Bytes(mRecChan, startAtMsec / 1000d) + AudioData.WAV_HEADER_LENGTH;
		mAudioData.mRecBuf.position((int) startBytes);
	}
	
	public void destroy() {		
		BASS.BASS_RecordFree();
		BASS.BASS_Free();
	}
	
	public AudioData getData() {
		return mAudioData;
	}
	
	public MODE getMode() {
		return mAudioData.mMode;
	}
		
	public String getMusicFullPath() {
		return mAudioData.mMusicPath;
	}
	
	public boolean hasMusicSelected() {
		return mAudioData.mMusicPath != null;
	}
	
	public boolean hasNothing() {
		// A null current clip also counts as having nothing.
		return mAudioData == null || mAudioData.mMode == MODE.NO;
	}
		
	public boolean hasVoiceRecorded() {
		return mAudioData.mMode == MODE.VOICE && mAudioData.isValid();
	}
	
	public boolean isPlayingOrRecording() {
		return mRecChan != 0 || mPlaybackChan != 0;
	}
	
	public void loadMusicFromArchive(String pathToPcv, final String fileName) throws IOException {
		loadMusicFromArchive(pathToPcv, fileName, mAudioData);
	}
	
	public void loadMusicFromArchive(String pathToPcv, final String fileName, AudioData data) throws IOException {
		ZipUtils.unpack(pathToPcv, fileName, StickmanApp.MUSIC);
		setModeMusic(StickmanApp.MUSIC + "/" + fileName, data);
	}
		
	public void loadRecordedVoice(String pathToPcv, final String fileName, AudioData data) throws IOException {
		setModeVoice(true, 0, data);
		// setModeVoice with length 0 allocates nothing; the buffer is then sized to the archived
		// file, which already carries its own header.
		final ByteArrayOutputStream byteStream = ZipUtils.fetchFileAsByteArray(pathToPcv, fileName);
		data.initRecordBuffer(byteStream.size(), true);
		data.mRecBuf.position(0);
		data.mRecBuf.put(byteStream.toByteArray());
		// Position is left just past the header, where recording would write next.
		data.mRecBuf.position(AudioData.WAV_HEADER_LENGTH);
	}
	
	/**
	 * Saves to storage, not to pcv
	 * @param data
	 * @param dest
	 * @returns path or null
	 */
	public String saveVoice(AudioData data, File dest) {
		String savedTo = null;
		// The millisecond timestamp makes each saved file name different; the whole buffer from
		// byte 0, header included, is written, and an IOException yields null.
		final File file = new File(dest, "voice" + System.currentTimeMillis() + ".wav");
		try {
			file.createNewFile();
			FileOutputStream os = new FileOutputStream(file);
			FileChannel channel = os.getChannel();
			data.mRecBuf.position(0);
			channel.position(0);
			channel.write(data.mRecBuf);
			channel.close();
			savedTo = file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return savedTo;
	}
	
	public void setData(AudioData data) {
		// stopAll runs before the swap because the recording callback writes into whatever
		// mAudioData refers to.
		stopAll();
		mAudioData = data;
	}
	
	/**
	 * Just set music mode with the file
	 */
	public void setModeMusic(String path, AudioData data) {
		// A null or missing path throws IllegalStateException before any field changes; on
		// success, any voice buffer is dropped.
		if (path == null || !new File(path).exists()) {
			throw new IllegalStateException("illegal file name: either null or doesn't exists");
		}
		data.mMusicPath = path;
		data.mRecBuf = null;
		data.mMode = MODE.MUSIC;
	}
	
	/**
	 * Nullify data
	 */
	public void setModeNoAudio(AudioData data) {
		stopAll();
		data.mMusicPath = null;
		data.mRecBuf = null;
		data.mMode = MODE.NO;
	}
	
	/**
	 * Applies to the current audio data
	 */
	public void setModeVoice(boolean allocateBuf, long bufLenMsedc) {
		stopAll();	
		setModeVoice(allocateBuf, bufLenMsedc, mAudioData);
	}
	
	/**
	 * @param data where to apply
	 */
	public void setModeVoice(boolean allocateBuf, long bufLenMsedc, AudioData data) {
		data.mMusicPath = null;
		data.mMode = MODE.VOICE;
		// Without allocation, or with a non-positive length, the existing buffer is kept as it is.
		if (allocateBuf && bufLenMsedc > 0) {
			data.initRecordBuffer(bufLenMsedc);
		}
	}
	
	public void startAtTime(long msec, boolean recording) {
		stopAll();
		
		switch (mAudioData.mMode) {
		case VOICE:
			if (recording) {
				startRecording(msec);
			}
			else {
				startPlayVoice(msec);
			}
			break;
		case MUSIC:
			startPlayMusic(msec, mAudioData);
			break;
		default:
			break;
		}
	}
	
	public void stopAll() {
		// Stops at most one channel per call, and an open recording channel takes precedence over
		// playback.
		if (mRecChan != 0) {
			stopRecording();
		}
		else if (mPlaybackChan != 0) {
			stopPlaying();
		}
	}
	
	public void stopPlaying() {
		// Resetting the handle to zero lets the start methods open a new channel.
		BASS.BASS_ChannelStop(mPlaybackChan);
		mPlaybackChan = 0;
	}
	
	public void stopRecording() {
		BASS.BASS_ChannelStop(mRecChan);
		mRecChan = 0;
	}
	
	public void writeAudioBuffer(OutputStream os) throws IOException {
		BASS.BASS_ChannelStop(mRecChan);
		writeAudioBuffer(os, mAudioData);
	}
	
	public void writeAudioBuffer(OutputStream os, AudioData data) throws IOException {
		BASS.BASS_ChannelStop(mRecChan);
		// Writes from byte 0 up to the buffer's limit, header included; the recording channel is
		// stopped first so the callback no longer appends.
		data.mRecBuf.position(0);
		final WritableByteChannel ch = Channels.newChannel(os);
		ch.write(data.mRecBuf);
		Log.e(TAG, "writing buffer: " + data.mRecBuf.capacity());
	}
	
	@Deprecated
	/**
	 * Does not fill header
	 * @param os
	 * @throws IOException
	 */
	public void writeMusic(OutputStream os) throws IOException {
		writeMusic(os, mAudioData);
	}
	
	/**
	 * Does not fill header
	 * @param os
	 * @throws IOException
	 */
	public void writeMusic(OutputStream os, AudioData data) throws IOException {
		// Copies the music file's bytes unchanged, with no header added.
		final File file = new File(data.mMusicPath);
		final FileInputStream fis = new FileInputStream(file);
		IOUtils.copyLarge(fis, os);
	}
		
}
