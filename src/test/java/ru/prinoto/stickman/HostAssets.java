package ru.prinoto.stickman;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The host's part: Robolectric lists an asset folder with every file below it ("common/bigtree/bg.svg"); Android
 * lists the folder's own entries ("common"). Registered in robolectric.properties, for the start and the tests.
 */
@Implements(AssetManager.class)
public class HostAssets extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
        if (all == null) {
            return null;
        }
        Set<String> own = new LinkedHashSet<String>();
        for (String entry : all) {
            own.add(entry.split("/")[0]);
        }
        return own.toArray(new String[0]);
    }
}
