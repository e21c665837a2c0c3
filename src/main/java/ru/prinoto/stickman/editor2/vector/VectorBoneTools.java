/*
 * Moves bone picture data between VectorBone objects, files and Android Bundles. The path-based
 * overloads save a bitmap and optional SVG commands to files in BitmapUtils.sUtilDir and put their
 * paths, pads, edge id and length in a Bundle. The VectorBone overload writes frames as PNG and
 * SVG entries into one zip plus a Gson JSON manifest of FrameDescr records, and
 * unpackBonePictureData rebuilds a bone from that manifest and archive. Output files use fixed
 * names, so each call overwrites the files of the previous one.
 */
package ru.prinoto.stickman.editor2.vector;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.editor2.fingerpaint.SVGHelper;
import ru.prinoto.stickman.editor2.fingerpaint.SVGSerializer;
import ru.prinoto.stickman.editor2.skeleton.CustomUnitIO;

public class VectorBoneTools {

    /**
     * Saves the bitmap under the fixed name "edge_data" and delegates with the resulting path.
     */
    public static Bundle packBonePictureData(Bitmap bitmap, CommandStack commands, int xPad, int yPad, int edgeId, int edgeLenth) throws IOException {
        String path = BitmapUtils.saveTo(bitmap, BitmapUtils.sUtilDir, "edge_data");
        return packBonePictureData(path, commands, xPad, yPad, edgeId, edgeLenth);
    }

    public static Bundle packBonePictureData(String path, CommandStack commands, int xPad, int yPad, int edgeId, int edgeLenth) throws IOException {
        Bundle picData = new Bundle();

        picData.putString("path", path);

        // The svg_path key is present only when there are commands to save, so readers must handle
        // its absence.
        if (commands != null && commands.size() > 0) {
            String svgPath = new File(BitmapUtils.sUtilDir, "azaza.svg").getAbsolutePath();
            SVGSerializer.save(commands, svgPath);
            picData.putString("svg_path", svgPath);
        }

        picData.putInt("edge_length", edgeLenth);
        picData.putInt("xpad", xPad);
        picData.putInt("ypad", yPad);
        picData.putInt("edge_id", edgeId);

        return picData;
    }


    public static Bundle packBonePictureData(VectorBone pic, int edgeLength, int edgeId) throws Exception {
        Bundle picData = new Bundle();

        List<CustomUnitIO.FrameDescr> fds = new ArrayList<>();

        File output = new File(BitmapUtils.sUtilDir, "picture.zip");
        if (output.exists()) {
            output.delete();
        }
        output.createNewFile();

        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(output));
            // Frame ids are shifted so the lowest becomes 0, e.g. keys {3, 5} are written as
            // frames 0 and 2; an empty frame map makes Collections.min throw
            // NoSuchElementException.
            int firstState = Collections.min(pic.mFrames.keySet());
            for (Map.Entry<Integer, VectorBone.PictureFrame> f : pic.mFrames.entrySet()) {
                VectorBone.PictureFrame frame = f.getValue();

                int frameId = f.getKey() - firstState;

                CustomUnitIO.FrameDescr fd = new CustomUnitIO.FrameDescr();
                fd.id = frameId;

                if (frame.mBitmap != null) {
                    // Each frame with a bitmap gets a PNG entry named after its shifted id;
                    // quality 100 has no effect because PNG is lossless.
                    String zename = "frame" + frameId + ".png";
                    ZipEntry ze = new ZipEntry(zename);
                    zos.putNextEntry(ze);
                    frame.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
                    zos.closeEntry();
                    fd.bm = zename;
                }

                // An SVG entry is written only for a non-empty command stack, and the descriptor
                // records the entry name so the reader can find it.
                if (frame.mCommands != null && !frame.mCommands.isEmpty()) {
                    String zename = "frame" + frameId + ".svg";
                    ZipEntry ze = new ZipEntry(zename);
                    zos.putNextEntry(ze);
                    SVGSerializer.save(frame.mCommands, zos);
                    zos.closeEntry();
                    fd.svg = zename;
                }

                fd.xpad = frame.mXPad;
                fd.ypad = frame.mYPad;
                fd.front = pic.mActiveState == frameId;

                fds.add(fd);
                zos.flush();
            }

            // A single thumbnail, taken from whichever frame first() returns, is stored for the
            // whole bone.
            if (pic.first().mThumb != null) {
                ZipEntry ze = new ZipEntry("thumb.png");
                zos.putNextEntry(ze);
                pic.first().mThumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
                zos.closeEntry();
            }
        } finally {
            // Closing in finally releases the file even when writing throws; the exception still
            // propagates to the caller.
            IOUtils.closeQuietly(zos);
        }

        Gson gson = new Gson();
        // The manifest lists one FrameDescr per frame with its id, entry names, pads and front
        // flag.
        String manifest = gson.toJson(fds.toArray(), CustomUnitIO.FrameDescr[].class);

        picData.putString("pic_archive", output.getAbsolutePath());
        picData.putString("pic_archive_manifest", manifest);
        picData.putInt("edge_id", edgeId);
        picData.putInt("edge_length", edgeLength);

        return picData;
    }


    /**
     * The bone is cleared first, so if parsing or loading fails it is left empty or partly filled
     * with mActiveState still -1.
     */
    public static void unpackBonePictureData(VectorBone vpic, String manifest, String archivePath) throws Exception {
        vpic.reset();

        Gson gson = new Gson();
        CustomUnitIO.FrameDescr[] states = gson.fromJson(manifest, CustomUnitIO.FrameDescr[].class);

        // An empty manifest is rejected because the bone needs at least one frame to pick an
        // active state from.
        if (states.length == 0) {
            throw new IllegalStateException();
        }

        for (CustomUnitIO.FrameDescr fd : states) {
            VectorBone.PictureFrame pf = new VectorBone.PictureFrame();
            // Frames are keyed by the manifest ids, which packBonePictureData shifted to start at
            // 0.
            vpic.mFrames.put(fd.id, pf);
            // Without a bitmap entry the frame keeps the default one-pixel bitmap.
            if (!TextUtils.isEmpty(fd.bm)) {
                pf.mBitmap = ZipUtils.getBitmap(archivePath, fd.bm);
            }
            if (!TextUtils.isEmpty(fd.svg)) {
                // The SVG bytes are decoded as UTF-8 and parsed, and only the first element of the
                // parser's result is kept, cast to CommandStack.
                pf.mCommands = (CommandStack) SVGHelper.readVectorCommandsFromString(ZipUtils.fetchFileAsByteArray(archivePath, fd.svg).toString("UTF-8")).first;
            }
            // The same archive-wide thumbnail is loaded for every frame, with a separate call each
            // time.
            pf.mThumb = ZipUtils.getBitmap(archivePath, "thumb.png");
            pf.mXPad = fd.xpad;
            pf.mYPad = fd.ypad;
        }

        // sets first as active
        vpic.mActiveState = vpic.mFrames.entrySet().iterator().next().getKey();

    }

}
