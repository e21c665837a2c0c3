/*
 * Lets the user attach audio to the current scene: a recorded voice track, a bundled song or a
 * music file, with preview playback over the animation. onCreate shows the scene in the preview
 * widget and gives its audio data to the shared AudioManager singleton. It then posts prepare
 * requests to a background HandlerThread, which does the scene preparation off the UI thread and
 * hands mode changes and view updates back through runOnUiThread. The SoundMethodDialog feeds the
 * user's choice of audio into that same thread, and a UI-thread handler passed to Preview moves
 * the seek bar and stops playback.
 */
package ru.prinoto.stickman.audio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;

import java.util.LinkedList;
import java.util.List;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.Preview;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.AudioUtils;
import ru.prinoto.stickman.utils.Constants;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;

public class SoundMakerActivity extends Preview implements View.OnClickListener {

	private static final String TAG = "SoundMakerActivity";
	/**
	 * Request code the dialog fragment passes to the file picker and checks again in its own
	 * onActivityResult.
	 */
	private static final int PICK_MUSIC_REQUEST = 99;
	
	/**
	 * Set once in onCreate; its mAudioData is the object the AudioManager mode setters and the
	 * delete action write into.
	 */
	private Scene mSrcScene;
	/**
	 * Same singleton instance the dialog gets, so mode and recorded or selected state are shared
	 * between the two.
	 */
	private AudioManager mAudioManager = AudioManager.getInstance();

	@InjectView(R.id.rec_lay) private LinearLayout mDashboard;
	@InjectView(R.id.recaudio) private ImageButton mRecordButton;
	@InjectView(R.id.stopaudio) private ImageButton mStopButton;
	@InjectView(R.id.playaudio) private ImageButton mPlayButton;
	@InjectView(R.id.audio_apply) private ImageButton mAudioApply;
	@InjectView(R.id.audio_select_btn) private ImageButton mSelect;
	@InjectView(R.id.audioseek) private SeekBar mSeeker;
	@InjectView(R.id.sound_prepare_lab) private TextView mPrepareLab;

	private SoundMethodDialog mMethodFrag;

	/**
	 * Created and started in the constructor, so the worker exists before onCreate posts to it; it
	 * is quit in onDestroy.
	 */
	private UpdatesThread mUpdatesThread;

	private class UpdatesThread extends HandlerThread {

		/**
		 * Assigned only in onLooperPrepared on the worker thread; while it is still null, the
		 * prepare helpers drop their request without sending anything.
		 */
		private Handler mHandler;

		public UpdatesThread(String name) {
			super(name);
		}

		/**
		 * Message codes 1, 2 and 3 are dispatched in handleMessage to doPrepareScene,
		 * doPrepareMusic and doPrepareVoice.
		 */
		private void prepareScene() {
			if (mHandler != null) {
				mHandler.obtainMessage(1).sendToTarget();
			}
		}
		
		private void prepareMusic(String path) {
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage(2);
				msg.obj = path;
				msg.sendToTarget();
			}
		}
		
		/**
		 * The flag is boxed into msg.obj and unboxed by the cast in handleMessage; the dialog's
		 * voice button sends true, and onCreate sends false when a voice track already exists.
		 */
		private void prepareVoice(boolean initBuf) {
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage(3);
				msg.obj = initBuf;
				msg.sendToTarget();
			}
		}

		@Override
		protected void onLooperPrepared() {
			mHandler = new Handler(getLooper()) {
				@Override
				public void handleMessage(Message msg) {

					if (msg.what == 1) {
						doPrepareScene();
					} else if (msg.what == 2){
						doPrepareMusic(msg.obj.toString());
					} else if (msg.what == 3) {
						doPrepareVoice((boolean)msg.obj);
					}
				}
			};
		}

		/**
		 * Does nothing unless preparation has already produced a movie scene. The single looper
		 * handles messages in the order they were posted, so the scene message that onCreate sends
		 * first runs before this one.
		 */
		private void doPrepareMusic(final String path) {
			if (mPreviewWidget.getScene().isMovie() == false) {
				return;
			}
			// The audio manager and the views are changed on the UI thread, not on the worker.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AudioData data = mSrcScene.mAudioData;
					mAudioManager.setModeMusic(path, data);
					mAudioManager.setData(data);
					updateUIState();
				}
			});
		}
		
		private void doPrepareVoice(final boolean initBuf) {
			if (mPreviewWidget.getScene().isMovie() == false) {
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The voice track length is the scene's whole playback time in milliseconds.
					long duration = Scene.playtimeInMs(mPreviewWidget.getScene());
					mAudioManager.setModeVoice(initBuf, duration);
					updateUIState();
				}
			});
		}

		/**
		 * preparePreview runs here on the worker thread, not the UI thread. An early return skips
		 * the rebuild when the scene is already a movie.
		 */
		private void doPrepareScene() {

			if (mHandler == null) {
				return;
			}
			if (mPreviewWidget.getScene().isMovie()) {
				return;
			}

			preparePreview(mSceneManager.getCurrentScene());
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// If preparation did not produce a movie, the activity shows an error and
					// closes; otherwise the buttons are refreshed and the viewport is refitted to
					// the prepared scene.
					if (!mPreviewWidget.getScene().isMovie()) {
						Toast.makeText(SoundMakerActivity.this, com.lansatro.newvp.R.string.error, Toast.LENGTH_LONG).show();
						finish();
					} else {
						updateUIState();
						mPreviewWidget.updateViewportProps();
						mPreviewWidget.fitSceneIntoScreen();
					}
				}});
		}
	}

	/**
	 * Each activity instance owns one worker thread, which starts as soon as the instance is
	 * built.
	 */
	public SoundMakerActivity() {
		super();
		mStartAnimOrientation = 1;
		mFinishAnimOrientation = 1;

		mUpdatesThread = new UpdatesThread("updates");
		mUpdatesThread.start();
	}

	private void cancel() {
		finish();
	}

	private void initUI() {

		mPlayButton.setOnClickListener(this);
		mRecordButton.setOnClickListener(this);
		mStopButton.setOnClickListener(this);
		mAudioApply.setOnClickListener(this);
		mSelect.setOnClickListener(this);

		// A single pixel set to 0, which is fully transparent in ARGB, replaces the thumb, so the
		// seek bar only shows progress and offers no visible handle.
		Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bmp.setPixel(0, 0, 0);
		mSeeker.setThumb(new BitmapDrawable(bmp));
		mSeeker.setVisibility(View.GONE);

		// Starting state: every control is hidden and the preparing label shows until
		// updateUIState runs after preparation.
		toggleMainButtonsVis(false);
		setButtonsVisibility(false, false, false);
		mSeeker.setProgress(0);
		mPrepareLab.setText(R.string.preparing);
		mPrepareLab.setVisibility(View.VISIBLE);
	}

	private void playAudio() {

		setButtonsVisibility(false, false, false);
		toggleMainButtonsVis(false);
		mPrepareLab.setText(R.string.preparing);
		mPrepareLab.setVisibility(View.VISIBLE);

		// Playback restarts from frame 0 with audio. Only stop stays visible, and stopAll brings
		// the other buttons back when the preview posts message 1.
		mSeeker.setProgress(0);
		mPreviewWidget.playVideoAudio(0);

		setButtonsVisibility(false, false, true);
		mPrepareLab.setVisibility(View.GONE);
	}

	private void removeAudio() {
		mAudioManager.setModeNoAudio(mSrcScene.mAudioData);
		finish(); 
	}

	/**
	 * If any flag is true, the dashboard is shown and each button is set on its own; if all are
	 * false, the whole dashboard is hidden. Record also needs VOICE mode: (true, true, false) in
	 * music mode shows only play.
	 */
	private void setButtonsVisibility(boolean record, boolean play,
			boolean stop) {

		if (record || play || stop) {

			mDashboard.setVisibility(View.VISIBLE);
			mPlayButton.setVisibility(play ? View.VISIBLE : View.INVISIBLE);
			mStopButton.setVisibility(stop ? View.VISIBLE : View.INVISIBLE);
			record = record
					&& mAudioManager.getMode() == AudioManager.MODE.VOICE;
			mRecordButton.setVisibility(record ? View.VISIBLE
					: View.INVISIBLE);
		} else {
			mDashboard.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * One dialog instance is reused, and the tag check stops a second copy from being added when
	 * the chooser is already showing.
	 */
	private void showMethodChooser() {
		if (mMethodFrag == null) {
			mMethodFrag = new SoundMethodDialog();
		}
		if (getSupportFragmentManager().findFragmentByTag("method") == null) {
			mMethodFrag.show(getSupportFragmentManager(), "method");
		}
	}

	/**
	 * Audio and video both start from zero so the recorded voice lines up with the animation.
	 */
	private void startRecording() {
		mAudioManager.startAtTime(0L, true);
		mPreviewWidget.playVideo(0);
		setButtonsVisibility(false, false, true);
		toggleMainButtonsVis(false);
		mPrepareLab.setVisibility(View.GONE);
	}

	/**
	 * Called from the stop button, from the select button before the chooser opens, from onPause,
	 * and from message 1 when playback ends. It resets the seek bar and brings back record (VOICE
	 * mode only), play and the main buttons.
	 */
	private void stopAll() {
		mAudioManager.stopAll();
		mPreviewWidget.stopAll();
		mSeeker.setProgress(0);
		setButtonsVisibility(true, true, false);
		toggleMainButtonsVis(true);
		mPreviewWidget.invalidate();
	}

	private void toggleMainButtonsVis(boolean b) {
		mAudioApply.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
		mSelect.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Play shows once a voice track or a song exists. The seek bar's maximum is the frame count,
	 * to match the handler's one step per frame.
	 */
	private void updateUIState() {
		if (mPreviewWidget.getScene().isMovie()) {
			mPrepareLab.setVisibility(View.GONE);
			toggleMainButtonsVis(true);
			boolean play = mAudioManager.hasVoiceRecorded() || mAudioManager.hasMusicSelected();
			setButtonsVisibility(mAudioManager.getMode() == AudioManager.MODE.VOICE, play, false);
			mSeeker.setVisibility(View.VISIBLE);
			mSeeker.setMax(mPreviewWidget.getScene().getFramesNumber());
		} else {
			toggleMainButtonsVis(false);
			mPrepareLab.setVisibility(View.VISIBLE);
			setButtonsVisibility(false, false, false);
			mSeeker.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.playaudio:
			Analytics.event("sound_maker", "play", "play");
			playAudio();
			break;
		case R.id.stopaudio:
			Analytics.event("sound_maker", "stopAll", "stopAll");
			stopAll();
			break;
		case R.id.recaudio:
			Analytics.event("sound_maker", "record", "record");
			startRecording();
			break;
		case R.id.audio_apply:
			Analytics.event("sound_maker", "apply", "apply");
			finish();
			break;
		// Playback is stopped first so nothing keeps running behind the chooser.
		case R.id.audio_select_btn:
			stopAll();
			showMethodChooser();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_maker2);

		initUI();

		// 1 = playback finished, 0 = advance the seek bar by one frame
		Handler handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 1) {
					stopAll();
				} else if (msg.what == 0) {
					// Progress stops at the maximum, so extra frame messages leave the bar full.
					int prog = mSeeker.getProgress();
					if (prog < mSeeker.getMax()) {
						mSeeker.setProgress(prog + 1);
					}
				}
				return true;
			}
		});

		// Passes this UI-thread handler to the Preview base class.
		setHandler(handler);

		mSrcScene = mSceneManager.getCurrentScene();

		// With no current scene there is nothing to attach audio to, so the activity closes.
		if (mSrcScene == null) {
			finish();
		} else {
			mPreviewWidget.setScene(mSrcScene);
			mPreviewWidget.updateViewportProps();
			mPreviewWidget.fitSceneIntoScreen();

			mAudioManager.setData(mSrcScene.mAudioData);

			// Scene preparation is queued before any audio message. Existing voice takes
			// precedence over music, and the chooser opens only when neither exists.
			mUpdatesThread.prepareScene();

			if (mAudioManager.hasVoiceRecorded()) {
				mUpdatesThread.prepareVoice(false);
			} else if (mAudioManager.hasMusicSelected()) {
				mUpdatesThread.prepareMusic(mSrcScene.mAudioData.mMusicPath);
			} else {
				showMethodChooser();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity, and the key is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing stops audio and preview so neither keeps playing while the activity is hidden.
		stopAll();
	}

	@Override
	protected void onDestroy() {
		// Quitting the looper drops requests that are still queued, so none run against a
		// destroyed activity.
		mUpdatesThread.quit();
		super.onDestroy();
	}

	@SuppressLint("ValidFragment")
	public static class SoundMethodDialog extends DialogFragment {

		/**
		 * Key for the list row that opens the file picker instead of naming a bundled song.
		 */
		private static final String PICK_SUBST = ":pick";

		private View mRoot;
		private SoundMakerActivity mHost;

		private MusicAdapter mAdapter;
		
		private AudioManager mAudioManager = AudioManager.getInstance();

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Holds the host so the dialog can reach its worker thread and source scene.
			mHost = (SoundMakerActivity) activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling while no audio exists closes the activity, since there is nothing left to
			// edit.
			if (mAudioManager.hasNothing()) {
				getActivity().finish();
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mAdapter = new MusicAdapter();
		}

		@Override
		@NonNull
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog =  super.onCreateDialog(savedInstanceState);
			dialog.setTitle(getString(R.string.add_audio));
			// Touching outside the dialog does not dismiss it, but back still cancels it and so
			// reaches onCancel.
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mRoot = LayoutInflater.from(getActivity()).inflate(
					R.layout.audio_method, null);
			return mRoot;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			final Button del = (Button) mRoot
					.findViewById(R.id.audio_method_delete);
			Button voice = (Button) mRoot.findViewById(R.id.audio_method_voice);
			// INVISIBLE keeps the voice button's space in the layout when voice recording is
			// turned off.
			voice.setVisibility(Constants.USE_VOICE_REC ? View.VISIBLE : View.INVISIBLE);
			final Button music = (Button) mRoot
					.findViewById(R.id.audio_method_music);
			final ListView list = (ListView) mRoot
					.findViewById(R.id.audio_method_list);

			list.setAdapter(mAdapter);
			list.setVisibility(View.GONE);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Each row is {key, label}; the key is either the pick key or a bundled song
					// name.
					String[] item = (String[]) mAdapter.getItem(position);
					if (PICK_SUBST.equals(item[0])) {
						Intent intent = new Intent(getActivity(), ExFilePickerActivity.class);
						intent.putExtra("type", "audio");
						intent.putExtra("formats", AudioUtils.SUPPORTED_FORMATS);
						startActivityForResult(intent, PICK_MUSIC_REQUEST);
					} else {						
						// Turns a bundled song name into a file path. If the result is null or
						// empty, a toast is shown and the dialog stays open.
						String path = AudioManager.ensureEmbeddedSong(item[0]);
						if (!TextUtils.isEmpty(path)) {
							dismiss();
							mHost.mUpdatesThread.prepareMusic(path);
						} else {
							Toast.makeText(getActivity(), getString(com.lansatro.newvp.R.string.error), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			// Delete is hidden when there is no audio. Otherwise it clears the scene's audio data
			// and closes both the dialog and the activity.
			if (mAudioManager.hasNothing()) {
				del.setVisibility(View.GONE);
			} else {
				del.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mAudioManager
								.setModeNoAudio(mHost.mSrcScene.mAudioData);
						dismiss();
						getActivity().finish();
					}
				});
			}

			voice.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mHost.mUpdatesThread.prepareVoice(true);
					dismiss();
				}
			});

			music.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The song list stays hidden until music is chosen; the music button then
					// gives its place to the list.
					list.setVisibility(View.VISIBLE);
					music.setVisibility(View.GONE);
				}
			});
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The picker returns the chosen file in the "path" extra, and it is prepared the same
			// way as a bundled song.
			if (requestCode == PICK_MUSIC_REQUEST && resultCode == Activity.RESULT_OK) {
				String path = data.getStringExtra("path");
				data.getStringExtra("name");
				dismiss();
				mHost.mUpdatesThread.prepareMusic(path);
			}
		}

		class MusicAdapter extends BaseAdapter {

			/**
			 * Rows of {key, label} read by getItem and getView.
			 */
			List<String[]> mData = new LinkedList<String[]>();

			MusicAdapter() {
				update();
			}

			@Override
			public int getCount() {
				return mData.size();
			}

			@Override
			public Object getItem(int position) {
				return mData.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@SuppressWarnings("unchecked")
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				// A recycled row view is reused, and only its label is replaced.
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.music_list_elem, null);
				}
				((TextView) convertView.findViewById(R.id.music_elem_list_text))
						.setText(((String[]) getItem(position))[1]);
				return convertView;
			}

			/**
			 * Five fixed bundled songs, with the picker row always last. getString needs the
			 * fragment to be attached, which holds here because the adapter is built in onCreate
			 * after onAttach.
			 */
			void update() {
				mData.clear();
				mData.add(new String[] { "adventure",
						getString(R.string.music_name_adventure) });
				mData.add(new String[] { "battle",
						getString(R.string.music_name_battle) });
				mData.add(new String[] { "mcdonald",
						getString(R.string.music_name_mcdonald) });
				mData.add(new String[] { "playful",
						getString(R.string.music_name_playful) });
				mData.add(new String[] { "space",
						getString(R.string.music_name_space) });

				mData.add(new String[] { PICK_SUBST,
						getString(R.string.music_pick) });
			}
		}
	}


}
