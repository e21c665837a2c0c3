package com.lansatro.commons.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * LRU cache whose values are made off the UI thread. get() returns the stub until the value is ready;
 * then a local broadcast with the given action is sent.
 */
public abstract class AsyncLruCache<K, V> {

    private static final String TAG = "AsyncLruCache";

    private final LruCache<K, V> mCache;
    private final String mBroadcastAction;
    // keys being made, each with the token of its current load
    private final Map<K, Object> mPending = new HashMap<K, Object>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public AsyncLruCache(int maxSize, String broadcastAction) {
        mCache = new LruCache<K, V>(maxSize);
        mBroadcastAction = broadcastAction;
    }

    /** Returned while the value is being made. */
    public abstract V createStub(K key);

    /** Makes the value; runs on a worker thread. */
    public abstract V createValue(K key);

    public V get(final K key) {
        if (key == null) {
            return createStub(null);
        }
        V v = mCache.get(key);
        if (v != null) {
            return v;
        }
        synchronized (mPending) {
            if (!mPending.containsKey(key)) {
                final Object token = new Object();
                mPending.put(key, token);
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        load(key, token);
                    }
                });
            }
        }
        return createStub(key);
    }

    private void load(final K key, final Object token) {
        V made = null;
        try {
            made = createValue(key);
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot make " + key, e);
        }
        final V value = made;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean wanted;
                synchronized (mPending) {
                    wanted = mPending.get(key) == token;
                    if (wanted) {
                        mPending.remove(key);
                    }
                }
                // a key removed meanwhile is not stored: its next get() makes it again
                if (wanted && value != null) {
                    mCache.put(key, value);
                }
                Log.d(TAG, "loaded " + key);
                LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(new Intent(mBroadcastAction));
            }
        });
    }

    public V remove(K key) {
        if (key == null) {
            return null;
        }
        synchronized (mPending) {
            mPending.remove(key);
        }
        return mCache.remove(key);
    }

    public int size() {
        return mCache.size();
    }
}
