/*
 * Loads and indexes the bitmaps drawn on each edge of a unit's skeleton. loadAssets picks one
 * source for each unit name: an assets.xml in the application assets, or one inside an .ati ZIP
 * archive on storage. Both sources are parsed the same way into EdgeAsset records. These are filed
 * in one map by EdgeKey (unit, joint pair, flip flag, face id) and then by state number. Faces are
 * added directly under a face id, and drawing code reads edges back through getDrawable, which
 * falls back to the unflipped edge and to state 0.
 */
package ru.prinoto.stickman.units;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;

/**
 * Item scheme:
 * set_unit_name
 *   set_joint_from
 *     set_joint_to
 *       set_state
 */
public class UnitAssets {
    private static final String TAG = "UnitAssets";

    public final static int STATE_DEFAULT = 0;

    /**
     * Keyed by edge; each value maps a state number to its asset. Every loader writes here and
     * reset clears it.
     */
    private Map<EdgeKey, EdgeStates> mEdgeAssetsMap = new HashMap<EdgeKey, EdgeStates>();

    private Context mCtx;

    /**
     * Takes the application's context, which is later used to open files from the application
     * assets.
     */
    protected UnitAssets() {
        mCtx = StickmanApp.sInstance;
    }


    /**
     * Returns the stored states for the key, or creates, stores and returns an empty EdgeStates,
     * so a lookup of an unknown key also adds that key to the map.
     */
    private EdgeStates getEdgeStates(EdgeKey key) {
        EdgeStates edge;
        if (!mEdgeAssetsMap.containsKey(key)) {
            edge = new EdgeStates();
            mEdgeAssetsMap.put(key, edge);
        } else {
            edge = mEdgeAssetsMap.get(key);
        }
        return edge;
    }



    /**
     * Custom items are specified in sdcard and their assets are loaded through ZIP library
     *
     * @param xml
     * @throws java.io.IOException
     */
    private void initCustomDrawables(List<EdgeAsset> xml, String zipFilePath) throws IOException {
        // Every edge named in the archive is cleared first, in its own pass, so a reload replaces
        // earlier assets. Clearing inside the second loop would wipe states already put there by
        // an earlier asset on the same edge.
        for (EdgeAsset edgeAsset : xml) {
            EdgeKey key = new EdgeKey();
            key.unitName = edgeAsset.unit_name;
            key.start = edgeAsset.start;
            key.end = edgeAsset.end;
            key.flipped = edgeAsset.nativeFlipped;

            getEdgeStates(key).clear();
        }

        for (EdgeAsset edgeAsset : xml) {
            EdgeKey key = new EdgeKey();
            key.unitName = edgeAsset.unit_name;
            key.start = edgeAsset.start;
            key.end = edgeAsset.end;
            key.flipped = edgeAsset.nativeFlipped;

            // Each bitmap is read from the same archive by its bm name; a missing one becomes
            // BitmapUtils.sOnePixel, so the entry still holds a bitmap.
            edgeAsset.bitmap = ZipUtils.getBitmap(zipFilePath, edgeAsset.bm_name);

            if (edgeAsset.bitmap == null) {
                edgeAsset.bitmap = BitmapUtils.sOnePixel;
            }

            // When two assets give the same state for one edge, the one read last is kept.
            getEdgeStates(key).put(edgeAsset.state, edgeAsset);
        }
    }


    /**
     * Native items are loaded from the application assets
     *
     * @param xml
     * @throws java.io.IOException
     */
    private void initNativeDrawables(List<EdgeAsset> xml, String assetsPrefix) throws IOException {
        AssetManager am = mCtx.getAssets();
        InputStream in;

        // Unlike the custom loader, nothing is cleared here, so new states merge into those
        // already loaded for the edge.
        for (EdgeAsset edgeAsset : xml) {
            EdgeKey key = new EdgeKey();
            key.unitName = edgeAsset.unit_name;
            key.start = edgeAsset.start;
            key.end = edgeAsset.end;
            key.flipped = edgeAsset.nativeFlipped;

            // bm names are resolved relative to the folder of the xml. AssetManager.open throws
            // when the file is absent, which stops the rest of the list from loading.
            edgeAsset.mFullPath = assetsPrefix+edgeAsset.bm_name;
            in = am.open(edgeAsset.mFullPath);

            // Only .png names are decoded; any other name leaves the asset's bitmap null.
            if (edgeAsset.bm_name.endsWith(".png")) {
                prepareBitmapFromPNG(edgeAsset, in);
            }

            IOUtils.closeQuietly(in);

            getEdgeStates(key).put(edgeAsset.state, edgeAsset);
        }
    }


    /**
     * With simple set, the map is emptied before loading. Each unit goes to exactly one loader,
     * tested in this order: common, custom, external pack, and otherwise the scene's own item.
     */
    public static void loadAssets(UnitAssets assets, Set<String> units, boolean simple) throws Exception {
        if (simple) {
            assets.reset();
        }

        for (String unit : units) {
            if (Scene.isItemCommon(unit)) {
                assets.loadCommonItemAssets(unit);
            } else if (Scene.isItemCustom(unit)) {
                assets.loadCustomItemAssets(unit);
            } else if (Scene.isItemFromExternalPack(unit)) {
                assets.loadExternalPackAssets(unit);
            } else {
                assets.loadOwnItemAssets(unit);
            }
        }
    }


    /**
     * start, end and both offsets are required, because Integer.parseInt throws
     * NumberFormatException on a missing attribute. weight and state default to 0 when empty, and
     * flipped is true only for "true" in any case. For example, start=1 end=2 x_offset=0
     * y_offset=-5 bm=arm.png gives weight 0, state 0, unflipped.
     */
    private EdgeAsset makePngAsset(XmlPullParser xml, String unitName)
            throws NumberFormatException {
        EdgeAsset edgeAsset = new EdgeAsset();
        edgeAsset.unit_name = unitName;
        edgeAsset.start = Integer.parseInt(xml.getAttributeValue("", "start"));
        edgeAsset.end = Integer.parseInt(xml.getAttributeValue("", "end"));

        edgeAsset.x_offset = Integer.parseInt(xml.getAttributeValue("", "x_offset"));
        edgeAsset.y_offset = Integer.parseInt(xml.getAttributeValue("", "y_offset"));
        String weight = xml.getAttributeValue("", "weight");
        edgeAsset.weight = TextUtils.isEmpty(weight) ? 0 : Integer.parseInt(weight);
        edgeAsset.nativeFlipped = Boolean.parseBoolean(xml.getAttributeValue("", "flipped"));
        String state = xml.getAttributeValue("", "state");
        edgeAsset.state = TextUtils.isEmpty(state) ? 0 : Integer.parseInt(state);
        edgeAsset.bm_name = xml.getAttributeValue("", "bm");
        return edgeAsset;
    }

    private void prepareBitmapFromPNG(EdgeAsset edgeAsset, InputStream in) {
        Bitmap bm = BitmapFactory.decodeStream(in);
        edgeAsset.bitmap = bm;
    }


    /**
     * Examine what we have in the xml assets and load it into the memory (into some <i>Bitmap</i>s)
     *
     * @param folder  folder with the xml and bitmap files
     * @param name    xml file name
     * @throws Exception
     */
    private void readNativeAssets(String folder, String name) throws Exception {
        List<EdgeAsset> ea = new LinkedList<EdgeAsset>();

        AssetManager am = mCtx.getAssets();
        InputStream in = am.open(folder+name);

        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(in, null);
        // Set by each unit start tag and cleared by its end tag, so an edgeAsset element takes the
        // name of the enclosing unit, or null outside one.
        String currentUnitName = null;

        int eventType = xml.getEventType();

        while(eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = xml.getName();
                    if (TextUtils.isEmpty(tag))
                        break;

                    if ("unit".equalsIgnoreCase(tag)) {
                        currentUnitName = xml.getAttributeValue("", "name");
                    } else if ("edgeAsset".equalsIgnoreCase(tag)) {
                        EdgeAsset edgeAsset = makePngAsset(xml, currentUnitName);
                        if (edgeAsset != null)
                            ea.add(edgeAsset);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    String endTag = xml.getName();
                    if ("edgeAsset".equalsIgnoreCase(endTag))
                        break;

                    if ("unit".equalsIgnoreCase(endTag)) {
                        currentUnitName = null;
                    }
                    break;
            }

            eventType = xml.next();
        }  // end while

        // The xml stream is closed before any bitmap is opened; folder is passed on as the prefix
        // for bm paths.
        in.close();

        initNativeDrawables(ea, folder);
    }

    /**
     * Registers the bitmap of a face under the face's id
     *
     * @param face
     */
    public void addAssetWithFace(Face face) {
        // A face key keeps the default empty unit name and -1 joints, so it matches only a key
        // with the same face id and flip flag.
        EdgeKey key = new EdgeKey();
        key.faceId = face.mId;
        key.flipped = false;

        EdgeAsset edgeAsset = new EdgeAsset();
        edgeAsset.bitmap = face.mBitmap;
        edgeAsset.x_offset = face.x_offset;
        edgeAsset.y_offset = face.y_offset;

        getEdgeStates(key).put(STATE_DEFAULT, edgeAsset);
    }

    public EdgeAsset getDrawable(String unit, int jointFrom, int jointTo, int subEdge, boolean isFlip) {
        EdgeKey key = new EdgeKey();
        key.unitName = unit;
        key.start = jointFrom;
        key.end = jointTo;
        key.flipped = isFlip;

        return getDrawable(key, subEdge);
    }

    /**
     * If nothing is stored for the key, the unflipped key is tried instead. The requested state is
     * returned when present, otherwise state 0, and null if neither exists. For example, asking
     * for state 3 on an edge with states 0 and 1 returns state 0.
     */
    public EdgeAsset getDrawable(EdgeKey key, int subEdge) {
        EdgeStates edgeStates = getEdgeStates(key);
        if (edgeStates.isEmpty()) {
            // Case in which we don't have the assets for the joint and need to flip it
            EdgeKey neutral = new EdgeKey(key);
            neutral.flipped = false;
            edgeStates = getEdgeStates(neutral);
        }

        if (edgeStates.containsKey(subEdge)) {
            return edgeStates.get(subEdge);
        } else {
            return edgeStates.get(0);   // return neutral state
        }
    }

    protected int getEdgeWeight(String unit, int jointFrom, int jointTo, int subEdge, boolean isFlip) {
        EdgeKey key = new EdgeKey();
        key.unitName = unit;
        key.start = jointFrom;
        key.end = jointTo;
        key.flipped = isFlip;

        EdgeAsset asset = getDrawable(key, subEdge);
        // -1 marks an edge for which no asset was found.
        return asset == null ? -1 : asset.weight;
    }

    /**
     * Collects, sorted and without repeats, every state number used by any edge of the unit, after
     * SceneHelper.removeNumber has been applied to the name.
     */
    public TreeSet<Integer> getStates(String unitName) {
        String uName = SceneHelper.removeNumber(unitName);
        TreeSet<Integer> res = new TreeSet<Integer>();
        for (Map.Entry<EdgeKey, EdgeStates> asset: mEdgeAssetsMap.entrySet()) {
            if (uName.equals(asset.getKey().unitName)) {
                for (Map.Entry<Integer, EdgeAsset> edge: mEdgeAssetsMap.get(asset.getKey()).entrySet()) {
                    res.add(edge.getKey());
                }
            }
        }

        return res;
    }

    public boolean isItemAssetsLoaded(String unitName) {
        for (EdgeKey key: mEdgeAssetsMap.keySet()) {
            if (key.unitName.equals(unitName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Recognize objects that consist of several frames
     *
     * @param unitName item
     * @return
     */
    public boolean isMultiframed(String unitName) {
        // True when the unit's edges use two or more distinct states, e.g. states {0, 1}.
        return getStates(unitName).size() > 1;
    }


    private void reset() {
        mEdgeAssetsMap.clear();
    }

    /**
     * Load <i>assets.xml</i> into memory
     *
     * @param unitName name of the element
     * @throws Exception
     */
    public void loadCommonItemAssets(String unitName) throws Exception {
        Log.d(TAG, "Loading an external item: " + unitName);
        String pathPrefix = "items/" + unitName + "/";
        readNativeAssets(pathPrefix, "assets.xml");
    }

    /**
     * Load <i>assets.xml</i> into memory
     *
     * @param name element name
     * @throws Exception
     */
    public void loadOwnItemAssets(String name) throws Exception {
        Log.d(TAG, "Loading a scene's part: " + name);
        String itemName = Scene.extractOwnName(name);
        String mainPathPrefix = "scenes/" + Scene.extractSceneName(name) + "/" + itemName + "/";
        readNativeAssets(mainPathPrefix, "assets.xml");
    }

    public void loadCustomItemAssets(String name) throws Exception {
        // The custom items directory is tried first, then the read-only one; when the file is in
        // neither, the call only logs and returns.
        String filename = Scene.extractOwnName(SceneHelper.removeNumber(name)) + ".ati";
        String fullFilePath = StickmanApp.getCustomItemsDir() + "/" + filename;
        if (!FileUtils.exists(fullFilePath))
            fullFilePath = StickmanApp.getCustomROItemsDir() + "/" + filename;

        File f = new File(fullFilePath);
        if (!f.exists()) {
            Log.e("Stickman.ASSETS", "no file for "+name);
            return;
        }

        loadItemFromArchive(fullFilePath);
    }

    public void loadExternalPackAssets(String name) throws Exception {
        String custom = Scene.extractSceneName(name);
        String unitName = Scene.extractOwnName(name);

        // Looks in the pack's items path first, then in the read-only directory under
        // custom/items.
        File arhiveFile = new File(ExternalPack.getPath(custom, ExternalPack.ASSET.ITEMS), unitName + ".ati");
        if (!arhiveFile.exists()) {
            // try RO directory
            arhiveFile = new File(StickmanApp.getCustomROItemsDir(), custom + "/items/" + unitName + ".ati");
        }

        if (!arhiveFile.exists()) {
            Log.e(TAG, "no file for " + name);
            return;
        }

        loadItemFromArchive(arhiveFile.getAbsolutePath());
    }

    public void loadItemFromArchive(String fullFilePath) throws Exception {
        List<EdgeAsset> ea = new LinkedList<EdgeAsset>();

        // assets.xml is read from the archive into memory and parsed the same way readNativeAssets
        // parses it.
        ByteArrayOutputStream out = ZipUtils.fetchFileAsByteArray(fullFilePath, "assets.xml");
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(in, null);
        String currentUnitName = null;

        // oh well, copy-paste
        int eventType = xml.getEventType();
        while(eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                String tag = xml.getName();
                if (TextUtils.isEmpty(tag))
                    break;

                if ("unit".equalsIgnoreCase(tag)) {
                    currentUnitName = xml.getAttributeValue("", "name");
                } else if ("edgeAsset".equalsIgnoreCase(tag)) {
                    EdgeAsset edgeAsset = makePngAsset(xml, currentUnitName);
                    ea.add(edgeAsset);
                }
                break;

            case XmlPullParser.END_TAG:
                String endTag = xml.getName();
                if ("edgeAsset".equalsIgnoreCase(endTag))
                    break;
                if ("unit".equalsIgnoreCase(endTag))
                    currentUnitName = null;
                break;
            }

            eventType = xml.next();
        }

        // Passing the archive path lets initCustomDrawables read the bitmaps from the same file.
        initCustomDrawables(ea, fullFilePath);
    }


    /**
     * An inner class, so each instance belongs to a UnitAssets; start and end are private, but the
     * outer class sets them directly.
     */
    public class EdgeAsset implements Comparable<EdgeAsset> {
        public Bitmap bitmap;
        public String unit_name;
        private int start, end;
        public String bm_name;
        public int x_offset, y_offset;
        public int weight;
        public int state = STATE_DEFAULT;
        private String mFullPath;
        public boolean nativeFlipped = false;   // pack needs to be flipped natively

        EdgeAsset() {

        }

        /**
         * Orders assets by weight, ascending, by subtracting the two weights.
         */
        @Override
        public int compareTo(EdgeAsset another) {
            return weight - another.weight;
        }

    }

    public static class EdgeKey {

        public String unitName = "";
        public int start = -1;
        public int end = -1;
        public int faceId = -1;
        public boolean flipped = false;

        public EdgeKey() {

        }

        public EdgeKey(EdgeKey other) {
            this.unitName = other.unitName;
            this.start = other.start;
            this.end = other.end;
            this.flipped = other.flipped;
            this.faceId = other.faceId;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof EdgeKey)) {
                return false;
            }

            EdgeKey other = (EdgeKey) o;

            // Joint order does not matter: start 3 end 5 equals start 5 end 3. Unit names are
            // compared by hash code, and the face id and flip flag must both match.
            return ((this.start == other.start && this.end == other.end) ||
                    (this.end == other.start && this.start == other.end)) &&
                    (this.unitName.hashCode() == other.unitName.hashCode()) &&
                    this.faceId == other.faceId &&
                    this.flipped == other.flipped;
        }

        @Override
        public int hashCode() {
            // Summing start and end gives both joint orders the same hash, as equals requires; the
            // face id and flip flag shift the value.
            int unitHashCode = unitName.hashCode() + start + end;
            int faceBonus;
            faceBonus = faceId * 1337;
            if (flipped)
                faceBonus += 10000;
            return unitHashCode + faceBonus;
        }

        public void reset() {
            unitName = "";
            start = -1;
            end = -1;
            flipped = false;
            faceId = -1;
        }
    }

    /**
     * Maps a state number to the asset drawn in that state.
     */
    public static class EdgeStates extends HashMap<Integer, EdgeAsset> {

    }
}
