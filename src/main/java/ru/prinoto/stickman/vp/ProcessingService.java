/*
 * Runs a chain of media commands through the native library, one stage per service start.
 * START_ACTION shows a foreground notification and processes on a new thread. There, the stage
 * index picks one entry of the "commands" array, which is split into arguments and passed to the
 * native call. The same intent is then restarted on the next worker class with the stage
 * incremented, or, after the last stage, successfulFinish runs instead; either way the process
 * then ends with System.exit. STOP_ACTION also exits the process.
 */
package ru.prinoto.stickman.vp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lansatro.newvp.R;

import java.io.File;

public class ProcessingService extends Service {

	private static final String TAG = "ProcessingService";
	public static final String START_ACTION = "ru.prinoto.stickman.vp.START_ACTION";
	public static final String STOP_ACTION = "ru.prinoto.stickman.vp.STOP_ACTION";

	public static final int FAKE_SERVICES_CNT = 3;
	private static final String STAGE_EXTRA = "stage";

	private String mPipename = "11";

	static {
		// Both native libraries load once, when the class is first used, before callFfmpeg can be
		// invoked.
		System.loadLibrary("ffmpeg");
		System.loadLibrary("pipes");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent == null) {
			Log.w(TAG, "Service received null intent.");
			return START_NOT_STICKY;
		}
		if (STOP_ACTION.equals(intent.getAction())) {
			Toast.makeText(this, "Processing video has been stopped", Toast.LENGTH_SHORT)
					.show();
			System.exit(0);
		} else if (START_ACTION.equals(intent.getAction())) {

			String appname = intent.getStringExtra("appname");
			int smallSrc;
			int bigSrc;
			// Icons follow the "package" extra: one fixed package gets one icon pair, and any
			// other value, including none, gets the other.
			if ("com.lansatro.rigid".equals(intent.getStringExtra("package"))) {
				smallSrc = R.drawable.rigid_icon_gray_small;
				bigSrc = R.drawable.rigid_icon_gray;
			} else {
				smallSrc = R.drawable.stickman_icon_gray_small;
				bigSrc = R.drawable.stickman_icon_gray;
			}

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(smallSrc)
					.setContentTitle(appname)
					.setContentText(intent.getStringExtra("progress_message"))
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), bigSrc));
			startForeground(intent.getIntExtra("notif_id", -1), mBuilder.getNotification());

			new Thread(new Runnable() {

				@Override
				public void run() {
					process(intent);
				}

			}).start();

		}
		return START_NOT_STICKY;
	}

	public void process(Intent cmd) {
		int stage = cmd.getIntExtra(STAGE_EXTRA, 0);
		String[] cmds = cmd.getStringArrayExtra("commands");

		// The stage defaults to 0. With 3 commands, stages 0 to 2 are valid, and stage 3 returns
		// without running anything.
		if (cmds == null || stage > cmds.length - 1) {
			return;
		}

		processMedia(cmds[stage]);

		// The worker index of this class, taken from its name suffix, so the next stage goes to
		// the following worker: from index 2 the call passes 3, which wraps to 0.
		int serviceNum = serviceNum();

		if (stage == cmds.length - 1) {
			successfulFinish(cmd);
			System.exit(0);
		} else {
			ProcessingService.startServiceByNum(this, cmd, ++serviceNum, ++stage);
			System.exit(0);
		}

	}

	private void processMedia(String c) {
		Log.d(TAG, "Processing: ffmpeg " + c);
		// Splits on single spaces only, so "-i in.mp4 out.mp4" becomes three arguments, and there
		// is no quoting for arguments that contain spaces.
		String[] cmds = c.split(" ");
		callFfmpeg(cmds.length, cmds);
	}

	private native void callFfmpeg(int argc, String[] argv);

	/**
	 * A runtime class whose simple name ends in "2" gives 2, one ending in "1" gives 1, and
	 * anything else gives 0.
	 */
	private int serviceNum() {
		String name = getClass().getSimpleName();
		if (name.endsWith("2"))
			return 2;
		if (name.endsWith("1"))
			return 1;
		else
			return 0;
	}

	public static void startServiceByNum(Context mContext, Intent wrapIntent, int num,
			int stage) {
		Class<?> dest = null;
		switch (num % FAKE_SERVICES_CNT) {
		case 0:
			dest = ProcessingService.class;
			break;
		case 1:
			dest = ProcessingService1.class;
			break;
		case 2:
			dest = ProcessingService2.class;
			break;
		}

		// The caller's intent is retargeted in place, keeping every extra and overwriting the
		// stage.
		wrapIntent.setClass(mContext, dest);
		wrapIntent.putExtra(STAGE_EXTRA, stage);
		mContext.startService(wrapIntent);
	}

	private void successfulFinish(Intent intent) {
		// Done, sending message
		if (intent.hasExtra("version")) {
			int version = intent.getIntExtra("version", 0);
			String ftPackage = intent.getStringExtra("package");
			// A zero version or empty package stops here, before the file is marked readable or
			// the pending intent is fired.
			if (version == 0 || TextUtils.isEmpty(ftPackage)) {
				Log.e(TAG, "version is 0");
				return;
			}

			Log.d(TAG, "from package: " + ftPackage);
			new File(intent.getStringExtra("fullpath")).setReadable(true);

			PendingIntent intnt = intent.getParcelableExtra("pending");
			if (intnt != null) {
				try {
					intnt.send();
				} catch (PendingIntent.CanceledException e) {
					// A canceled pending intent is only logged, and the finish carries on to drop
					// the notification.
					Log.e(TAG, "Pending intent was cancelled.");
				}
			}

			stopForeground(true);
		}
	}

}
