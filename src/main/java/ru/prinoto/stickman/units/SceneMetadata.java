/*
 * Keeps descriptive data about a saved scene and moves it to and from JSON with the app's shared
 * Gson instance. loadFromFile reads the "metadata.txt" entry through ZipUtils, and update stamps
 * creation time, package name and app version.
 */
package ru.prinoto.stickman.units;

import android.content.pm.PackageManager;

import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ru.prinoto.stickman.StickmanApp;

public class SceneMetadata {
    
    public int mContentVersion;
    
    public long mCreatedAt;
    public String mAppName;
    public String mAppVersion;
    public String mAuthor;
    
    public String mName;

    public static SceneMetadata create(String json) {
        return StickmanApp.sGson.fromJson(json, SceneMetadata.class);
    }

    public static SceneMetadata loadFromFile(String filePath) throws IOException {
        ByteArrayOutputStream os = ZipUtils.fetchFileAsByteArray(filePath, "metadata.txt");
        // Returns null when the entry is missing or empty.
        if (os == null || os.size() == 0) {
            return null;
        }
        // Bytes are decoded with the platform default charset.
        String json = new String(os.toByteArray());
        SceneMetadata metadata = StickmanApp.sGson.fromJson(json, SceneMetadata.class);
        return metadata;
    }

    @Override
    public String toString() {
        return StickmanApp.sGson.toJson(this);
    }

    /**
     * Writes into scene.mMetadata rather than into the object it is called on; if the package
     * lookup fails, mAppVersion keeps its previous value.
     */
    public void update(Scene scene) {
        scene.mMetadata.mCreatedAt = System.currentTimeMillis();
        scene.mMetadata.mAppName = scene.getContext().getPackageName();
        PackageManager manager = scene.getContext().getPackageManager();
        try {
            scene.mMetadata.mAppVersion = manager.getPackageInfo(scene.mMetadata.mAppName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
}
