/*
 * Reads SVG text of the shape that SVGSerializer writes and turns it back into editor drawing
 * commands. Each read method parses the text with androidsvg and passes the document to one of two
 * converters. The command-queue converter turns paths into path or erase commands and PNG data-URI
 * images into bitmap commands. The vector converter turns paths into Bezier commands and pulls out
 * a background fill colour. Both converters use BezierPathConverter, which replays a path
 * definition's segments into a BezierCurve and accepts only move, cubic and close segments.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGRoot;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.BitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.EraseCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.CommandStack;

// extends SVG only to reach androidsvg 1.2.1's protected nested types (SVG.Path, SVG.PathInterface, ...)
public class SVGHelper extends SVG {

    /**
     * Document-level values found during conversion; bgFill stays 0, fully transparent, unless a
     * path with id "background" is present.
     */
    public static class Properties {
        public int bgFill = 0;
    }

    /**
     * Decodes the Base64 text into bytes and then into a bitmap; BitmapFactory returns null when
     * the bytes are not a decodable image, and that null is passed on to the caller.
     */
    public static Bitmap decodeBitmap(String encoded) {
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Rebuilds a BezierCurve from androidsvg's path callbacks. Each moveTo starts a point; each
     * cubicTo writes its first control into the previous point's outgoing control and adds an end
     * point that carries the second control as its incoming control. Line, quadratic and arc
     * segments throw, so only paths made of move, cubic and close segments convert.
     */
    private static class BezierPathConverter implements SVG.PathInterface {

        public BezierCurve mCurve = new BezierCurve();

        /**
         * Conversion runs entirely in the constructor; with a null definition the curve is left
         * empty.
         */
        public BezierPathConverter(SVG.PathDefinition def) {
            if (def != null) {
                def.enumeratePath(this);
            }
        }

        @Override
        public void moveTo(float x, float y) {
            mCurve.addPoint(new BezierPoint(x, y));
        }

        @Override
        public void lineTo(float x, float y) {
            throw new RuntimeException();
        }

        @Override
        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            // Example: after moveTo(0,0), cubicTo(10,0, 20,10, 30,10) sets point (0,0)'s control2
            // to (10,0) and adds point (30,10) with control1 (20,10), the same split
            // SVGSerializer.cubicString writes. getLastPoint needs an earlier moveTo.
            mCurve.getLastPoint().mControl2.set(x1, y1);
            BezierPoint p = new BezierPoint(x3, y3);
            p.mControl1.set(x2, y2);
            mCurve.addPoint(p);
        }

        @Override
        public void quadTo(float x1, float y1, float x2, float y2) {
            throw new RuntimeException();
        }

        @Override
        public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y) {
            throw new RuntimeException();
        }

        @Override
        public void close() {
            // the closing segment is saved as a cubic back to the first point: it gives the first point its control
            List<BezierPoint> points = mCurve.getPoints();
            // Index 0 is read before the size check, so close needs at least one point from an
            // earlier moveTo.
            BezierPoint first = points.get(0), last = points.get(points.size() - 1);
            // The closing cubic ends on a copy of the first point. When the last point sits
            // exactly on the first, its incoming control becomes the first point's incoming
            // control and the duplicate is dropped. A single-point curve is left as it is.
            if (points.size() > 1 && first.x == last.x && first.y == last.y) {
                first.mControl1.set(last.mControl1.x, last.mControl1.y);
                points.remove(points.size() - 1);
            }
            mCurve.setClosed(true);
        }
    }

    @Deprecated
    public static CommandsQueue readCommandsFromPath(String filename) throws Exception {
        InputStream is = new FileInputStream(filename);
        SVG p = SVG.getFromInputStream(is);
        return convertToCommands(p);
    }

    @Deprecated
    public static CommandsQueue readCommandsFromStream(InputStream stream) throws Exception {
        SVG p = SVG.getFromInputStream(stream);
        return convertToCommands(p);
    }

    @Deprecated
    public static CommandsQueue readCommandsFromString(String string) throws Exception {
        SVG p = SVG.getFromString(string);
        return convertToCommands(p);
    }

    public static Pair<CommandStack, Properties> readVectorCommandsFromString(String string) throws Exception {
        SVG p = SVG.getFromString(string);
        return convertToVectorCommands(p);
    }


    /**
     * Walks the root's children. Paths become erase commands when their id is "eraser" and path
     * commands otherwise; PNG data-URI images become bitmap commands; every other element is
     * ignored.
     */
    @Deprecated
    private static CommandsQueue convertToCommands(SVG svg) {
        CommandsQueue commands = new CommandsQueue();

        for (SVG.SvgObject ele : SVGRoot.of(svg).getChildren()) {
            if (ele instanceof SVG.Path) {
                SVG.Path path = (SVG.Path) ele;
                final boolean isEraser = "eraser".equals(path.id);

                BezierCurve curve = new BezierPathConverter(path.d).mCurve;

                if (isEraser) {
                    // Eraser curves take only the stroke width; their colours are never read.
                    curve.mStrokeWidth = path.style.strokeWidth.floatValue();
                    commands.add(new EraseCommand(curve));
                } else {

                    int alpha, fillcolor, alpha2, strokecolor;
                    // Fill and stroke must be plain colours, because any other paint makes the
                    // cast throw. Opacity becomes the alpha byte in the top 8 bits, e.g.
                    // fill-opacity 0.5 gives (int)127.5 = 127 = 0x7F.
                    fillcolor = ((SVG.Colour) path.style.fill).colour;
                    alpha = 0xFF & (int) (path.style.fillOpacity * 255.0F);
                    curve.mFillColor = (alpha << 24) | fillcolor;

                    strokecolor = ((SVG.Colour) path.style.stroke).colour;
                    alpha2 = 0xFF & (int) (path.style.strokeOpacity * 255.0F);
                    curve.mStrokeColor = (alpha2 << 24) | strokecolor;

                    FingerPaint.DRAW_MODE mode;
                    // The mode is picked from the packed ints, so a colour with zero alpha still
                    // counts if its RGB bits are non-zero; only an all-zero int means no fill or
                    // no stroke. Fill plus stroke gives SQUARE, fill alone gives FILL, anything
                    // else gives BRUSH.
                    if (curve.mFillColor != 0 && curve.mStrokeColor != 0) {
                        mode = FingerPaint.DRAW_MODE.SQUARE;
                    } else if (curve.mFillColor != 0) {
                        mode = FingerPaint.DRAW_MODE.FILL;
                    } else {
                        mode = FingerPaint.DRAW_MODE.BRUSH;
                    }

                    curve.mStrokeWidth = path.style.strokeWidth.floatValue();
                    commands.add(new PathCommand(curve, mode));
                }
            } else if (ele instanceof SVG.Image) {
                SVG.Image img = (SVG.Image) ele;
                // Only PNG data URIs are read; images with any other href produce no command.
                if (img.href.startsWith("data:image/png;base64,")) {
                    String encoded = img.href.replace("data:image/png;base64,", "");
                    Bitmap b = decodeBitmap(encoded);
                    BitmapCommand bc = new BitmapCommand(b);
                    // The image's own transform goes into the command's matrix, which is the
                    // matrix() attribute SVGSerializer writes for bitmaps.
                    bc.mTransform.set(img.transform);
                    commands.add(bc);
                }
            }
        }

        return commands;
    }

    /**
     * Vector variant: only paths are read and images are ignored. The path with id "background"
     * becomes Properties.bgFill instead of a command, and the remaining paths become
     * BezierCommands in document order.
     */
    private static Pair<CommandStack, Properties> convertToVectorCommands(SVG svg) {
        Properties props = new Properties();
        CommandStack commands = new CommandStack();

        for (SVG.SvgObject ele : SVGRoot.of(svg).getChildren()) {
            if (ele instanceof SVG.Path) {
                SVG.Path path = (SVG.Path) ele;

                int alpha, fillcolor, alpha2, strokecolor;
                // The casts run before the background check, so the background path also needs
                // plain fill and stroke colours.
                fillcolor = ((SVG.Colour) path.style.fill).colour;
                alpha = 0xFF & (int) (path.style.fillOpacity * 255.0F);

                strokecolor = ((SVG.Colour) path.style.stroke).colour;
                alpha2 = 0xFF & (int) (path.style.strokeOpacity * 255.0F);

                if ("background".equals(path.id)) {
                    // The background is always stored opaque and its fill-opacity is ignored, e.g.
                    // fill #336699 gives 0xFF336699.
                    props.bgFill = (0xFF << 24) | fillcolor;
                    continue;
                }

                BezierCurve curve = new BezierPathConverter(path.d).mCurve;
                curve.mFillColor = (alpha << 24) | fillcolor;
                curve.mStrokeColor = (alpha2 << 24) | strokecolor;
                curve.mStrokeWidth = path.style.strokeWidth.floatValue();

                // fully transparent curves are skipped
                if (curve.getFillOpacity() == 0 && curve.getStrokeOpacity() == 0) {
                    continue;
                }

                curve.updatePath(true);
                commands.add(new BezierCommand(curve));
            }
        }

        return new Pair<>(commands, props);
    }
}
