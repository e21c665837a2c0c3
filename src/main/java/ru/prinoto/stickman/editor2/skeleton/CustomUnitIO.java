/*
 * Reads and writes custom stickman unit archives: a zip holding model.xml with the points,
 * assets.xml linking edges to picture frames, per-frame PNG and SVG entries, thumb.png, an empty
 * name-marker entry and meta.txt as JSON. Loading goes loadItemFromPath → loadModel (points) →
 * loadAssets (pictures bound to edges by point ids) → loadMeta, so points must exist before assets
 * are read. Saving goes save → write, which calls makeModel and writeAssets; the bitmap names from
 * makeBmFilename are what loadAssets later parses back into picture id and state. Smaller helpers
 * read one model to answer a single question, or pack and unpack one bone picture through an
 * Android Bundle.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.google.gson.Gson;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import ru.prinoto.stickman.editor2.fingerpaint.SVGHelper;
import ru.prinoto.stickman.editor2.fingerpaint.SVGSerializer;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.skeleton.BonePicture.PictureFrame;

/**
 * Stateless utility class: every member is static, and the only shared data are the constant
 * names, sizes and patterns below.
 */
public class CustomUnitIO {

    /**
     * Pack name given to a unit whose stored full name has no "pack:" prefix.
     */
    public final static String PACK_CUSTOM_ITEMS = "@";

    public static final String NAME_PREVIEW = "~preview";
    public static final String NAME_UNDO = "~undo";

    /**
     * Written into meta.txt on every save; originalLength later multiplies edge lengths read from
     * a zip by this stored scale.
     */
    private static final float DEFAULT_SCALE = 0.5f;

    /**
     * Side length of the blank thumbnail that save creates when no thumbnail is passed.
     */
    public static final int THUMB_SIZE = 90;
    /**
     * Parses names built by makeBmFilename: "bm_7_state_2.png" gives group 1 = 7 (picture id) and
     * group 2 = 2 (state).
     */
    private static final Pattern sBmNamePattern = Pattern.compile("bm_(\\d+)_state_(\\d+).png");
    /**
     * Mirrors the names built by makeSvgFilename, including their "svg/" folder prefix.
     */
    private static final Pattern sSvgNamePattern = Pattern.compile("svg/v_(\\d+)_state_(\\d+).svg");

    /**
     * Splits on ":" and keeps the second piece: "pack:item" gives "item", while a name without a
     * colon is returned whole.
     */
    public static String extractOwnName(String fullName) {
        return fullName.contains(":") ? fullName.split(":")[1] : fullName;
    }

    /**
     * Returns the piece before the first ":", "" when there is no colon (loadModel turns that into
     * PACK_CUSTOM_ITEMS), and the marker "<null>" for a null name.
     */
    public static String extractPackName(String fullName) {
        if (fullName == null) {
            return "<null>";
        }
        return fullName.contains(":") ? fullName.split(":")[0] : "";
    }

    /**
     * Loads only model.xml, from an asset folder or a zip path, into a throwaway unit and returns
     * the id of the first point named "head". It returns 0 when no such point exists or when
     * reading or parsing fails, since every exception is caught here.
     */
    public static int isFaceable(String zipOrFolder, boolean isFromAssets) {
        try {
            final EditUnit unit = EditUnit.makeEmpty();

            if (isFromAssets) {
                final AssetManager am = StaticContextHolder.mCtx.getAssets();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The asset stream is copied into memory so that loadModel gets the same kind of
                // byte-array input as the zip branch.
                IOUtils.copy(am.open(zipOrFolder + "/model.xml"), bos);

                loadModel(new ByteArrayInputStream(bos.toByteArray()), unit);
            } else {
                ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(zipOrFolder, "model.xml");
                loadModel(new ByteArrayInputStream(bos.toByteArray()), unit);
            }

            for (EditPoint pt : unit.mPoints) {
                if ("head".equals(pt.mSemanticName)) {
                    return pt.getId();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads assets.xml and binds picture frames to the edges of the already loaded unit. It must
     * run after loadModel, because each edgeAsset finds its edge by the ids of its two points. The
     * unit's version attribute selects how frames are grouped into pictures. At the end, edge
     * order and weights are settled.
     */
    private static void loadAssets(String zipFile, UnitDrawingScene scene) throws Exception {

        // Stays 0 when the unit tag has no version attribute; 0 selects the legacy grouping below.
        int previousVersion = 0;
        final EditUnit unit = scene.unit();

        // Legacy mode only: maps each bitmap file name to the picture created for it, so that rows
        // naming the same file share one picture.
        Map<String, BonePicture> backwardMap = new HashMap<>();

        ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(zipFile, "assets.xml");

        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(new ByteArrayInputStream(bos.toByteArray()), null);
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {

                case XmlPullParser.START_TAG:
                    final String name = xpp.getName();
                    if (TextUtils.isEmpty(name)) {
                        break;
                    }
                    if ("unit".equalsIgnoreCase(name)) {
                        // writeAssets stores the app version code here, so files it writes take
                        // the versioned branch whenever that code is above 0.
                        if (!TextUtils.isEmpty(xpp.getAttributeValue("", "version"))) {
                            previousVersion = Integer.parseInt(xpp.getAttributeValue("", "version"));
                        }
                    } else if ("edgeAsset".equalsIgnoreCase(name)) {
                        int id1 = Integer.parseInt(xpp.getAttributeValue("", "start"));
                        int id2 = Integer.parseInt(xpp.getAttributeValue("", "end"));
                        EditEdge edge = unit.findEdgeByPointsId(id1, id2);
                        int xoffset = Integer.parseInt(xpp.getAttributeValue("", "x_offset"));
                        int yoffset = Integer.parseInt(xpp.getAttributeValue("", "y_offset"));
                        // Weight is optional; when it is missing, the edge keeps its current value
                        // until autoAssignWeights runs at the end.
                        if (!TextUtils.isEmpty(xpp.getAttributeValue("", "weight"))) {
                            edge.mWeight = Integer.parseInt(xpp.getAttributeValue("", "weight"));
                        }
                        String bitmapFileName = xpp.getAttributeValue("", "bm");
                        String svgFileName = xpp.getAttributeValue("", "svg");


                        final PictureFrame frame = new PictureFrame();
                        // The bitmap is always fetched by the bm name. The SVG source is fetched
                        // only when the svg attribute is present and the entry exists in the zip.
                        frame.mBitmap = ZipUtils.getBitmap(zipFile, bitmapFileName);
                        if (!TextUtils.isEmpty(svgFileName)) {
                            if (ZipUtils.hasFile(zipFile, svgFileName)) {
                                frame.mCommands = SVGHelper.readCommandsFromString(
                                        ZipUtils.fetchFileAsByteArray(zipFile, svgFileName).toString("UTF-8"));
                            } else {
                                // A missing SVG entry is only logged, and the frame keeps its
                                // bitmap alone.
                                Log.w("Unit IO", "no svg source");
                            }
                        }

                        // The offsets are stored negated (writeAssets writes -mXPad), so negating
                        // again restores the pad: x_offset 12 gives mXPad -12.
                        frame.mXPad = -xoffset;
                        frame.mYPad = -yoffset;

                        // Called after the bitmap and commands are set, since the thumbnail is
                        // built from this frame.
                        frame.ensureThumb();

                        BonePicture pictureUsed = null;
                        if (previousVersion > 0) { // versioned format: picture id and state come from the bitmap file name
                            // Several rows can carry the same picture id with different states,
                            // for example "bm_3_state_0.png" and "bm_3_state_1.png". They fill
                            // states 0 and 1 of one BonePicture. A name that does not match the
                            // pattern leaves pictureUsed null, so the edge gets no picture.
                            Matcher matcher = sBmNamePattern.matcher(bitmapFileName);
                            if (matcher.matches()) {
                                int pictureId = Integer.parseInt(matcher.group(1));
                                int state = Integer.parseInt(matcher.group(2));

                                pictureUsed = scene.getPictureById(pictureId, false);
                                if (pictureUsed == null) {
                                    // The picture keeps the id found in the file name, so edges
                                    // saved with the same picture share it again after loading.
                                    pictureUsed = scene.createEmptyPicture(pictureId, true);
                                }

                                pictureUsed.setState(state, frame);
                            }
                        } else {
                            //So, compatibility with early versions - each bitmap file names are unique
                            // let's assign it's own picture without true pictureId
                            if (!backwardMap.containsKey(bitmapFileName)) {
                                // The picture is created with id 0 and then given a freshly
                                // generated id. Only the first row's frame is stored as state 0;
                                // later rows naming the same file reuse that picture, and the
                                // frame built for them is not attached.
                                BonePicture picture = scene.createEmptyPicture(0, true);
                                picture.mId = BonePicture.genNextPictureId();
                                picture.setState(0, frame);
                                backwardMap.put(bitmapFileName, picture);
                            }
                            pictureUsed = backwardMap.get(bitmapFileName);
                        }

                        // pictureUsed is null only in the versioned branch, when the bitmap name
                        // did not match the pattern.
                        if (pictureUsed != null) {
                            edge.setPictureId(pictureUsed.mId);
                        }

                    }
                    break;
            }
            eventType = xpp.next();
        }

        // Runs once after every row is read, so the weights parsed above decide the order before
        // autoAssignWeights fills in the rest.
        unit.sortEdgesByWeights();
        unit.autoAssignWeights();
    }

    /**
     * Throws FileNotFoundException for a missing path, then clears the scene and loads model,
     * assets and meta in that order. It returns the scene's own unit object, which is now filled.
     */
    public static EditUnit loadItemFromPath(String zipFile, UnitDrawingScene scene) throws Exception {

        if (!FileUtils.exists(zipFile)) {
            throw new FileNotFoundException("There is no " + zipFile);
        }

        // Clears the scene's previous unit and pictures, so that picture ids from the file cannot
        // clash with stale ones.
        scene.reset();

        ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(zipFile, "model.xml");
        loadModel(new ByteArrayInputStream(bos.toByteArray()), scene.unit());

        loadAssets(zipFile, scene);

        scene.unit().mMeta = loadMeta(zipFile);

        return scene.unit();
    }

    /**
     * Never throws. It returns a default UnitMeta when the file is missing, when the zip has no
     * meta.txt, or on any error while reading or parsing.
     */
    public static UnitMeta loadMeta(String zipFile) {
        try {
            File source = new File(zipFile);

            if (!source.exists() || !ZipUtils.hasFile(source.getAbsolutePath(), "meta.txt")) {
                return new UnitMeta();
            }

            // The creator reads the whole entry as text and closes the stream itself. On an
            // IOException it yields "", and that empty string is still passed to fromJson.
            String json = (String) ZipUtils.fromZip(source, "meta.txt", new ZipUtils.ICreator() {
                @Override
                public Object create(InputStream is) {
                    try {
                        return IOUtils.toString(is);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "";
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                }
            });
            return UnitMeta.fromJson(json);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new UnitMeta();
    }

    /**
     * Empties the unit, then adds one point per "point" tag (tag names compared ignoring case).
     * updateInternalState runs once at the end, after all points and their parent ids exist.
     */
    private static void loadModel(InputStream is, EditUnit unit) throws Exception {
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(is, null);

        unit.reset();
        unit.clear();

        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = xpp.getName();
                    if (name.equalsIgnoreCase("unit")) {
                        String fullName = xpp.getAttributeValue("", "name");
                        String packName = extractPackName(fullName);
                        // A name without a colon has an empty pack and is filed under
                        // PACK_CUSTOM_ITEMS, so "hat" loads as pack "@" and name "hat".
                        if (TextUtils.isEmpty(packName)) {
                            packName = PACK_CUSTOM_ITEMS;
                        }
                        unit.mPack = packName;
                        unit.mName = extractOwnName(fullName);
                        Log.e("Unpacking ", unit.mPack + ":" + unit.mName);
                    } else if (name.equalsIgnoreCase("point")) {
                        EditPoint p = parsePointData(xpp, unit);
                        unit.mPoints.add(p);
                    }
                    break;
            }
            eventType = xpp.next();
        }

        unit.updateInternalState();
    }

    /**
     * Produces the names sBmNamePattern parses; picture 5 in state 2 gives "bm_5_state_2.png".
     */
    private static String makeBmFilename(BonePicture bp, int state) {
        return String.format("bm_%d_state_%d.png", bp.mId, state);
    }

    /**
     * Serializes the points under a unit tag carrying the full "pack:name". Coordinates are
     * written relative to the base point, so a base at (200,300) and a point at (250,280) store
     * x=50 and y=-20.
     */
    private static String makeModel(String name, EditUnit unit) throws Exception {

        XmlSerializer xs1 = Xml.newSerializer();
        StringWriter sw1 = new StringWriter();
        xs1.setOutput(sw1);
        xs1.startDocument("UTF-8", true);
        xs1.startTag("", "unit");
        xs1.attribute("", "name", name);

        EditPoint pt = unit.getBasePoint();
        for (EditPoint p : unit.mPoints) {
            serializePoint(xs1, p, pt.x, pt.y);
        }

        xs1.endTag("", "unit");
        xs1.endDocument();

        return sw1.toString();
    }

    /**
     * SVG entries live in an "svg/" folder inside the archive, next to the flat bitmap entries.
     */
    private static String makeSvgFilename(BonePicture bp, int state) {
        return String.format("svg/v_%d_state_%d.svg", bp.mId, state);
    }

    /**
     * Returns the length of the edge between the two point ids, or 100 on any failure. Asset
     * models give the raw length. Zip models are scaled by the stored meta scale: a length of 180
     * with scale 0.5 gives 90, and the cast truncates any fraction.
     */
    public static int originalLength(String packName, int id1, int id2, boolean isFromAssets) {
        int l = 100;
        try {
            final EditUnit unit = EditUnit.makeEmpty();

            if (isFromAssets) {
                final AssetManager am = StaticContextHolder.mCtx.getAssets();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IOUtils.copy(am.open(packName + "/model.xml"), bos);

                loadModel(new ByteArrayInputStream(bos.toByteArray()), unit);
                l = unit.findEdgeByPointsId(id1, id2).getLength();
            } else {
                ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(packName, "model.xml");
                loadModel(new ByteArrayInputStream(bos.toByteArray()), unit);
                UnitMeta m = loadMeta(packName);
                l = (int) (unit.findEdgeByPointsId(id1, id2).getLength() * m.scale);
            }
        } catch (Exception e) {
            e.printStackTrace();
            l = 100;
        }

        return l;
    }

    /**
     * Reports the fixed flag of one point from a freshly loaded model. Any exception during
     * loading or lookup is caught and yields false.
     */
    public static boolean originalPointFixedState(String packName, int ptId, boolean isFromAssets) {

        boolean isFixed = false;

        try {
            final EditUnit unit = EditUnit.makeEmpty();

            if (isFromAssets) {
                final AssetManager am = StaticContextHolder.mCtx.getAssets();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IOUtils.copy(am.open(packName + "/model.xml"), bos);

                loadModel(new ByteArrayInputStream(bos.toByteArray()), unit);
            } else {
                ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(packName, "model.xml");
                loadModel(new ByteArrayInputStream(bos.toByteArray()), unit);
            }

            final EditPoint pt = unit.findPointById(ptId);
            isFixed = pt.mFixed;

        } catch (Exception e) {
            e.printStackTrace();
            isFixed = false;
        }

        return isFixed;
    }

    /**
     * Saves the bitmap to the fixed file edge_data.png in the util folder, which each call
     * overwrites, and then packs that path.
     */
    public static Bundle packBonePictureData(Bitmap bitmap, CommandsQueue queue, int xPad, int yPad,
                                             int edgeId, int length) {
        String path = BitmapUtils.saveTo(bitmap, BitmapUtils.sUtilDir, "edge_data.png");
        return packBonePictureData(path, queue, xPad, yPad, edgeId, length);
    }

    /**
     * Packs a bitmap path, pads, edge id and length into a Bundle. "svg_path" is added only for a
     * non-empty command queue, and it is written to one fixed file that each call overwrites.
     */
    public static Bundle packBonePictureData(String path, CommandsQueue queue, int xPad, int yPad,
                                             int edgeId, int length) {
        Bundle res = new Bundle();
        res.putString("path", path);

        if (queue != null && queue.size() > 0) {
            String file = new File(BitmapUtils.sUtilDir, "azaza.svg").getAbsolutePath();
            SVGSerializer.save(queue, file);
            res.putString("svg_path", file);
        }

        res.putInt("edge_length", length);
        res.putInt("xpad", xPad);
        res.putInt("ypad", yPad);
        res.putInt("edge_id", edgeId);

        return res;
    }

    /**
     * Writes every frame of the picture into picture.zip in the util folder, recreated on each
     * call, and describes the frames in a JSON manifest. Frame ids are rebased so that the
     * smallest key becomes 0: keys 3, 4 and 6 become 0, 1 and 3. A picture with no frames makes
     * Collections.min throw NoSuchElementException.
     */
    public static Bundle packBonePictureData(BonePicture picture, int length, int edgeId) throws Exception {
        Bundle res = new Bundle();

        List<FrameDescr> list = new ArrayList<>();

        File file = new File(BitmapUtils.sUtilDir, "picture.zip");
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();

        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(file));

            final int minFrame = Collections.min(picture.mFrames.keySet());

            for(Entry<Integer, PictureFrame> frame : picture.mFrames.entrySet()) {

                PictureFrame pictureFrame = frame.getValue();
                int len = frame.getKey() - minFrame;

                FrameDescr descr = new FrameDescr();
                descr.id = len;

                // Bitmap and SVG entries are optional per frame; the matching FrameDescr field
                // stays null when one is skipped.
                if (pictureFrame.mBitmap != null) {
                    final String bmName = "frame" + len + ".png";
                    zos.putNextEntry(new ZipEntry(bmName));
                    pictureFrame.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
                    zos.closeEntry();

                    descr.bm = bmName;
                }

                if (pictureFrame.mCommands != null && !pictureFrame.mCommands.mList.isEmpty()) {
                    final String svgName = "frame" + len + ".svg";
                    zos.putNextEntry(new ZipEntry(svgName));
                    SVGSerializer.save(pictureFrame.mCommands, zos);
                    zos.closeEntry();

                    descr.svg = svgName;
                }

                descr.xpad = pictureFrame.mXPad;
                descr.ypad = pictureFrame.mYPad;
                descr.front = picture.mActiveState == len;

                list.add(descr);

                zos.flush();
            }

            // Only the first frame's thumbnail is stored, once for the whole archive;
            // unpackBonePictureData gives that same thumb to every frame.
            if (picture.first().mThumb != null) {
                zos.putNextEntry(new ZipEntry("thumb.png"));
                picture.first().mThumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
                zos.closeEntry();
            }

        } finally {
            IOUtils.closeQuietly(zos);
        }

        // The manifest is a JSON array of FrameDescr, the form unpackBonePictureData reads back.
        String man = new Gson().toJson(list.toArray(), FrameDescr[].class);

        res.putString("pic_archive", file.getAbsolutePath());
        res.putString("pic_archive_manifest", man);
        res.putInt("edge_id", edgeId);
        res.putInt("edge_length", length);

        return res;
    }

    /**
     * Builds one point from its attributes. x, y and id are required and a missing one makes
     * parseInt throw. Base points get no parent, while any other point needs "par". The semantic
     * name is copied as stored, and any attachable value other than "master" counts as slave (2).
     */
    private static EditPoint parsePointData(XmlPullParser xpp, EditUnit unit) {
        int x = Integer.parseInt(xpp.getAttributeValue("", "x"));
        int y = Integer.parseInt(xpp.getAttributeValue("", "y"));
        int id = Integer.parseInt(xpp.getAttributeValue("", "id"));

        final EditPoint ep = new EditPoint(x, y);
        ep.setId(id);
        ep.setOwnUnit(unit);
        // Boolean.parseBoolean gives false for a missing attribute, so points are not fixed unless
        // the file says "true".
        ep.mFixed = Boolean.parseBoolean(xpp.getAttributeValue("", "fixed"));
        ep.mSemanticName = xpp.getAttributeValue("", "name");
        String attachable = xpp.getAttributeValue("", "attachable");
        if (!TextUtils.isEmpty(attachable)) {
            // 1 = master, 2 = slave
            if ("master".equals(attachable)) {
                ep.mAttachable = 1;
            } else {
                ep.mAttachable = 2;
            }
        }

        boolean isBase = Boolean.parseBoolean(xpp.getAttributeValue("", "base"));
        if (isBase) {
            ep.setBase(true);
        } else {
            ep.mParentId = Integer.parseInt(xpp.getAttributeValue("", "par"));
        }

        return ep;
    }

    /**
     * Substitutes a blank 90x90 RGB_565 bitmap for a null thumbnail, so write can always store
     * thumb.png. The path that write returns is not passed on.
     */
    public static void save(UnitDrawingScene scene, String path, String name, String packName,
                            Bitmap thumb, boolean saveCommands) throws Exception {

        if (thumb == null) {
            thumb = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.RGB_565);
        }
        write(scene, path, name, packName, thumb, saveCommands);
    }

    /**
     * Writes one point with coordinates made relative to the offset and cut to int. Optional
     * attributes appear only when set: fixed only when true, a name only for "head" (other
     * semantic names are not saved), and attachable only for 1 or 2.
     */
    private static void serializePoint(final XmlSerializer xs1, EditPoint ep, float offx, float offy) throws Exception {
        xs1.startTag("", "point");

        xs1.attribute("", "id", "" + ep.getId());
        xs1.attribute("", "x", "" + (int) (ep.x - offx));
        xs1.attribute("", "y", "" + (int) (ep.y - offy));
        if (ep.isBase()) {
            xs1.attribute("", "base", "true");
        } else {
            xs1.attribute("", "par", "" + ep.mParentId);
        }

        if (ep.mFixed) {
            xs1.attribute("", "fixed", "true");
        }
        if ("head".equals(ep.mSemanticName)) {
            xs1.attribute("", "name", ep.mSemanticName);
        }
        if (ep.mAttachable == 2) {
            xs1.attribute("", "attachable", "slave");
        } else if (ep.mAttachable == 1) {
            xs1.attribute("", "attachable", "master");
        }

        xs1.endTag("", "point");
    }

    /**
     * One manifest entry for a packed picture: id is the rebased frame key, bm and svg are entry
     * names inside the archive (null when absent), and front is set for the frame whose rebased id
     * equals the picture's active state.
     */
    public static class FrameDescr {
        public int id;
        public String bm;
        public String svg;
        public int xpad;
        public int ypad;
        public boolean front = false;
    }

    /**
     * Rebuilds the picture's frames from a manifest and the archive at dataFilePath. An empty
     * manifest throws IllegalStateException. Each frame is keyed by its descriptor id and gets the
     * archive's single thumb.png.
     */
    public static void unpackBonePictureData(BonePicture picture, String manifest, String dataFilePath) throws Exception {
        picture.reset();

        FrameDescr[] list = new Gson().fromJson(manifest, FrameDescr[].class);
        if (list.length == 0) {
            throw new IllegalStateException();
        }

        for(FrameDescr descr : list) {
            PictureFrame frame = new PictureFrame();

            picture.mFrames.put(descr.id, frame);

            if (!TextUtils.isEmpty(descr.bm)) {
                frame.mBitmap = ZipUtils.getBitmap(dataFilePath, descr.bm);
            }
            if (!TextUtils.isEmpty(descr.svg)) {
                frame.mCommands = SVGHelper.readCommandsFromString(ZipUtils.fetchFileAsByteArray(dataFilePath, descr.svg).toString("UTF-8"));
            }
            frame.mThumb = ZipUtils.getBitmap(dataFilePath, "thumb.png");

            frame.mXPad = descr.xpad;
            frame.mYPad = descr.ypad;
        }

        // The active state becomes the first key in the iteration order of mFrames, not the frame
        // marked front in the manifest.
        picture.mActiveState = picture.mFrames.entrySet().iterator().next().getKey();
    }

    /**
     * Replaces any existing file and writes the entries in this order: model.xml, the bitmaps and
     * SVGs of the used pictures, assets.xml, thumb.png, an empty "<name>.name" marker and
     * meta.txt. It returns the absolute path of the file.
     */
    private static String write(UnitDrawingScene scene, String fileName, String name, String packName,
                                Bitmap thumb, boolean saveCommands) throws Exception {

        String fullName = packName + ":" + name;
        final EditUnit unit = scene.unit();

        File file = new File(fileName);
        if (file.exists()) {
            Log.i("Items editor", "Warning: overriding");
            file.delete();
        }
        file.createNewFile();

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
        try {

            // Model
            zos.putNextEntry(new ZipEntry("model.xml"));
            // The writer is flushed but not closed, because closing it would close the zip stream
            // before the other entries are written.
            final OutputStreamWriter osw = new OutputStreamWriter(zos);
            osw.write(makeModel(fullName, unit));
            osw.flush();
            zos.closeEntry();

            // Bones
            ArrayList<BonePicture> used = scene.getUsedPictures();
            // Each used picture writes one entry per state, named by picture id and state, and
            // assets.xml refers to these entries by the same names.
            for (BonePicture bp : used) {
                    for(Entry<Integer, PictureFrame> ent : bp.mFrames.entrySet()) {
                        PictureFrame edgeBp = ent.getValue();
                        int state = ent.getKey();

                        if (edgeBp.mBitmap != null) {
                            final String bmName = makeBmFilename(bp, state);
                            zos.putNextEntry(new ZipEntry(bmName));
                            // copy bitmap content
                            edgeBp.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
                            zos.closeEntry();
                        }

                        // SVG sources are stored only when saveCommands is set and the frame has
                        // at least one command, the same test writeAssets uses before adding the
                        // svg attribute.
                        if (saveCommands && edgeBp.mCommands != null && edgeBp.mCommands.size() > 0) {
                            final String svgname = makeSvgFilename(bp, state);
                            zos.putNextEntry(new ZipEntry(svgname));
                            SVGSerializer.save(edgeBp.mCommands, zos);
                            zos.closeEntry();
                        }

                }
            }

            zos.putNextEntry(new ZipEntry("assets.xml"));
            final OutputStreamWriter osw2 = new OutputStreamWriter(zos);
            osw2.write(writeAssets(scene, fullName, saveCommands));
            osw2.flush();
            zos.closeEntry();

            zos.putNextEntry(new ZipEntry("thumb.png"));
            thumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
            zos.closeEntry();

            // An empty entry whose name alone carries the item name.
            zos.putNextEntry(new ZipEntry(name + ".name"));
            zos.closeEntry();

            zos.putNextEntry(new ZipEntry("meta.txt"));
            PrintStream ps = new PrintStream(zos);
            // These values are set on the unit's own meta object, so the in-memory unit keeps the
            // default scale, the version, the pack and the multiframe flag after saving.
            unit.mMeta.scale = DEFAULT_SCALE;
            unit.mMeta.appVersion = EnvUtils.getVersionCode();
            unit.mMeta.pack = packName;
            unit.mMeta.multiframed = scene.isMultiframed();
            ps.print(unit.mMeta.toJson());
            zos.closeEntry();
        } finally {
            IOUtils.closeQuietly(zos);
        }

        return file.getAbsolutePath();
    }

    /**
     * Emits one edgeAsset row per frame state of each edge's picture, skipping edges without a
     * picture. Edges that share a picture repeat the same bm names, which loadAssets groups back
     * into one picture by id. The version attribute makes the loader use the name-based grouping.
     */
    private static String writeAssets(UnitDrawingScene scene, String unitName, boolean saveCommands) throws Exception {

        XmlSerializer xs1 = Xml.newSerializer();
        StringWriter sw1 = new StringWriter();
        xs1.setOutput(sw1);
        xs1.startDocument("UTF-8", true);
        xs1.startTag("", "unit");
        xs1.attribute("", "name", unitName);
        xs1.attribute("", "version", "" + EnvUtils.getVersionCode());

        for (EditEdge ee : scene.unit().mEdges) {
            BonePicture bp = scene.getPictureById(ee.getPictureId(), false);
            if (bp == null) { continue; }
            for(Entry<Integer, PictureFrame> ent : bp.mFrames.entrySet()) {
                PictureFrame edgeBp = ent.getValue();
                int state = ent.getKey();

                xs1.startTag("", "edgeAsset");
                xs1.attribute("", "start", "" + ee.mStart.mId);
                xs1.attribute("", "end", "" + ee.mEnd.mId);
                xs1.attribute("", "bm", makeBmFilename(bp, state));
                if (saveCommands && edgeBp.mCommands != null && edgeBp.mCommands.size() > 0) {
                    xs1.attribute("", "svg", makeSvgFilename(bp, state));
                }
                // Stored as the negated pad, which loadAssets negates again.
                xs1.attribute("", "x_offset", "" + (-edgeBp.mXPad));
                xs1.attribute("", "y_offset", "" + (-edgeBp.mYPad));
                xs1.attribute("", "weight", "" + ee.mWeight);
                // loadAssets takes the state from the bm file name, not from this attribute.
                xs1.attribute("", "state", "" + state);
                xs1.endTag("", "edgeAsset");
            }
        }

        xs1.endTag("", "unit");
        xs1.endDocument();

        return sw1.toString();
    }
}
