/*
 * Stand-in for com.un4seen.bass.BASS (the BASS native audio library's Java API), which is not served.
 * It behaves as a device with no speaker and a silent microphone: init, stream create, play, seek and
 * stop succeed (nothing is heard); BASS_RecordStart hands the RECORDPROC 16-bit silent samples at the
 * asked rate from a background thread every 100 ms until the channel is stopped or the callback
 * returns false, so a recording holds silence of the recorded length.
 */
package com.un4seen.bass;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class BASS {
    private static final String TAG = "BASS";

    public static final int BASS_POS_BYTE = 0;

    /** BASS's recording period (BASS_CONFIG_REC_PERIOD default). */
    private static final int REC_PERIOD_MS = 100;

    public interface RECORDPROC {
        boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user);
    }

    /** A channel: bytes per second of its 16-bit sample data; a recording also has its thread. */
    private static class Channel {
        final int mBytesPerSec;
        final int mFrameBytes;
        volatile boolean mStopped;

        Channel(int rate, int chans) {
            mFrameBytes = 2 * chans;
            mBytesPerSec = rate * mFrameBytes;
        }
    }

    private static final Map<Integer, Channel> sChannels = new HashMap<Integer, Channel>();
    private static int sNextHandle = 0x10000;
    private static boolean sInit;
    private static boolean sRecordInit;

    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        sInit = true;
        return true;
    }

    public static synchronized boolean BASS_RecordInit(int device) {
        sRecordInit = true;
        return true;
    }

    public static synchronized boolean BASS_Free() {
        for (Channel ch : sChannels.values()) {
            ch.mStopped = true;
        }
        sChannels.clear();
        sInit = false;
        sRecordInit = false;
        return true;
    }

    public static synchronized boolean BASS_RecordFree() {
        sRecordInit = false;
        return true;
    }

    private static synchronized int add(Channel ch) {
        int handle = sNextHandle++;
        sChannels.put(handle, ch);
        return handle;
    }

    private static synchronized Channel get(int handle) {
        return sChannels.get(handle);
    }

    /** Reads rate and channels from a WAV header; music in other formats counts as 44100 Hz stereo. */
    private static Channel fromHeader(ByteBuffer head) {
        head.order(ByteOrder.LITTLE_ENDIAN);
        if (head.remaining() >= 44 && head.getInt(0) == 0x46464952 /* RIFF */) {
            if (head.getInt(8) != 0x45564157 /* WAVE */ || head.getInt(12) != 0x20746d66 /* fmt */) {
                return null;
            }
            return new Channel(head.getInt(24), head.getShort(22));
        }
        return new Channel(44100, 2);
    }

    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        if (!sInit || file == null || !new File(file).isFile()) {
            return 0;
        }
        byte[] head = new byte[44];
        int n = 0;
        try {
            InputStream is = new FileInputStream(file);
            try {
                n = Math.max(0, is.read(head));
            } finally {
                is.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "cannot read " + file, e);
            return 0;
        }
        Channel ch = fromHeader(ByteBuffer.wrap(head, 0, n).slice());
        return ch == null ? 0 : add(ch);
    }

    public static int BASS_StreamCreateFile(ByteBuffer file, long offset, long length, int flags) {
        if (!sInit || file == null) {
            return 0;
        }
        ByteBuffer head = file.duplicate();
        head.position((int) offset);
        head.limit((int) Math.min(head.capacity(), offset + Math.max(length, 44)));
        Channel ch = fromHeader(head.slice());
        return ch == null ? 0 : add(ch);
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        return get(handle) != null;
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Channel ch = get(handle);
        if (ch == null) {
            return -1;
        }
        return (long) (pos * ch.mBytesPerSec / ch.mFrameBytes) * ch.mFrameBytes;
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        return get(handle) != null && pos >= 0;
    }

    public static boolean BASS_ChannelStop(int handle) {
        Channel ch;
        synchronized (BASS.class) {
            ch = sChannels.remove(handle);
        }
        if (ch == null) {
            return false;
        }
        // once this returns, the recording callback is not called again
        synchronized (ch) {
            ch.mStopped = true;
        }
        return true;
    }

    public static int BASS_RecordStart(int freq, int chans, int flags, final RECORDPROC proc, final Object user) {
        if (!sRecordInit || freq <= 0 || chans <= 0) {
            return 0;
        }
        final Channel ch = new Channel(freq, chans);
        final int handle = add(ch);
        if (proc == null) {
            return handle;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.nanoTime();
                long delivered = 0;
                while (!ch.mStopped) {
                    try {
                        Thread.sleep(REC_PERIOD_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                    long due = (System.nanoTime() - start) / 1000000L * ch.mBytesPerSec / 1000 / ch.mFrameBytes * ch.mFrameBytes;
                    int length = (int) (due - delivered);
                    if (length <= 0) {
                        continue;
                    }
                    synchronized (ch) {
                        if (ch.mStopped) {
                            break;
                        }
                        ByteBuffer silence = ByteBuffer.allocateDirect(length).order(ByteOrder.LITTLE_ENDIAN);
                        if (!proc.RECORDPROC(handle, silence, length, user)) {
                            ch.mStopped = true;
                            break;
                        }
                    }
                    delivered = due;
                }
                synchronized (BASS.class) {
                    sChannels.remove(handle);
                }
            }
        }, "BASS recording");
        t.setDaemon(true);
        t.start();
        return handle;
    }
}
