package com.lansatro.commons.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reading and unpacking zip archives (.ats, .ati, .atp, .zip).
 */
public class ZipUtils {

    private static final String TAG = "ZipUtils";

    public interface ICreator {
        Object create(InputStream is);
    }

    public static boolean hasFile(String zipPath, String entryName) throws IOException {
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zipPath);
        try {
            return zf.getEntry(entryName) != null;
        } finally {
            zf.close();
        }
    }

    /** The entry's bytes; an empty stream if there is no such entry. */
    public static ByteArrayOutputStream fetchFileAsByteArray(String zipPath, String entryName) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zipPath);
        try {
            ZipEntry e = zf.getEntry(entryName);
            if (e != null) {
                InputStream in = zf.getInputStream(e);
                try {
                    IOUtils.copyLarge(in, bos);
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
        } finally {
            zf.close();
        }
        return bos;
    }

    /** Same, reading a zip stream (the stream is left open). */
    public static ByteArrayOutputStream fetchFileAsByteArray(InputStream zipStream, String entryName) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipInputStream zis = new ZipInputStream(zipStream);
        ZipEntry e;
        while ((e = zis.getNextEntry()) != null) {
            if (e.getName().equals(entryName)) {
                IOUtils.copyLarge(zis, bos);
                break;
            }
        }
        return bos;
    }

    public static Bitmap getBitmap(String zipPath, String entryName) throws IOException {
        return getBitmap(new File(zipPath), entryName, null);
    }

    public static Bitmap getBitmap(File zip, String entryName) throws IOException {
        return getBitmap(zip, entryName, null);
    }

    public static Bitmap getBitmap(String zipPath, String entryName, BitmapFactory.Options opts) throws IOException {
        return getBitmap(new File(zipPath), entryName, opts);
    }

    /** Decodes an image entry; null if there is no such entry or it cannot be decoded. */
    public static Bitmap getBitmap(File zip, String entryName, BitmapFactory.Options opts) throws IOException {
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zip);
        try {
            ZipEntry e = zf.getEntry(entryName);
            if (e == null) {
                Log.d(TAG, "no " + entryName + " in " + zip);
                return null;
            }
            InputStream in = zf.getInputStream(e);
            try {
                return BitmapFactory.decodeStream(in, null, opts);
            } finally {
                IOUtils.closeQuietly(in);
            }
        } finally {
            zf.close();
        }
    }

    public static Set<String> findWithExtension(String zipPath, String ext) throws IOException {
        Set<String> res = new HashSet<String>();
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.endsWith(ext)) {
                    res.add(name);
                }
            }
        } finally {
            zf.close();
        }
        return res;
    }

    public static Set<String> findWithExtension(InputStream zipStream, String ext) throws IOException {
        Set<String> res = new HashSet<String>();
        ZipInputStream zis = new ZipInputStream(zipStream);
        ZipEntry e;
        while ((e = zis.getNextEntry()) != null) {
            if (e.getName().endsWith(ext)) {
                res.add(e.getName());
            }
        }
        return res;
    }

    public static Object fromZip(File zip, String entryName, ICreator creator) throws IOException {
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zip);
        try {
            ZipEntry e = zf.getEntry(entryName);
            if (e == null) {
                throw new FileNotFoundException(entryName + " in " + zip);
            }
            return creator.create(zf.getInputStream(e));
        } finally {
            zf.close();
        }
    }

    /** Extracts one entry into dstDir and returns the file. */
    public static File unpack(String zipPath, String entryName, String dstDir) throws IOException {
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zipPath);
        try {
            ZipEntry e = zf.getEntry(entryName);
            if (e == null) {
                throw new FileNotFoundException(entryName + " in " + zipPath);
            }
            InputStream in = zf.getInputStream(e);
            try {
                return write(in, new File(dstDir), entryName);
            } finally {
                IOUtils.closeQuietly(in);
            }
        } finally {
            zf.close();
        }
    }

    /** Same, reading a zip stream (the stream is left open). */
    public static File unpack(InputStream zipStream, String entryName, String dstDir) throws IOException {
        ZipInputStream zis = new ZipInputStream(zipStream);
        ZipEntry e;
        while ((e = zis.getNextEntry()) != null) {
            if (e.getName().equals(entryName)) {
                return write(zis, new File(dstDir), entryName);
            }
        }
        throw new FileNotFoundException(entryName + " in the stream");
    }

    public static void unpackAll(String zipPath, String dstDir) throws IOException {
        File dst = new File(dstDir);
        dst.mkdirs();
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if (e.isDirectory()) {
                    new File(dst, e.getName()).mkdirs();
                    continue;
                }
                InputStream in = zf.getInputStream(e);
                try {
                    write(in, dst, e.getName());
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
        } finally {
            zf.close();
        }
    }

    /** Extracts a password-protected archive. */
    public static void unpackAll(String zipPath, String dstDir, String password) throws IOException {
        File dst = new File(dstDir);
        dst.mkdirs();
        try {
            ZipFile zf = openEncrypted(zipPath, password);
            List headers = zf.getFileHeaders();
            for (Object o : headers) {
                zf.extractFile((FileHeader) o, dst.getAbsolutePath());
            }
        } catch (ZipException e) {
            throw new IOException("Cannot unpack " + zipPath, e);
        }
    }

    public static File unpackEncrypted(String zipPath, String entryName, String dstDir, String password) throws IOException {
        File dst = new File(dstDir);
        dst.mkdirs();
        File res = new File(dst, entryName);
        try {
            ZipFile zf = openEncrypted(zipPath, password);
            FileHeader h = zf.getFileHeader(entryName);
            if (h == null) {
                throw new FileNotFoundException(entryName + " in " + zipPath);
            }
            zf.extractFile(h, dst.getAbsolutePath());
        } catch (ZipException e) {
            throw new IOException("Cannot unpack " + entryName + " from " + zipPath, e);
        }
        return res;
    }

    private static ZipFile openEncrypted(String zipPath, String password) throws ZipException {
        ZipFile zf = new ZipFile(zipPath);
        if (zf.isEncrypted() && password != null) {
            zf.setPassword(password);
        }
        return zf;
    }

    /** whether the file lies inside the folder once both paths are resolved */
    public static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    private static File write(InputStream in, File dir, String entryName) throws IOException {
        File f = new File(dir, entryName);
        if (!isInsideDir(dir, f)) {
            throw new IOException("Entry " + entryName + " is outside of " + dir);
        }
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        try {
            IOUtils.copyLarge(in, out);
        } finally {
            IOUtils.closeQuietly(out);
        }
        return f;
    }
}
