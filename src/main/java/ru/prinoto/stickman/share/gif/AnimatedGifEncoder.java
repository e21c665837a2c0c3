package ru.prinoto.stickman.share.gif;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an endlessly looping GIF89a: every frame gets its own 256 colour palette (median cut over
 * RGB555 colours) and LZW compressed pixel data.
 */
public class AnimatedGifEncoder {

    private static final String TAG = "AnimatedGifEncoder";

    private static final int BINS = 1 << 15;
    private static final int MAX_COLORS = 256;
    private static final int MAX_CODE = 4096;
    private static final int HASH_SIZE = 8192;

    private int mWidth;
    private int mHeight;
    private int mDelay; // in 1/100 s
    private int mSample = 1;
    private OutputStream mOut;
    private boolean mStarted = false;
    private boolean mFirstFrame = true;

    // LZW state
    private final int[] mHashKeys = new int[HASH_SIZE];
    private final int[] mHashCodes = new int[HASH_SIZE];
    private final byte[] mBlock = new byte[255];
    private int mBlockLen;
    private int mBitAcc;
    private int mBitCount;
    private int mCodeSize;
    private int mNextCode;

    /**
     * @param quality 1 (every 10th pixel counts for the palette) .. 100 (every pixel counts)
     */
    public void setQuality(int quality) {
        quality = Math.max(1, Math.min(100, quality));
        mSample = (100 - quality) / 10 + 1;
    }

    public void setFrameRate(float fps) {
        if (fps > 0) {
            mDelay = Math.round(100f / fps);
        }
    }

    public void setSize(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    public boolean start(OutputStream os) {
        if (os == null) {
            return false;
        }
        mOut = os;
        mFirstFrame = true;
        try {
            writeString("GIF89a");
            mStarted = true;
        } catch (IOException e) {
            Log.e(TAG, "cannot start", e);
        }
        return mStarted;
    }

    public boolean addFrame(Bitmap bm) {
        if (!mStarted || bm == null) {
            return false;
        }
        try {
            if (mFirstFrame) {
                if (mWidth < 1 || mHeight < 1) {
                    setSize(bm.getWidth(), bm.getHeight());
                }
                writeScreen();
                writeLoop();
                mFirstFrame = false;
            }
            Bitmap src = bm;
            if (bm.getWidth() != mWidth || bm.getHeight() != mHeight) {
                src = Bitmap.createScaledBitmap(bm, mWidth, mHeight, true);
            }
            int[] argb = new int[mWidth * mHeight];
            src.getPixels(argb, 0, mWidth, 0, 0, mWidth, mHeight);
            if (src != bm) {
                src.recycle();
            }
            addPixels(argb);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "cannot add frame", e);
            return false;
        }
    }

    private void addPixels(int[] argb) throws IOException {
        byte[] palette = new byte[MAX_COLORS * 3];
        byte[] indexed = quantize(argb, palette);

        // graphic control extension: no transparency, frame delay
        mOut.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
        writeShort(mDelay);
        mOut.write(new byte[]{0, 0});
        // image descriptor with a local 256 colour table
        mOut.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(mWidth);
        writeShort(mHeight);
        mOut.write(0x87);
        mOut.write(palette);
        writeLzw(indexed);
    }

    public boolean finish() {
        if (!mStarted) {
            return false;
        }
        mStarted = false;
        try {
            if (mFirstFrame) {
                writeScreen();
            }
            mOut.write(0x3B);
            mOut.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "cannot finish", e);
            return false;
        }
    }

    private void writeScreen() throws IOException {
        writeShort(mWidth);
        writeShort(mHeight);
        // no global colour table, 8 bit colour resolution
        mOut.write(new byte[]{0x70, 0, 0});
    }

    private void writeLoop() throws IOException {
        mOut.write(new byte[]{0x21, (byte) 0xFF, 11});
        writeString("NETSCAPE2.0");
        mOut.write(new byte[]{3, 1, 0, 0, 0});
    }

    private void writeShort(int v) throws IOException {
        mOut.write(v & 0xff);
        mOut.write((v >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            mOut.write((byte) s.charAt(i));
        }
    }

    private static int bin(int c) {
        return ((c >> 9) & 0x7C00) | ((c >> 6) & 0x3E0) | ((c >> 3) & 0x1F);
    }

    private static int channel(int bin, int ch) {
        return (bin >> (10 - 5 * ch)) & 0x1F;
    }

    /**
     * Median cut: boxes of RGB555 bins are split at the weighted median of their widest channel.
     * Fills palette, returns the palette index of every pixel.
     */
    private byte[] quantize(int[] argb, byte[] palette) {
        int[] count = new int[BINS];
        long[] sum = new long[BINS * 3];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int b = bin(c);
            if (count[b] == 0 || i % mSample == 0) {
                count[b]++;
                sum[b * 3] += (c >> 16) & 0xff;
                sum[b * 3 + 1] += (c >> 8) & 0xff;
                sum[b * 3 + 2] += c & 0xff;
            }
        }
        int[] bins = new int[BINS];
        int used = 0;
        for (int b = 0; b < BINS; b++) {
            if (count[b] > 0) {
                bins[used++] = b;
            }
        }

        int[] boxStart = new int[MAX_COLORS];
        int[] boxEnd = new int[MAX_COLORS];
        int[] boxRange = new int[MAX_COLORS];
        int[] boxCh = new int[MAX_COLORS];
        int boxes = 1;
        boxEnd[0] = used;
        measure(bins, 0, used, 0, boxRange, boxCh);
        while (boxes < MAX_COLORS) {
            int best = 0;
            for (int k = 1; k < boxes; k++) {
                if (boxRange[k] > boxRange[best]) {
                    best = k;
                }
            }
            if (boxRange[best] == 0) {
                break; // every box holds a single colour
            }
            int from = boxStart[best], to = boxEnd[best], ch = boxCh[best];
            int total = 0;
            for (int i = from; i < to; i++) {
                bins[i] |= channel(bins[i], ch) << 15;
                total += count[bins[i] & 0x7FFF];
            }
            Arrays.sort(bins, from, to);
            int mid = from + 1;
            int acc = count[bins[from] & 0x7FFF];
            while (mid < to - 1 && acc < total / 2) {
                acc += count[bins[mid++] & 0x7FFF];
            }
            for (int i = from; i < to; i++) {
                bins[i] &= 0x7FFF;
            }
            boxStart[boxes] = mid;
            boxEnd[boxes] = to;
            boxEnd[best] = mid;
            measure(bins, from, mid, best, boxRange, boxCh);
            measure(bins, mid, to, boxes, boxRange, boxCh);
            boxes++;
        }

        int[] binIndex = new int[BINS];
        for (int k = 0; k < boxes; k++) {
            long r = 0, g = 0, b = 0, n = 0;
            for (int i = boxStart[k]; i < boxEnd[k]; i++) {
                int bn = bins[i];
                binIndex[bn] = k;
                r += sum[bn * 3];
                g += sum[bn * 3 + 1];
                b += sum[bn * 3 + 2];
                n += count[bn];
            }
            if (n > 0) {
                palette[k * 3] = (byte) (r / n);
                palette[k * 3 + 1] = (byte) (g / n);
                palette[k * 3 + 2] = (byte) (b / n);
            }
        }

        byte[] indexed = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            indexed[i] = (byte) binIndex[bin(argb[i])];
        }
        return indexed;
    }

    /** Stores the widest channel of box k and its range. */
    private static void measure(int[] bins, int from, int to, int k, int[] range, int[] ch) {
        range[k] = 0;
        for (int c = 0; c < 3; c++) {
            int min = 31, max = 0;
            for (int i = from; i < to; i++) {
                int v = channel(bins[i], c);
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            if (max - min > range[k]) {
                range[k] = max - min;
                ch[k] = c;
            }
        }
    }

    private void writeLzw(byte[] pixels) throws IOException {
        final int initBits = 8;
        final int clearCode = 1 << initBits;
        final int endCode = clearCode + 1;
        mOut.write(initBits);
        mBlockLen = 0;
        mBitAcc = 0;
        mBitCount = 0;
        resetTable(initBits);
        emit(clearCode);

        int prefix = pixels.length > 0 ? pixels[0] & 0xff : 0;
        for (int i = 1; i < pixels.length; i++) {
            int k = pixels[i] & 0xff;
            int key = (prefix << 8) | k;
            int h = slot(key);
            if (mHashKeys[h] == key) {
                prefix = mHashCodes[h];
                continue;
            }
            emit(prefix);
            if (mNextCode < MAX_CODE) {
                mHashKeys[h] = key;
                mHashCodes[h] = mNextCode++;
            } else {
                emit(clearCode);
                resetTable(initBits);
            }
            prefix = k;
        }
        emit(prefix);
        emit(endCode);

        if (mBitCount > 0) {
            addByte(mBitAcc & 0xff);
        }
        flushBlock();
        mOut.write(0); // block terminator
    }

    private void resetTable(int initBits) {
        Arrays.fill(mHashKeys, -1);
        mCodeSize = initBits + 1;
        mNextCode = (1 << initBits) + 2;
    }

    private int slot(int key) {
        int h = ((key * 0x9E3779B1) >>> 19) & (HASH_SIZE - 1);
        while (mHashKeys[h] != -1 && mHashKeys[h] != key) {
            h = (h + 1) & (HASH_SIZE - 1);
        }
        return h;
    }

    /**
     * Writes a code; the code size grows once the decoder's table reaches the next power of two.
     */
    private void emit(int code) throws IOException {
        mBitAcc |= code << mBitCount;
        mBitCount += mCodeSize;
        while (mBitCount >= 8) {
            addByte(mBitAcc & 0xff);
            mBitAcc >>>= 8;
            mBitCount -= 8;
        }
        if (mNextCode == (1 << mCodeSize) && mCodeSize < 12) {
            mCodeSize++;
        }
    }

    private void addByte(int b) throws IOException {
        mBlock[mBlockLen++] = (byte) b;
        if (mBlockLen == mBlock.length) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (mBlockLen > 0) {
            mOut.write(mBlockLen);
            mOut.write(mBlock, 0, mBlockLen);
            mBlockLen = 0;
        }
    }
}
