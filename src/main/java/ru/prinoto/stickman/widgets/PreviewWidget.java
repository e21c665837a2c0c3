/*
 * Plays a generated movie scene frame by frame on top of StickmanView. playVideo starts a
 * java.util.Timer that runs mPlayTask every 16 ms. Each run advances the scene, asks for a redraw
 * and posts UPD_SIG with the frame index to the handler. At the last frame it stops the timer and
 * posts REPLAY_SIG or FINISH_SIG, depending on setCycled. Audio runs separately through the
 * AudioManager singleton, started from the same frame converted to milliseconds. A touch anywhere
 * is passed on as a simple click.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.WorkerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.units.Scene;

public class PreviewWidget extends StickmanView {

    /**
     * Chooses the signal sent at the end of playback: REPLAY_SIG when true, FINISH_SIG when false.
     */
    private boolean mIsCycled = false;

    public static final int        UPD_SIG = 0;
    public static final int        FINISH_SIG = 1;
    public static final int        REPLAY_SIG = 2;

    /**
     * A redraw is requested only on frames whose index is a multiple of this value, so 1 redraws
     * every frame and 2 every other one. A zero value would make the modulo throw
     * ArithmeticException.
     */
    public static int UPDATE_PERIOD = 1; // fps = 60/UPDATE_PERIOD

    protected Handler mHandler;
    protected VideoPlaybackThread mVideoPlaybackThread;
    protected int mLastFrame;

    private AudioManager mAudioManager;

    private OnClickListener mOnSimpleClickListener;

    private Timer mTimer;
    private Runnable mPlayTask;

    /**
     * Zero means VideoPlaybackThread takes its frame rate from the app settings.
     */
    public int mOptionalFPS = 0;

    public PreviewWidget(Context context) {
        super(context);
        mApplyCamera = true;

        mAudioManager = AudioManager.getInstance();

        mClipMovieArea = true;
        mDrawBound = false;

        // Runs on the Timer's background thread, which is why it calls postInvalidate rather than
        // invalidate.
        mPlayTask = new Runnable() {
            @Override
            public void run() {

                long startTime = System.currentTimeMillis();
                if (getScene().isEnd()) {
                    // Cancels the timer from inside its own task. After this, isVideoPlaying
                    // returns false before the end signal reaches the handler.
                    stopVideo();
                    if (mHandler != null) {
                        int msg = mIsCycled ? REPLAY_SIG : FINISH_SIG;
                        mHandler.obtainMessage(msg).sendToTarget();
                    }

                    long elapsed = System.currentTimeMillis() - startTime;
                    // 16 ms per frame
                    long sleptFor = (getScene().getFramesNumber() - 1) * 16;
                    Log.d("PreviewWidget", String.format(Locale.getDefault(), "elapsed %d, slept %d, overhead %d",
                            elapsed, sleptFor, elapsed - sleptFor));

                } else {
                    // The boxed frame index is sent after the advance, so the handler sees the
                    // frame that was just shown.
                    getScene().showNext();
                    if (getScene().getCurrentIndex() % UPDATE_PERIOD == 0) {
                        postInvalidate();
                    }

                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage(UPD_SIG);
                        msg.obj = getScene().getCurrentIndex();
                        msg.sendToTarget();
                    }
                }
            }
        };

        // The layout editor does not call into preview mode.
        if (!isInEditMode()) {
            setPreviewMode(true);
        }
    }

    public PreviewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mApplyCamera = true;

        mAudioManager = AudioManager.getInstance();

        mClipMovieArea = true;
        mDrawBound = false;

        // Same per-tick task as in the Context-only constructor; a change to one belongs in the
        // other.
        mPlayTask = new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                if (getScene().isEnd()) {
                    stopVideo();
                    if (mHandler != null) {
                        int msg = mIsCycled ? REPLAY_SIG : FINISH_SIG;
                        mHandler.obtainMessage(msg).sendToTarget();
                    }

                    long elapsed = System.currentTimeMillis() - startTime;
                    // 16 ms per frame
                    long sleptFor = (getScene().getFramesNumber() - 1) * 16;
                    Log.d("PreviewWidget", String.format(Locale.getDefault(), "elapsed %d, slept %d, overhead %d",
                            elapsed, sleptFor, elapsed - sleptFor));

                } else {
                    getScene().showNext();
                    if (getScene().getCurrentIndex() % UPDATE_PERIOD == 0) {
                        postInvalidate();
                    }
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage(UPD_SIG);
                        msg.obj = getScene().getCurrentIndex();
                        msg.sendToTarget();
                    }
                }
            }
        };

        if (!isInEditMode()) {
            setPreviewMode(true);
        }
    }

    public boolean isVideoPlaying() {
        // True while either playback mechanism exists. Both fields are cleared only in stopVideo,
        // which also runs when the timer task reaches the end.
        return mVideoPlaybackThread != null || mTimer != null;
    }

    public boolean isAudioPlaying() {
        return AudioManager.getInstance().isPlayingOrRecording();
    }

    public void setCycled(boolean isCycled) {
        mIsCycled = isCycled;
    }

    @WorkerThread
    public Scene preparePreview(Scene origScene) {
        Scene scene = null;
        try {
            scene = origScene.generateMovie(mHandler);
            if (scene != null) {
                setScene(scene);
            }

        } catch (Exception e) {
            e.printStackTrace();
            scene = null;
        }
        return scene;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setProgress(int percent) {
        // Converts a percentage to a frame index. For a 120-frame scene, 50 gives frame 60 and 25
        // gives frame 30.
        getScene().setFrame((int) (getScene().getFramesNumber() * (percent/100f)));
        invalidate();
    }

    public float getProgress() {
        // Float division, so a scene with zero frames gives NaN or infinity instead of throwing.
        return (float) getScene().getCurrentIndex() / (float)getScene().getFramesNumber();
    }

    public void playAudio(int fromFrame) {

        // Any running audio is stopped first, so two playbacks never overlap.
        stopAudio();

        if (mScene.isMovie()) {
            long ms = Scene.playtimeInMs(mScene, fromFrame);
            mAudioManager.setData(mScene.mAudioData);

            // Audio starts only for movie scenes that have a recorded voice or selected music, at
            // the time offset of fromFrame.
            if (mAudioManager.hasVoiceRecorded() || mAudioManager.hasMusicSelected()) {
                mAudioManager.startAtTime(ms, false);
            }
        }
    }

    public void playVideo(int fromFrame) {
        stopVideo();

        getScene().setFrame(fromFrame);
        // stopVideo has just set mTimer to null, so this check always passes here.
        if (mTimer == null) {
            mTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    mPlayTask.run();
                }
            };

            // No initial delay and a 16 ms period, about 60 frames per second. Timer.schedule is
            // fixed-delay, so a late tick pushes the later ones back.
            mTimer.schedule(task, 0, 16);
        }
    }

    public void playVideoAudio(int fromFrame) {
        playVideo(fromFrame);
        playAudio(fromFrame);
    }

    public void stopAll() {
        stopVideo();
        stopAudio();
    }

    private void stopVideo() {
        if (mVideoPlaybackThread != null) {
            // Interrupting ends the thread's sleep with InterruptedException, which it treats as a
            // normal finish.
            mVideoPlaybackThread.interrupt();
            mVideoPlaybackThread = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void stopAudio() {
        // Stops all audio in the shared manager, not only audio started by this widget.
        AudioManager.getInstance().stopAll();
    }

    public void setOnSimpleClickListener(OnClickListener l) {
        mOnSimpleClickListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnSimpleClickListener != null) {
            mOnSimpleClickListener.onClick(this);
        }
        // Returning false on the first touch event means Android sends no more events of that
        // gesture here. The click fires on the first touch, not on release.
        return false;
    }

    /**
     * Another playback loop paced by Thread.sleep. playVideo does not start it, but stopVideo and
     * isVideoPlaying take it into account.
     */
    class VideoPlaybackThread extends Thread {

        @Override
        public void run() {

            long startTime = System.currentTimeMillis();

            try {
                while(!interrupted() && !getScene().isEnd()) {
                    getScene().showNext();
                    if (getScene().getCurrentIndex() % UPDATE_PERIOD == 0) {
                        postInvalidate();
                    }

                    int delay;
                    if (mOptionalFPS == 0) {
                        // Integer division: 24 fps gives a 41 ms delay, and 60 fps gives 16 ms.
                        delay = 1000 / StickmanApp.getSettings().FPS_ANIMATION_MOVIE;
                    } else {
                        delay = 1000 / mOptionalFPS;
                    }

                    Thread.sleep(delay);

                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage(UPD_SIG);
                        msg.obj = getScene().getCurrentIndex();
                        msg.sendToTarget();
                    }
                }
                // The end signal is sent only when the loop reaches the last frame. An interrupt
                // jumps to the catch and sends nothing.
                if (mHandler != null) {
                    int msg = mIsCycled ? REPLAY_SIG : FINISH_SIG;
                    mHandler.obtainMessage(msg).sendToTarget();
                }
            } catch (InterruptedException e) {
                // normal finish
            } finally {
                long elapsed = System.currentTimeMillis() - startTime;
                // 16 ms per frame
                long sleptFor = (getScene().getFramesNumber() - 1) * 16;
                Log.d("PreviewWidget", String.format(Locale.getDefault(), "elapsed %d, slept %d, overhead %d",
                        elapsed, sleptFor, elapsed - sleptFor));
            }
        }
    }


    public void setScene(Scene scene) {
        super.setScene(scene);
        // Records the scene's current index at the time it is installed.
        mLastFrame = getScene().getCurrentIndex();
    }



}
