/*
 * Turns drawing commands into an SVG document sized to the screen and writes it to a file or
 * stream. It accepts two command models: a CommandsQueue of ICommand, where paths, erase strokes
 * and bitmaps are emitted, and a CommandStack of Command, where only BezierCommand produces
 * output. Each curve becomes a path element whose d attribute chains cubic segments between
 * consecutive Bezier points. Bitmaps become image elements with base64 PNG data and an affine
 * transform. The whole XML document is built in memory with XmlSerializer before anything is
 * written.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.Command;
import ru.prinoto.stickman.editor2.fingerpaint.commands.BitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.EraseCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.ICommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.CommandStack;

public class SVGSerializer {
    
    /**
     * The %1s through %6s specifiers are minimum widths, not positional indexes, so the arguments
     * fill the slots in order. Floats print through Float.toString, which keeps a decimal point
     * regardless of locale.
     */
    private static final String CUBIC_FORMAT   = "C%1s,%2s %3s,%4s %5s,%6s";   // x1 y1, x2 y2, x y.
    private static final String ABS_MOVE_FORMAT = "M%1s,%2s";

    /**
     * Builds one segment from p1 to p2. The first control point is p1's outgoing mControl2, the
     * second is p2's incoming mControl1, and the end point is p2 itself. For example, controls
     * (1,2) and (3,4) with end point (5,6) give "C1.0,2.0 3.0,4.0 5.0,6.0".
     */
    private static String cubicString(BezierPoint p1, BezierPoint p2) {
        float x1 = p1.mControl2.x;
        float y1 = p1.mControl2.y;

        float x2 = p2.mControl1.x;
        float y2 = p2.mControl1.y;

        float x3 = p2.x;
        float y3 = p2.y;
        return String.format(CUBIC_FORMAT, x1,y1,x2,y2,x3,y3);
    }

    /**
     * Any exception from opening or writing the file is printed and swallowed, so the caller gets
     * no signal that saving failed.
     */
    public static void save(CommandsQueue commands, String fn) {
        try {
            FileOutputStream out = new FileOutputStream(fn);
            save(commands, out);
            IOUtils.closeQuietly(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The writer is flushed but not closed, so closing the underlying stream is left to the
     * caller. The platform default charset is used for the bytes. Exceptions are printed and then
     * rethrown.
     */
    public static void save(CommandsQueue commands, OutputStream fn) throws IOException {
        try {
            OutputStreamWriter out = new OutputStreamWriter(fn);
            out.write(serialize(commands));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Unlike the CommandsQueue overload, this one lets I/O failures propagate to the caller.
     */
    public static void save(CommandStack commands, String fn) throws IOException {
        FileOutputStream out = new FileOutputStream(fn);
        save(commands, out);
        IOUtils.closeQuietly(out);
    }

    public static void save(CommandStack commands, OutputStream fn) throws IOException {
        OutputStreamWriter out = new OutputStreamWriter(fn);
        String serialized = serialize(commands);
        out.write(serialized);
        out.flush();
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect. Base64.DEFAULT inserts line
     * breaks into long output.
     */
    public static String encodeBitmap(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * The width, height and viewBox come from the screen size, so path coordinates are read as
     * screen pixels. For example, a 1080x1920 screen gives the viewBox "0 0 1080 1920".
     */
    public static String serialize(CommandsQueue commands) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);

        serializer.startTag("", "svg");
        serializer.attribute("", "version", "1.1");
        serializer.attribute("", "xmlns", "http://www.w3.org/2000/svg");
        serializer.attribute("", "xmlns:xlink", "http://www.w3.org/1999/xlink");
        serializer.attribute("", "width", ScrProps.screenWidth + "px");
        serializer.attribute("", "height", ScrProps.screenHeight + "px");
        serializer.attribute("", "viewBox", String.format("%d %d %d %d", 0, 0, ScrProps.screenWidth, ScrProps.screenHeight));

        // Elements are written in list order, so in the SVG later commands paint over earlier
        // ones. ICommand types not matched below are skipped.
        for (ICommand command : commands.mList) {
            if (command instanceof PathCommand) {
                serializeCurve(serializer, ((PathCommand) command).mBezierCurve, false);
            } else if (command instanceof EraseCommand) {
                // An erase stroke is written as an ordinary path marked only by id "eraser".
                // Nothing in the SVG itself removes the pixels under it.
                serializeCurve(serializer, ((EraseCommand) command).mBezierCurve, true);
            } else if (command instanceof BitmapCommand) {
                serializeImageBase64(serializer, ((BitmapCommand) command).mBitmap, ((BitmapCommand) command).mTransform);
            }
        }

        serializer.endTag("", "svg");
        serializer.endDocument();

        return writer.toString();

    }

    /**
     * Uses the same root element as the queue overload. The stack is iterated directly, and any
     * command that is not a BezierCommand produces no output.
     */
    public static String serialize(CommandStack commands) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);

        serializer.startTag("", "svg");
        serializer.attribute("", "version", "1.1");
        serializer.attribute("", "xmlns", "http://www.w3.org/2000/svg");
        serializer.attribute("", "xmlns:xlink", "http://www.w3.org/1999/xlink");
        serializer.attribute("", "width", ScrProps.screenWidth + "px");
        serializer.attribute("", "height", ScrProps.screenHeight + "px");
        serializer.attribute("", "viewBox", String.format("%d %d %d %d", 0, 0, ScrProps.screenWidth, ScrProps.screenHeight));

        for (Command command : commands) {
            if (command instanceof BezierCommand) {
                serializeBezierCommand(serializer, (BezierCommand) command);
            }
        }

        serializer.endTag("", "svg");
        serializer.endDocument();

        return writer.toString();

    }

    private static void serializeBezierCommand(XmlSerializer serializer, BezierCommand command) throws IOException {

        // A trivial command produces no element at all. The id attribute is added only when the
        // command has a non-empty name.
        if (!command.isTrivial()) {

            serializer.startTag("", "path");

            if (!TextUtils.isEmpty(command.mName)) {
                serializer.attribute("", "id", command.mName);
            }

            BezierCurve curve = command.mCurve;
            BezierPoint first = curve.getFirstPoint();

            StringBuilder path = new StringBuilder();
            path.append(String.format(ABS_MOVE_FORMAT, first.x, first.y));
            // A curve with n points yields n-1 cubic segments. A single point gives only the
            // initial "M" move.
            for (int i = 0; i < curve.mPoints.size() - 1; i++) {
                path.append(" ").append(cubicString(curve.mPoints.get(i), curve.mPoints.get(i + 1)));
            }

            // A closed curve gets one more segment from the last point back to the first, with its
            // own control points, before "z" closes the subpath.
            if (curve.isClosed()) {
                path.append(" ").append(cubicString(curve.mPoints.get(curve.mPoints.size() - 1), curve.mPoints.get(0)));
                path.append(" z");
            }

            serializer.attribute("", "d", path.toString());

            // Colors are ARGB ints. The low 24 bits give the hex RGB, and alpha is scaled to 0..1
            // on its own. The mask after >> 24 is needed because the shift sign-extends. For
            // example, 0x80FF0000 gives "#FF0000" with opacity 128/255, about 0.50196. An open
            // curve gets fill-opacity 0, so only its stroke shows.
            String fill = String.format("#%06X", 0xFFFFFF & curve.mFillColor);
            String filla = curve.isClosed() ? "" + (float) ((curve.mFillColor >> 24) & 0xff) / 255F : "0";
            String strokea = "" + (float) ((curve.mStrokeColor >> 24) & 0xff) / 255F;
            String stroke = String.format("#%06X", 0xFFFFFF & curve.mStrokeColor);
            String sw = "" + curve.mStrokeWidth;
            serializer.attribute(
                    "",
                    "style",
                    String.format(
                            "fill:%1s; stroke:%2s; stroke-width:%3s; fill-opacity:%4s; stroke-opacity:%5s; stroke-linejoin:round;stroke-linecap:round",
                            fill, stroke, sw, filla, strokea));

            serializer.endTag("", "path");
        }
    }

    /**
     * Repeats the path logic of serializeBezierCommand for the queue's curves. The only id written
     * is "eraser", when the isEraser flag is set.
     */
    @Deprecated
    private static void serializeCurve(XmlSerializer serializer, BezierCurve curve, boolean isEraser) throws IOException {

        if (!curve.isTrivial()) {

            serializer.startTag("", "path");
            if (isEraser) {
                serializer.attribute("", "id", "eraser");
            }
            BezierPoint first = curve.getFirstPoint();

            StringBuilder path = new StringBuilder();
            path.append(String.format(ABS_MOVE_FORMAT, first.x, first.y));
            for (int i = 0; i < curve.mPoints.size() - 1; i++) {
                path.append(" ").append(cubicString(curve.mPoints.get(i), curve.mPoints.get(i + 1)));
            }

            if (curve.isClosed()) {
                path.append(" ").append(cubicString(curve.mPoints.get(curve.mPoints.size() - 1), curve.mPoints.get(0)));
                path.append(" z");
            }

            serializer.attribute("", "d", path.toString());

            String fill = String.format("#%06X", 0xFFFFFF & curve.mFillColor);
            String filla = curve.isClosed() ? "" + (float) ((curve.mFillColor >> 24) & 0xff) / 255F : "0";
            String strokea = "" + (float) ((curve.mStrokeColor >> 24) & 0xff) / 255F;
            String stroke = String.format("#%06X", 0xFFFFFF & curve.mStrokeColor);
            String sw = "" + curve.mStrokeWidth;
            serializer.attribute(
                    "",
                    "style",
                    String.format(
                            "fill:%1s; stroke:%2s; stroke-width:%3s; fill-opacity:%4s; stroke-opacity:%5s; stroke-linejoin:round;stroke-linecap:round",
                            fill, stroke, sw, filla, strokea));

            serializer.endTag("", "path");

        }
    }

    /**
     * The image is placed at the origin with the bitmap's pixel size. Its final position, scale
     * and rotation come entirely from the transform attribute.
     */
    private static void serializeImageBase64(XmlSerializer serializer, Bitmap b, Matrix transform) throws IOException {
        serializer.startTag("", "image");
        serializer.attribute("", "x","0");
        serializer.attribute("", "y","0");
        serializer.attribute("", "width", "" + b.getWidth());
        serializer.attribute("", "height", "" + b.getHeight());
        String encoded = encodeBitmap(b);
        serializer.attribute("", "xlink:href", "data:image/png;base64,"+encoded);

        // Android's getValues fills the matrix row by row: scaleX, skewX, transX, skewY, scaleY,
        // transY, then the perspective terms. SVG matrix(a,b,c,d,e,f) maps x' = a·x + c·y + e and
        // y' = b·x + d·y + f, which is why the indices are reordered and the perspective row is
        // dropped. Locale.US keeps '.' as the decimal separator. Values are rounded to two
        // decimals, so a translation of (10.5, 20) becomes
        // "matrix(1.00,0.00,0.00,1.00,10.50,20.00)".
        float values[] = new float[9];
        transform.getValues(values);
        serializer.attribute("", "transform",
                String.format(Locale.US, "matrix(%.2f,%.2f,%.2f,%.2f,%.2f,%.2f)",
                        values[0], values[3],values[1],
                        values[4],values[2],values[5] ) );
        serializer.endTag("", "image");
    }




}
