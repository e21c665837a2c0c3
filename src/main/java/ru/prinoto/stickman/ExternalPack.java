/*
 * Manages content packs, which live as directories under the packs root: it maps a pack name and
 * asset kind to a path, lists packs, backgrounds and item files, and installs packs from .atp zip
 * archives. unpackEmbedded reads meta.txt from an archive bundled in the app assets and compares
 * its version with the installed meta. Only when the bundled one is newer, or the call is forced,
 * does it copy the archive to a temp file, delete the old directory and extract through
 * unpackExternal. The install and delete callbacks reload the Manifest after the pack set changes.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.prinoto.stickman.editor2.skeleton.UnitDrawingScene;
import ru.prinoto.stickman.units.Manifest;

public class ExternalPack {
    private static final String PREF_UNHIDDEN = "unhidden";
    /**
     * Filled from resource arrays by the static block below; they are not filled anywhere else in
     * this class.
     */
    public static final Set<String> sHiddenPacks = new HashSet<>();
    public static final Set<String> sHiddenItems = new HashSet<>();

    static {
        // Runs on first use of the class, so StickmanApp.sInstance must already be set or class
        // initialization fails.
        sHiddenPacks.addAll(Arrays.asList(StickmanApp.sInstance.getResources().getStringArray(R.array.hidden_packs)));
        sHiddenItems.addAll(Arrays.asList(StickmanApp.sInstance.getResources().getStringArray(R.array.hidden_items)));
    }

    public static final boolean ENFORCE_OVERRIDING = false;

    private static final String TAG= "stickman.ExternalPack";

    /**
     * Metadata parsed from a pack's meta.txt JSON; when Gson builds it through the default
     * constructor, keys missing from the JSON keep these error defaults and version -1.
     */
    public static class PackMeta {
        public static final String ERROR_STATE = "<error>";
        String mSysName = ERROR_STATE;
        String mHumanName = ERROR_STATE;
        int version = -1;
        String mAuthor = ERROR_STATE;

        /**
         * Returns null for empty file content instead of handing Gson an empty string.
         */
        static PackMeta getFromFile(String filePath) throws IOException {
            String content = IOUtils.getFileAsString(filePath);
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            return StickmanApp.sGson.fromJson(content, PackMeta.class);
        }

        static PackMeta extractFromPack(String packPath) throws IOException {
            // Reads the meta.txt entry straight out of the zip into memory, before anything is
            // extracted; the bytes are decoded with the platform default charset.
            ByteArrayOutputStream baos = ZipUtils.fetchFileAsByteArray(packPath, "meta.txt");
            String content = new String(baos.toByteArray());
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            return StickmanApp.sGson.fromJson(content, PackMeta.class);
        }
    }

    public enum ASSET {
        /**
         * PACK adds no suffix and maps to the pack directory itself.
         */
        PACK, //dir itself
        ITEMS,
        BGS,
        THUMB,
        MANIFEST,
        META;
    }

    /**
     * meta must be non-null, since its fields are formatted into the toast.
     */
    public static void onNewPackInstalled(PackMeta meta) {
        Manifest.getInstance().postLoad();
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(new Intent("UnpackService.action_unpacking_ready"));
        String t = String.format(Locale.getDefault(), "Installed %s, version %d", meta.mSysName, meta.version);
        Toast.makeText(StickmanApp.sInstance,  t, Toast.LENGTH_SHORT).show();
    }

    public static void onPackDeleted(PackMeta meta) {
        Manifest.getInstance().postLoad();
        String t = String.format(Locale.getDefault(), "Deleted %s, version %d", meta.mSysName, meta.version);
        Toast.makeText(StickmanApp.sInstance,  t, Toast.LENGTH_SHORT).show();
    }

    public static List<String> getPacks() {
        File[] packs = new File(StickmanApp.PACKS_DIR).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Only directories whose name contains a dot count as packs: "com.foo" is listed,
                // "tmp" is skipped.
                return pathname.isDirectory() && pathname.getName().contains(".");
            }
        });

        List<String> list = new LinkedList<>();

        // listFiles returns null when the packs root is missing, giving an empty list.
        if (packs != null) {
            for (File f : packs) {
                list.add(f.getName());
            }
        }

        return list;
    }

    public static Bitmap getPackThumb(String packName) {
        // Returns null when logo.png is missing or cannot be decoded.
        return BitmapFactory.decodeFile(getPath(packName, ASSET.THUMB));
    }

    public static List<String> getPackBgs(String packName) {
        List<String> result = new ArrayList<>();
        File bgs = new File(getPath(packName, ASSET.BGS));
        if (!bgs.exists()) {
            return result;
        }

        String[] bgsFiles = bgs.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".zip");
            }
        });

        if (bgsFiles != null && bgsFiles.length > 0) {
            for (String bg : bgsFiles) {
                // Background ids take the form pack:name; pack "my.pack" with file "sky.zip" gives
                // "my.pack:sky".
                result.add(packName + ":" + bg.replaceAll("\\.zip$", ""));
            }
        }

        return result;
    }

    public static String getPath(String packName, ASSET asset) {
        String suffix = "";

        // A null asset gives the bare pack directory, the same path as PACK; deletePack relies on
        // this.
        if (asset == null) {
            return StickmanApp.PACKS_DIR + "/" + packName;
        }


        switch (asset) {
            case BGS:
                suffix = "/bgs";
                break;
            case ITEMS:
                suffix = "/items";
                break;
            case MANIFEST:
                suffix = "/manifest.xml";
                break;
            case PACK:
                break;
            case THUMB:
                suffix = "/logo.png";
                break;
            case META:
                suffix = "/meta.txt";
                break;
        }

        return StickmanApp.PACKS_DIR + "/" + packName + suffix;
    }

    public static String getTranslationPath(String packName, String loc) {
        return StickmanApp.PACKS_DIR + "/" + packName + "/translate_" + loc + ".xml";
    }

    public static boolean packExists(String packName) {
        // A pack counts as present either as an unpacked directory or as a sibling file named
        // "<dir>.atp".
        return new File(getPath(packName, ExternalPack.ASSET.PACK)).exists() || new File(getPath(packName, ExternalPack.ASSET.PACK) + ".atp").exists();
    }

    public static PackMeta unpackEncryptedExternal(File atp, String packName, String password) throws Exception {

        File pack = new File(getPath(packName, ASSET.PACK));
        // Extracts the whole password-protected archive, then reads meta from the extracted
        // meta.txt, so the result is null if that file is empty.
        ZipUtils.unpackAll(atp.getAbsolutePath(), pack.getAbsolutePath(), password);

        return PackMeta.getFromFile(getPath(packName, ASSET.META));
    }

    public static PackMeta unpackExternal(File atp, String packName) throws Exception {

        // When the archive has meta, its mSysName replaces the given name: archive passed as "foo"
        // with mSysName "a.b" lands in PACKS_DIR/a.b. Without meta, the given name is used and
        // null is returned.
        PackMeta meta = PackMeta.extractFromPack(atp.getAbsolutePath());
        if (meta == null) {
            Log.e(TAG, "No meta.. " + packName);
        } else {
            Log.e(TAG, "Got meta.. " + meta.mSysName);
            packName = meta.mSysName;
        }

        File pack = new File(getPath(packName, ASSET.PACK));

        ZipUtils.unpackAll(atp.getAbsolutePath(), pack.getAbsolutePath());

        return meta;
    }

    /**
     * Fetch asset into internal directory and unpack it there
     */
    public static void unpackEmbedded(String packName, boolean force) {

        try {

            // Clears the scratch directory so a meta.txt or temp archive from an earlier run is
            // not read by mistake.
            FileUtils.cleanDirectory(StickmanApp.INTERNAL_UTIL);

            Log.d(TAG, "unpacking " + packName);

            // Missing or empty installed meta counts as version 0, so any bundled archive with a
            // version above 0 gets installed.
            int existingVersion = 0;
            String metaPath = getPath(packName, ExternalPack.ASSET.META);
            if (new File(metaPath).exists()) {
                PackMeta existingMeta = PackMeta.getFromFile(metaPath);
                existingVersion = existingMeta == null ? 0 : existingMeta.version;
            }

            String assetPath = "packs/" + packName + ".atp";

            // unpack meta and check actual version
            File meta = ZipUtils.unpack(StickmanApp.sInstance.getAssets().open(assetPath), "meta.txt", StickmanApp.INTERNAL_UTIL);

            PackMeta actualMeta = PackMeta.getFromFile(meta.getAbsolutePath());
            int actualVersion = actualMeta == null ? 0 : actualMeta.version;

            // Installed 3 and bundled 4 updates; equal versions are skipped unless forced. A
            // bundled archive with empty meta reads as 0 and is never newer.
            if (force || actualVersion > existingVersion) {
                Log.e(TAG, String.format("Updating pack %1$s versions %2$d -> %3$d", packName, existingVersion, actualVersion));

                // Asset archives are only available as streams, so the archive is copied to a real
                // file for unpackExternal.
                File temp = new File(StickmanApp.INTERNAL_UTIL, "~temp_pack_" + packName + ".atp");
                temp.delete();
                temp.createNewFile();
                IOUtils.copyFromAssets(StickmanApp.sInstance.getAssets(), assetPath, temp.getAbsolutePath());

                // The old directory is removed before extraction, so files dropped in the new
                // version do not remain.
                deletePack(packName);
                unpackExternal(temp, packName);

            } else {
                Log.e(TAG, "Ignoring pack " + packName);
            }
        } catch (Exception e) {
            // Every failure is printed and swallowed, so one bad pack does not stop the loop in
            // unpackAllEmbedded.
            e.printStackTrace();
        }
    }

    public static void unpackAllEmbedded() throws IOException {

        String[] packs = StickmanApp.sInstance.getAssets().list("packs");

        for (String p : packs) {
            // Pack names come from asset file names with ".atp" removed, and the install is never
            // forced, so only newer versions are applied.
            unpackEmbedded(p.replace(".atp", ""), false);
        }

    }

    public static void deletePack(String packName) throws IOException {
        // Removes the whole pack directory, including items, backgrounds and meta.
        FileUtils.deleteDirectory(new File(getPath(packName, null)));
    }

    public static List<String> getItemsNames(String packName) {
        List<String> lst = new LinkedList<>();


        String[] ids = new File(getPath(packName, ASSET.ITEMS)).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".ati");
            }
        });

        // list returns null when the items directory is missing; both that case and an empty
        // directory give an empty list.
        if (ids == null || ids.length == 0)
            return lst;

        for (String s : ids) {
            // Only a trailing ".ati" is stripped, leaving the item id.
            lst.add(s.replaceAll("\\.ati$", ""));
        }

        return lst;
    }

    public static void optimizePack(String packName) {
        File[] ids = new File(getPath(packName, ASSET.ITEMS)).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".ati");
            }
        });

        // Copies go to an "opt" folder on external storage, not back into the pack. The folder is
        // cleaned first, a cleaning error is printed and ignored, and mkdirs then ensures it
        // exists.
        File opt = new File(Environment.getExternalStorageDirectory(), "opt");
        try {
            FileUtils.cleanDirectory(opt);
        } catch (IOException e) {
            e.printStackTrace();
        }
        opt.mkdirs();

        if (ids == null)
            return;

        for (File f : ids) {
            Log.e(TAG, "Optimizing: " + f.getName());
            File out = new File(opt, f.getName());
            try {
                // Each item is copied on its own; a failing item is printed and the loop goes on
                // with the rest.
                UnitDrawingScene.copyItem(f, out, false, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
