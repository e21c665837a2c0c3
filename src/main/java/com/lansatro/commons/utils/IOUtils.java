package com.lansatro.commons.utils;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. copy/copyLarge never close the streams they are given.
 */
public class IOUtils {

    private static final int BUFFER_SIZE = 8192;

    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // ignored
        }
    }

    public static int copy(InputStream in, OutputStream out) throws IOException {
        long count = copyLarge(in, out);
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    public static long copyLarge(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            count += n;
        }
        out.flush();
        return count;
    }

    public static void copyFromAssets(AssetManager am, String assetPath, String dstFilePath) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = am.open(assetPath);
            File dst = new File(dstFilePath);
            if (dst.getParentFile() != null) {
                dst.getParentFile().mkdirs();
            }
            out = new FileOutputStream(dst);
            copyLarge(in, out);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static String toString(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copyLarge(in, bos);
        return bos.toString("UTF-8");
    }

    public static String getFileAsString(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return toString(in);
        } finally {
            closeQuietly(in);
        }
    }
}
