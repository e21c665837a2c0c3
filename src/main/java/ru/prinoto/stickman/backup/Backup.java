/*
 * Copies the files of the saved-comics directory and the custom-items directory into one flat zip
 * in the app directory, and extracts such a zip back into those directories. archiveBackup writes
 * the archive at a fixed path, checkBackupArchive only tests that this path exists, and
 * restoreFromBackup accepts any zip and routes each entry by its extension. Entries carry bare
 * file names, so the two directories share one namespace inside the archive.
 */
package ru.prinoto.stickman.backup;

import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import roboguice.util.Ln;

import ru.prinoto.stickman.StickmanApp;

public class Backup {

    private static final String TAG = "Stickman.Backup";

    public static final String BACKUP_SAVED_DIR = StickmanApp.APP_DIR + "/BACKUP";

    public static File archiveBackup() {
        File target = new File(StickmanApp.APP_DIR, "BACKUP.zip");
        if (target.exists()) {
            Ln.d("Warning: overriding");
            target.delete();
        }
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(target));

            // listFiles gives null when the directory is missing or unreadable, which adds
            // nothing. A subdirectory makes FileInputStream throw, and the whole backup then
            // fails.
            File[] saved = new File(StickmanApp.SAVED_DIR).listFiles();
            if (saved != null) {
                for (File f : saved) {
                    ZipEntry e = new ZipEntry(f.getName());
                    out.putNextEntry(e);
                    try (FileInputStream in = new FileInputStream(f)) {
                        IOUtils.copyLarge(in, out);
                    }
                    out.closeEntry();
                }
            }

            File[] custom = new File(StickmanApp.CUSTOM_ITEMS_DIR).listFiles();
            if (custom != null) {
                for (File f : custom) {
                    // If a custom item has the same name as a saved file, putNextEntry throws a
                    // ZipException for the duplicate entry, and the method returns null.
                    ZipEntry e = new ZipEntry(f.getName());
                    out.putNextEntry(e);
                    try (FileInputStream in = new FileInputStream(f)) {
                        IOUtils.copyLarge(in, out);
                    }
                    out.closeEntry();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Null tells the caller the backup failed, but the partly written zip stays on disk.
            target = null;
        } finally {
            // Closing writes the zip's central directory. Without it the archive cannot be read
            // back.
            IOUtils.closeQuietly(out);
        }

        return target;
    }

        public static boolean checkBackupArchive() {
            File target = new File(StickmanApp.APP_DIR, "BACKUP.zip");
            return target.exists();
        }

    /**
     * @return names of restored custom items, or null on failure
     */
    public static ArrayList<String> restoreFromBackup(File target) {
        ArrayList<String> restored = new ArrayList<>();
        try (ZipFile zfile = new ZipFile(target)) {
            Enumeration<? extends ZipEntry> entries = zfile.entries();

            while (entries.hasMoreElements()) {

                ZipEntry e = entries.nextElement();
                // Only .ats and .ati entries are extracted. Any other entry is ignored.
                if (e.getName().endsWith(".ats")) {
                    File comic = new File(StickmanApp.SAVED_DIR, e.getName());
                    // Entries that ZipUtils.isInsideDir rejects for the target directory are
                    // skipped rather than aborting the restore.
                    if (!ZipUtils.isInsideDir(new File(StickmanApp.SAVED_DIR), comic)) {
                        continue;
                    }
                    // Existing files are never overwritten, so local copies win over the backup.
                    if (!comic.exists()) {
                        ZipUtils.unpack(target.getAbsolutePath(), e.getName(), StickmanApp.SAVED_DIR);
                    }
                } else if (e.getName().endsWith(".ati")) {
                    File item = new File(StickmanApp.CUSTOM_ITEMS_DIR, e.getName());
                    if (!ZipUtils.isInsideDir(new File(StickmanApp.CUSTOM_ITEMS_DIR), item)) {
                        continue;
                    }
                    if (!item.exists()) {
                        File unpacked = ZipUtils.unpack(target.getAbsolutePath(), e.getName(), StickmanApp.CUSTOM_ITEMS_DIR);
                        // Only newly extracted items are reported. Items that were already present
                        // are left out.
                        restored.add(unpacked.getName());
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Files extracted before the failure remain on disk even though null is returned.
            restored = null;
        }

        return restored;
    }
}
