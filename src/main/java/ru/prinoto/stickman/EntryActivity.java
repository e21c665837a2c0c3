/*
 * Imports a file opened with the app: onCreate copies the incoming stream to a temp file,
 * classifies it as a zip by which entries it holds, and routes it to a handler. The handlers copy
 * it into the saved-scene, custom-background or custom-item directory, or unpack it as a pack.
 * After that a toast is shown for most types and an analytics event is logged; any exception just
 * finishes the activity. processPack, processEncryptedPack and getName are static and depend only
 * on their arguments and app-wide state.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Set;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.SceneMetadata;

public class EntryActivity extends Activity {

    public static enum TYPE {
        ERROR,
        ITEM,
        SAVED,
        PACK,
        BG
    }

    private static final String TAG = "EntryActivity";

    /**
     * Uses the first entry ending in ".name", with that suffix removed; otherwise the file name up
     * to its first dot, so "/x/forest.v2.zip" gives "forest". Returns "<error>" if the zip cannot
     * be read.
     */
    public static String getName(String file) {
        String fName = null;
        try {
            Set<String> files = ZipUtils.findWithExtension(file, ".name");
            fName = files.size() != 0 ? files.iterator().next().replace(".name", "") : new File(file).getName().split("\\.")[0];
        } catch (IOException e) {
            e.printStackTrace();
            return "<error>";
        }
        return fName;
    }

    private TYPE getType(File file) throws IOException {
        // The checks run in this order, so a zip with both assets.xml and manifest.xml counts as
        // an item, and one with manifest.xml and model.xml as a pack.
        if (!ZipUtils.findWithExtension(file.getAbsolutePath(), ".name").isEmpty() || ZipUtils.hasFile(file.getAbsolutePath(), "assets.xml")) {
            return TYPE.ITEM;
        } else if (ZipUtils.hasFile(file.getAbsolutePath(), "manifest.xml")) {
            return TYPE.PACK;
        } else if (ZipUtils.hasFile(file.getAbsolutePath(), "model.xml")) {
            return TYPE.SAVED;
        } else if (ZipUtils.hasFile(file.getAbsolutePath(), "bg.svg") || ZipUtils.hasFile(file.getAbsolutePath(), "bg.jpg")) {
            return TYPE.BG;
        }
        return TYPE.ERROR;
    }

    private void processBg(File file) throws IOException {
        // The name comes from the URI's last segment, not the zip contents: ".../park.atb" becomes
        // park.zip in the custom background directory.
        String dName = new File(getIntent().getData().getLastPathSegment().replace(".atb", "")).getName();
        FileUtils.copyFile(file, new File(StickmanApp.CUSTOM_BG_DIR, dName + ".zip"), true);
        Toast.makeText(this, "background has been saved", Toast.LENGTH_SHORT).show();
    }

    public static void processEncryptedPack(File file, String password) throws Exception {
        // Only meta.txt is decrypted first, into the internal util directory, to learn the pack's
        // system name before the rest is unpacked.
        File meta = ZipUtils.unpackEncrypted(file.getAbsolutePath(),
                "meta.txt", StickmanApp.INTERNAL_UTIL, password);

        ExternalPack.PackMeta packMeta = ExternalPack.PackMeta.getFromFile(meta.getAbsolutePath());

        if (packMeta != null) {
            Log.d(TAG, "Got enc meta " + packMeta.toString());
        } else {
            throw new IllegalStateException("Cannot read meta");
        }

        ExternalPack.unpackEncryptedExternal(file, packMeta.mSysName, password);
        ExternalPack.onNewPackInstalled(packMeta);
    }

    private void processItem(File file) throws IOException {
        // Only the last path component of the name is kept, so a name with slashes stays inside
        // the items directory.
        String dName = new File(getName(file.getAbsolutePath())).getName();

        FileUtils.copyFile(file, new File(StickmanApp.getCustomItemsDir(), dName + ".ati"), true);

        file.delete();

        // The custom pack is refreshed after the copy and delete, so it includes the new item
        // before the preview opens.
        Manifest.getInstance().updateCustomPack();

        Intent i = new Intent(this, ItemPreview.class);
        i.putExtra("item", dName);
        startActivity(i);

        finish();
    }

    public static void processPack(File file) throws Exception {
        ExternalPack.PackMeta meta = ExternalPack.PackMeta.extractFromPack(file.getAbsolutePath());

        // The system name must be a plain single name: not null, not "<error>", with no directory
        // parts and not "." or "..", because it is passed to unpackExternal as the pack's name.
        if (meta != null && !"<error>".equals(meta.mSysName) && meta.mSysName != null
                && new File(meta.mSysName).getName().equals(meta.mSysName)
                && !"..".equals(meta.mSysName) && !".".equals(meta.mSysName)) {
            ExternalPack.unpackExternal(file, meta.mSysName);
            ExternalPack.onNewPackInstalled(meta);
        } else {
            Toast.makeText(StickmanApp.sInstance, "Meta error", Toast.LENGTH_SHORT).show();
        }

    }

    private void processSaved(File file) throws IOException {
        String sceneName, fileName;

        String f = file.getAbsolutePath();
        // Fallback name is a random int as text, possibly negative, used when there is no
        // metadata.txt or it has no name.
        fileName = new Random().nextInt() + "";
        if (ZipUtils.hasFile(f, "metadata.txt")) {
            ByteArrayOutputStream baos = ZipUtils.fetchFileAsByteArray(f, "metadata.txt");
            String metadata = new String(baos.toByteArray());
            Log.d("Read metadata", metadata);
            SceneMetadata meta = SceneMetadata.create(metadata);
            if (meta.mName != null) {
                // Keeps only the last path component of the stored name.
                fileName = new File((meta).mName).getName();
            }
        }
        sceneName = fileName + ".ats";

        File savedScene = new File(StickmanApp.SAVED_DIR, sceneName);
        FileUtils.copyFile(file, savedScene, true);
        file.delete();

        Intent i = new Intent(EntryActivity.this,
                FullPreviewOld.class);
        i.putExtra("full_path", savedScene.getAbsolutePath());
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        if (data == null) {
            finish();
            return;
        }

        try {
            InputStream in = getContentResolver().openInputStream(data);

            // Deleting and recreating the fixed temp file means each import starts from an empty
            // file.
            File temp = new File(StickmanApp.INTERNAL_UTIL, "~temp");
            temp.delete();
            temp.createNewFile();

            IOUtils.copyLarge(in, new FileOutputStream(temp));

            TYPE type = getType(temp);
            switch (type) {
                case SAVED:
                    processSaved(temp);
                    UIUtils.niceToast(StickmanApp.sInstance, R.string.scene_copied, Toast.LENGTH_LONG);
                    Amplitude.getInstance().logEvent("entry_saved");

                    break;
                case BG:
                    processBg(temp);
                    UIUtils.niceToast(StickmanApp.sInstance, R.string.bg_copied, Toast.LENGTH_LONG);
                    Amplitude.getInstance().logEvent("entry_bg");

                    break;
                case ITEM:
                    processItem(temp);
                    UIUtils.niceToast(StickmanApp.sInstance, R.string.item_copied, Toast.LENGTH_LONG);
                    Amplitude.getInstance().logEvent("entry_item");

                    break;
                case PACK:
                    processPack(temp);
                    Amplitude.getInstance().logEvent("entry_pack");

                    break;
                // Unrecognized content ends the activity without any message.
                case ERROR:
                default:
                    finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }
}
