package ru.prinoto.stickman.share;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * An IntentService that lets the running job see whether another job is waiting in the queue.
 */
public abstract class CustomIntentService extends Service {

    private static final String TAG = "CustomIntentService";
    private static final int WHAT_MESSAGE = -10;

    private final String mName;
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
            // stops only if no later job was started meanwhile
            stopSelf(msg.arg1);
        }
    }

    public CustomIntentService(String name) {
        super();
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("CustomIntentService[" + mName + "]");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, mName + ": queued job " + startId);
        Message msg = mServiceHandler.obtainMessage(WHAT_MESSAGE, intent);
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mServiceLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * @return true if another job has been posted after the one now running
     */
    protected boolean hasMessages() {
        return mServiceHandler.hasMessages(WHAT_MESSAGE);
    }

    /**
     * Runs on the worker thread, one job at a time.
     */
    protected abstract void onHandleIntent(Intent intent);
}
