package com.lansatro.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

/**
 * File operations.
 */
public class FileUtils {

    // characters not allowed in a file name on the device or in a zip
    private static final Pattern ILLEGAL = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1f]");

    public static void copyFile(String src, String dst, boolean preserveDate) throws IOException {
        copyFile(new File(src), new File(dst), preserveDate);
    }

    public static void copyFile(File src, File dst, boolean preserveDate) throws IOException {
        if (!src.isFile()) {
            throw new IOException("Not a file: " + src);
        }
        if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
            throw new IOException("Source and destination are the same: " + src);
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            IOUtils.copyLarge(in, out);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        if (dst.length() != src.length()) {
            throw new IOException("Failed to copy full contents from " + src + " to " + dst);
        }
        if (preserveDate) {
            dst.setLastModified(src.lastModified());
        }
    }

    public static void cleanDirectory(String dir) throws IOException {
        cleanDirectory(new File(dir));
    }

    /** Deletes the contents and keeps the directory; nothing to do if it does not exist. */
    public static void cleanDirectory(File dir) throws IOException {
        if (!dir.exists()) {
            return;
        }
        if (!dir.isDirectory()) {
            throw new IOException("Not a directory: " + dir);
        }
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Cannot list " + dir);
        }
        for (File f : files) {
            forceDelete(f);
        }
    }

    public static void deleteDirectory(File dir) throws IOException {
        if (!dir.exists()) {
            return;
        }
        cleanDirectory(dir);
        if (!dir.delete()) {
            throw new IOException("Cannot delete " + dir);
        }
    }

    private static void forceDelete(File f) throws IOException {
        if (f.isDirectory()) {
            deleteDirectory(f);
        } else if (f.exists() && !f.delete()) {
            throw new IOException("Cannot delete " + f);
        }
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean isGoodFileName(String name) {
        return name != null && name.trim().length() > 0 && !ILLEGAL.matcher(name).find()
                && !".".equals(name) && !"..".equals(name);
    }

    /** Also spaces: the name goes into file paths and into the space-separated ffmpeg command. */
    public static String cleanFilename(String name) {
        return ILLEGAL.matcher(name).replaceAll("_").replace(' ', '_');
    }
}
