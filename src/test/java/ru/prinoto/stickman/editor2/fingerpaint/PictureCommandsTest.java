package ru.prinoto.stickman.editor2.fingerpaint;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.prinoto.stickman.editor2.fingerpaint.commands.BitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.EraseCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.ICommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.skeleton.BonePicture;
import ru.prinoto.stickman.editor2.skeleton.CustomUnitIO;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the bone picture drawing rests on: the command queue, BezierCurve, BonePicture states, the SVG form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureCommandsTest {

    private static PathCommand rect(float x, float y, float w, float h, int fill, int stroke, float width) {
        BezierCurve c = BezierCurve.makeRectangle(x, y, w, h);
        c.mFillColor = fill;
        c.mStrokeColor = stroke;
        c.mStrokeWidth = width;
        return new PathCommand(c, FingerPaint.DRAW_MODE.SQUARE);
    }

    private static BezierCurve stroke(float... xy) {
        BezierCurve c = new BezierCurve();
        for (int i = 0; i < xy.length; i += 2) {
            c.addPoint(new BezierPoint(xy[i], xy[i + 1]));
        }
        return c;
    }

    private static void assertRect(float l, float t, float r, float b, RectF bb) {
        assertEquals(new RectF(l, t, r, b), new RectF(Math.round(bb.left), Math.round(bb.top), Math.round(bb.right), Math.round(bb.bottom)));
    }

    @Test
    public void queueUndoesClonesTransformsAndBoundsItsCommands() {
        CommandsQueue q = new CommandsQueue();
        assertFalse(q.undo());
        assertTrue(q.getCommandsBB(false).isEmpty());

        q.add(rect(0, 0, 100, 50, 0xffff0000, 0, 0));
        q.add(new EraseCommand(stroke(300, 300, 400, 300)));
        q.add(new BitmapCommand(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), -30, -20));
        // the eraser adds nothing to the extent
        assertRect(-30, -20, 100, 50, q.getCommandsBB(false));

        // a clone is deep: moving it leaves the original
        CommandsQueue c = q.clone();
        c.moveCommands(10, 5);
        assertRect(-20, -15, 110, 55, c.getCommandsBB(false));
        assertRect(-30, -20, 100, 50, q.getCommandsBB(false));

        q.rotateCommands(90, new float[] {0, 0});
        assertRect(-50, -30, 20, 100, q.getCommandsBB(false));
        q.scaleCommands(2, new float[] {0, 0});
        assertRect(-100, -60, 40, 200, q.getCommandsBB(false));

        // undo drops the last command only
        assertTrue(q.undo());
        assertEquals(2, q.size());
        assertRect(-100, 0, 0, 200, q.getCommandsBB(false));
        q.eraseCommands();
        assertEquals(0, q.size());
        assertEquals(3, c.size());
    }

    @Test
    public void smoothingAStrokeKeepsBothOfItsEnds() {
        BezierCurve shortOne = stroke(10, 10, 50, 20);
        shortOne.smooth();
        assertFalse(shortOne.isTrivial());
        assertEquals(50, shortOne.getLastPoint().x, 0);

        BezierCurve longOne = stroke(0, 0, 10, 5, 20, 0, 30, 5, 40, 0, 50, 5, 60, 0, 70, 5, 80, 0, 90, 5);
        longOne.smooth();
        assertTrue(longOne.mPoints.size() < 10);
        assertEquals(0, longOne.getFirstPoint().x, 0);
        assertEquals(90, longOne.getLastPoint().x, 0);
        assertEquals(5, longOne.getLastPoint().y, 0);
    }

    @Test
    public void svgFormKeepsShapesColoursErasersAndPictures() throws Exception {
        CommandsQueue q = new CommandsQueue();
        q.add(rect(10, 20, 100, 50, 0x80ff0000, 0x800000ff, 6));
        BezierCurve brush = stroke(0, 0, 30, 40, 60, 0);
        brush.mFillColor = 0;
        brush.mStrokeColor = 0xff00ff00;
        brush.mStrokeWidth = 4;
        q.add(new PathCommand(brush, FingerPaint.DRAW_MODE.BRUSH));
        BezierCurve rubber = stroke(5, 5, 25, 5);
        rubber.mStrokeWidth = 10;
        q.add(new EraseCommand(rubber));
        q.add(new BitmapCommand(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), 7f, 9f));

        CommandsQueue r = SVGHelper.readCommandsFromString(SVGSerializer.serialize(q));

        assertEquals(4, r.size());
        PathCommand shape = (PathCommand) r.mList.get(0);
        assertTrue(shape.mBezierCurve.isClosed());
        // the closing segment comes back as the first point's control, not as a fifth point
        assertEquals(4, shape.mBezierCurve.mPoints.size());
        assertEquals(0x80ff0000, shape.mBezierCurve.mFillColor);
        assertEquals(0x800000ff, shape.mBezierCurve.mStrokeColor);
        assertEquals(6, shape.mBezierCurve.mStrokeWidth, 0);
        assertRect(10, 20, 110, 70, shape.getBB(false));
        PathCommand line = (PathCommand) r.mList.get(1);
        assertFalse(line.mBezierCurve.isClosed());
        assertEquals(FingerPaint.DRAW_MODE.BRUSH, line.mMode);
        assertEquals(0xff00ff00, line.mBezierCurve.mStrokeColor);
        RectF lineBB = q.mList.get(1).getBB(false);
        assertRect(Math.round(lineBB.left), Math.round(lineBB.top), Math.round(lineBB.right), Math.round(lineBB.bottom), line.getBB(false));
        EraseCommand erase = (EraseCommand) r.mList.get(2);
        assertEquals(10, erase.mBezierCurve.mStrokeWidth, 0);
        BitmapCommand pic = (BitmapCommand) r.mList.get(3);
        assertEquals(4, pic.mBitmap.getWidth());
        float[] m = new float[9];
        pic.mTransform.getValues(m);
        assertEquals(7, m[Matrix.MTRANS_X], 0.01);
        assertEquals(9, m[Matrix.MTRANS_Y], 0.01);
    }

    @Test
    public void bonePictureStatesCopyDeleteAndTravelToTheEditor() throws Exception {
        BonePicture p = new BonePicture();
        int s0 = p.addFrame();
        assertEquals(s0, p.mActiveState);
        p.first().mCommands.add(rect(0, 0, 10, 10, 0xff000000, 0, 0));
        int s1 = p.copyFrameOfState(s0);
        assertEquals(s0 + 1, s1);
        p.mFrames.get(s1).mCommands.add(rect(0, 0, 20, 20, 0xff000000, 0, 0));
        assertEquals(1, p.mFrames.get(s0).mCommands.size());
        try {
            p.copyFrameOfState(99);
            fail();
        } catch (NullPointerException expected) {
        }

        // the editor gets every state with its commands (FingerPaint -> "bonepic" -> SkeletonActivity)
        Bundle b = CustomUnitIO.packBonePictureData(p, 100, p.mId);
        BonePicture back = new BonePicture();
        CustomUnitIO.unpackBonePictureData(back, b.getString(FingerPaint.EXTRA_PICTURE_ARCHIVE_MANIFEST),
                b.getString(FingerPaint.EXTRA_PICTURE_ARCHIVE));
        assertEquals(2, back.mFrames.size());
        assertEquals(3, back.mFrames.get(0).mCommands.size() + back.mFrames.get(1).mCommands.size());
        try {
            CustomUnitIO.unpackBonePictureData(back, "[]", b.getString(FingerPaint.EXTRA_PICTURE_ARCHIVE));
            fail();
        } catch (IllegalStateException expected) {
        }

        // deleting the active state activates another; the last state stays
        p.mActiveState = s1;
        p.deleteFrame(s1);
        assertEquals(s0, p.mActiveState);
        p.deleteFrame(s0);
        assertEquals(1, p.mFrames.size());
        assertEquals(s0 + 1, p.addFrame());
    }
}
