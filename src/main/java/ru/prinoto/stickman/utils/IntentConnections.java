package ru.prinoto.stickman.utils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.skeleton.EditorLandingActivity;
import ru.prinoto.stickman.editor2.skeleton.SkeletonActivity;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;

/** The Intents that lead from the animator to the editor and to the store. */
public class IntentConnections {

    public static final String PURCHASE_ACTIVITY = "checkout.app.PurchaseActivity3";
    public static final String VECTOR_CROP_ACTIVITY = "ru.prinoto.stickman.editor2.VectorCropActivity";

    /** Take the photo with the camera (true) or pick it from the gallery. */
    public static final String EXTRA_FROM_CAMERA = "from_camera";

    /**
     * The figure editor: its landing screen when name is null, otherwise the pictures of
     * the custom item name ("@:item[#n]"); the result carries SkeletonActivity.EXTRA_EDITED_ITEM.
     */
    public static Intent itemsEditor(String name) {
        if (name == null) {
            return new Intent(StickmanApp.sInstance, EditorLandingActivity.class);
        }

        String ownName = Scene.extractOwnName(SceneHelper.removeNumber(name));
        File file = new File(StickmanApp.getCustomItemsDir(), ownName + StickmanApp.EXT_ITEM);
        if (!file.exists()) {
            file = new File(StickmanApp.getCustomROItemsDir(), ownName + StickmanApp.EXT_ITEM);
        }

        Intent intent = new Intent(StickmanApp.sInstance, SkeletonActivity.class);
        intent.setAction(SkeletonActivity.ACTION_LOAD);
        intent.putExtra(SkeletonActivity.EXTRA_LOAD_PATH, file.getAbsolutePath());
        intent.putExtra(SkeletonActivity.EXTRA_EDIT_BITMAPS_ONLY, true);
        intent.putExtra(SkeletonActivity.EXTRA_TEMP_DIR, StickmanApp.INTERNAL_UTIL);
        return intent;
    }

    /** The billing screen. */
    public static Intent purchase() {
        Intent intent = new Intent();
        intent.setClassName(StickmanApp.sInstance.getPackageName(), PURCHASE_ACTIVITY);
        return intent;
    }

    /** Crop a photo with a drawn outline into a picture for the bone edgeId of edgeLength px. */
    public static Intent vectorCrop(int edgeLength, boolean fromCamera, String tempDir, int edgeId) {
        Intent intent = new Intent();
        intent.setClassName(StickmanApp.sInstance.getPackageName(), VECTOR_CROP_ACTIVITY);
        Bundle b = new Bundle();
        b.putInt(FingerPaint.EXTRA_BONEPIC_LENGTH, edgeLength);
        b.putInt(FingerPaint.EXTRA_BONEPIC_ID, edgeId);
        intent.putExtra(FingerPaint.EXTRA_EDGE_BUNDLE, b);
        intent.putExtra(EXTRA_FROM_CAMERA, fromCamera);
        intent.putExtra(FingerPaint.EXTRA_TEMP_DIR, tempDir);
        return intent;
    }

    /** Draw a new background; FingerPaint saves it as a usermade one (CUSTOM_BG_DIR/<name>.zip). */
    public static Intent drawVectorBackground() {
        Intent intent = new Intent(StickmanApp.sInstance, FingerPaint.class);
        intent.setAction(FingerPaint.ACTION_NEW_BG);
        intent.putExtra(FingerPaint.EXTRA_TEMP_DIR, StickmanApp.CUSTOM_BG_DIR);
        return intent;
    }

    /** Edit the usermade background name kept in the archive path. */
    public static Intent editVectorBackground(String name, String path) {
        Intent intent = new Intent(StickmanApp.sInstance, FingerPaint.class);
        intent.setAction(FingerPaint.ACTION_EDIT_BG);
        intent.putExtra(FingerPaint.EXTRA_EDIT_BG_NAME, name);
        if (!TextUtils.isEmpty(path)) {
            intent.putExtra(FingerPaint.EXTRA_EDIT_BG_PATH, path);
        }
        intent.putExtra(FingerPaint.EXTRA_TEMP_DIR, StickmanApp.CUSTOM_BG_DIR);
        return intent;
    }
}
