/*
 * Runs queued processing requests one at a time by forwarding each to one of the worker services
 * in turn, while holding a foreground notification. Each start command refreshes the notification
 * and queues START_ACTION intents together with their start id. pollQueue then launches the head
 * of the queue if no task holds the slot in curStart. A delayed check releases the slot after
 * PROCESSING_TIMEOUT and polls for the next request; when nothing is active, the notification is
 * removed.
 */
package ru.prinoto.stickman.vp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;

import com.lansatro.newvp.R;

import java.util.LinkedList;
import java.util.Queue;

public class ProcessingControlService extends Service {
	
	/**
	 * 5 × 60 × 1000 = 300000 ms, so five minutes per task.
	 */
	public static final int PROCESSING_TIMEOUT = 5 * 60 * 1000;
	public static final String START_ACTION = "ru.prinoto.stickman.vp.START_ACTION";
	public static final String START_ID_EXTRA = "ru.prinoto.stickman.vp.start_id";
	
	private static final String TAG = "ProcessingContro";
	private BroadcastReceiver mRecv;
	private Queue<Pair<Integer, Intent>> intQueue = new LinkedList<Pair<Integer, Intent>>();
	private Handler mTimeoutHandler = new Handler();
	private Integer curStart;
	private int nextNum = 0; // index of the next worker service

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(intent.getIntExtra("notif_id", -1), new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.rigid_icon_gray_small)
			.setContentTitle(intent.getStringExtra("appname"))
			.setContentText(intent.getStringExtra("progress_message"))
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.rigid_icon_gray))
			.getNotification());
		
		if (START_ACTION.equals(intent.getAction())) {	
			// bypass the queue
			if (intent.hasExtra("no_queue")) {
				// Sent at stage 0 to the current worker index without advancing it; it takes no
				// slot and skips pollQueue.
				ProcessingService.startServiceByNum(this, intent, nextNum, 0);
				return START_NOT_STICKY;
			}
			
			Log.d(TAG, "Putting intent into queue.");
			intQueue.offer(new Pair<Integer, Intent>(startId, intent));
		}
		pollQueue();
		
		return START_NOT_STICKY;
	}
	
	private void pollQueue() {
		
		Log.d(TAG, "Polling queue cur=" + curStart + ", size=" + intQueue.size());
		if (curStart == null) {
			Pair<Integer, Intent> pi = intQueue.poll();
			if (pi != null) {
				
				Intent first = pi.second;
				// The start id travels with the intent under START_ID_EXTRA.
				first.putExtra(START_ID_EXTRA, pi.first);
				
				Log.d(TAG, "Starting work service: " + first);
				ProcessingService.startServiceByNum(this, first, nextNum, 0);
				// Rotates through 0, 1, 2, 0 over the three worker classes.
				nextNum = (nextNum + 1) % ProcessingService.FAKE_SERVICES_CNT;
				// storing currently processing intents
				curStart = pi.first;
				// The captured id lets a timeout act only if the same task still holds the slot; a
				// timeout left over from an earlier task sees a different id and does nothing.
				final int curStart0 = curStart;
				mTimeoutHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Log.d(TAG, "Timeout set=" + curStart0 + ", cur=" + curStart);
						if (curStart != null && curStart.equals(curStart0)) {
							curStart = null;							
							pollQueue();
						}
					}
					
				}, PROCESSING_TIMEOUT);
			}
		}
		
		if (curStart == null) {
			Log.d(TAG, "No active task after polling. Going background.");
			stopForeground(true);
		}
	}

}
