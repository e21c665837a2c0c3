package ru.prinoto.stickman;

import android.app.Application;
import android.util.Log;

/** Application base: routes uncaught exceptions of every thread to handleUncaughtException. */
public abstract class BaseApplication extends Application {

    private static final String TAG = "BaseApplication";

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.d(TAG, "uncaught exception in " + thread.getName());
                handleUncaughtException(thread, e);
            }
        });
    }

    /** Subclasses decide what to do; by default the previous handler gets it. */
    public void handleUncaughtException(Thread thread, Throwable e) {
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, e);
        }
    }
}
