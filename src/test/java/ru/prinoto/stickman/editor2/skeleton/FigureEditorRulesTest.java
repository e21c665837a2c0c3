package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules under the figure editor's jobs: the skeleton model and the .ati format. */
@RunWith(RobolectricTestRunner.class)
public class FigureEditorRulesTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private final UnitDrawingScene mScene = UnitDrawingScene.getInstance();

    private static BonePicture.PictureFrame frame(int xPad, int yPad) {
        BonePicture.PictureFrame f = new BonePicture.PictureFrame();
        f.mBitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        f.mXPad = xPad;
        f.mYPad = yPad;
        return f;
    }

    private static List<String> order(EditUnit u) {
        List<String> l = new ArrayList<String>();
        for (EditEdge e : u.mEdges) {
            l.add(e.mStart.mId + "-" + e.mEnd.mId);
        }
        return l;
    }

    @Test
    public void skeletonMovesDeletesOrdersAndKeepsOneHead() {
        mScene.reset();
        EditUnit u = mScene.unit();
        EditPoint base = u.getBasePoint();
        EditPoint a = u.addPointWithEdge(base);
        EditPoint b = u.addPointWithEdge(a);
        EditPoint c = u.addPointWithEdge(base);
        float bx = b.x, cx = c.x;

        u.move(base, 500, 500);
        assertEquals(0, base.x, 0);
        u.move(a, a.x + 10, a.y);
        assertEquals(bx + 10, b.x, 0.01);
        assertEquals(cx, c.x, 0);

        u.setFaceable(a, true);
        u.setFaceable(b, true);
        u.setFaceable(base, true);
        assertNull(a.mSemanticName);
        assertEquals("head", b.mSemanticName);
        assertNull(base.mSemanticName);

        EditEdge first = u.mEdges.get(0);
        assertFalse(u.canMoveOrder(null, true));
        assertFalse(u.canMoveOrder(first, false));
        assertFalse(u.canMoveOrder(u.mEdges.get(2), true));
        u.doMoveOrder(first, true);
        assertEquals(1, u.mEdges.indexOf(first));
        assertEquals(1, first.mWeight);
        assertTrue(mScene.hasUndo());

        u.deletePoint(a);
        assertEquals(2, u.mPoints.size());
        assertEquals(1, u.mEdges.size());
        assertSame(c, u.mEdges.get(0).mEnd);
        assertTrue(base.mDescendants.contains(c) && !base.mDescendants.contains(a));
    }

    @Test
    public void atiRoundTripKeepsPointsPicturesStatesOrderAndMeta() throws Exception {
        mScene.reset();
        EditUnit u = mScene.unit();
        EditPoint base = u.getBasePoint();
        base.x = 100;
        base.y = 100;
        EditPoint a = u.addPointWithEdge(base);
        EditPoint b = u.addPointWithEdge(a);
        u.doMoveOrder(u.getUpperEdgeOf(b), false);
        EditPoint c = u.addPointWithEdge(base); // a new bone goes on top
        a.setFixed(true);
        u.setFaceable(b, true);
        c.mAttachable = EditPoint.ATTACHABLE_MASTER;
        base.mAttachable = EditPoint.ATTACHABLE_SLAVE;
        BonePicture two = mScene.createEmptyPicture(BonePicture.genNextPictureId(), true);
        two.setState(0, frame(3, 4));
        two.setState(1, frame(5, 6));
        BonePicture one = mScene.createEmptyPicture(BonePicture.genNextPictureId(), true);
        one.setState(0, frame(7, 8));
        mScene.createEmptyPicture(BonePicture.genNextPictureId(), true).setState(0, frame(0, 0)); // unused
        u.getUpperEdgeOf(a).setPictureId(two.mId);
        u.getUpperEdgeOf(b).setPictureId(one.mId);
        u.getUpperEdgeOf(c).setPictureId(two.mId);
        u.mMeta.author = "me";
        u.mMeta.name = "Guy";
        List<String> savedOrder = order(u);
        String path = new File(mTmp.getRoot(), "guy.ati").getAbsolutePath();

        CustomUnitIO.save(mScene, path, "guy", "@", null, true);
        mScene.reset();
        EditUnit l = CustomUnitIO.loadItemFromPath(path, mScene);

        assertEquals("guy", l.mName);
        assertEquals("@", l.mPack);
        assertEquals(4, l.mPoints.size());
        assertEquals(a.x - 100, l.findPointById(a.mId).x, 1);
        assertTrue(l.findPointById(a.mId).mFixed);
        assertEquals("head", l.findPointById(b.mId).mSemanticName);
        assertEquals(EditPoint.ATTACHABLE_MASTER, l.findPointById(c.mId).mAttachable);
        assertEquals(EditPoint.ATTACHABLE_SLAVE, l.getBasePoint().mAttachable);
        assertEquals(savedOrder, order(l));
        assertEquals(two.mId, l.findEdgeByPointsId(0, a.mId).getPictureId());
        assertEquals(two.mId, l.findEdgeByPointsId(0, c.mId).getPictureId());
        assertEquals(2, mScene.getBonesPictures().size());
        BonePicture lTwo = mScene.getPictureById(two.mId, false);
        assertEquals(5, lTwo.mFrames.get(1).mXPad);
        assertEquals(6, lTwo.mFrames.get(1).mYPad);
        assertEquals(8, mScene.getPictureById(one.mId, false).first().mYPad);
        assertEquals("me", l.mMeta.author);
        assertEquals("Guy", l.mMeta.name);
        assertTrue(l.mMeta.multiframed);
        assertEquals(0.5f, l.mMeta.scale, 0);
        assertEquals(b.mId, CustomUnitIO.isFaceable(path, false));
        int pics = BonePicture.genNextPictureId();
        assertTrue(pics > two.mId && pics > one.mId); // new pictures won't take a loaded id
    }

    @Test
    public void legacyAtiGivesEachBitmapItsPictureAndBadInputFails() throws Exception {
        File f = mTmp.newFile("old.ati");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
        put(zos, "model.xml", ("<unit name=\"old:thing\"><point id=\"0\" x=\"0\" y=\"0\" base=\"true\"/>"
                + "<point id=\"1\" x=\"10\" y=\"0\" par=\"0\"/><point id=\"2\" x=\"20\" y=\"0\" par=\"1\"/>"
                + "<point id=\"3\" x=\"0\" y=\"10\" par=\"0\"/></unit>").getBytes());
        put(zos, "assets.xml", ("<unit name=\"old:thing\">"
                + "<edgeAsset start=\"0\" end=\"1\" bm=\"a.png\" x_offset=\"-5\" y_offset=\"-6\"/>"
                + "<edgeAsset start=\"1\" end=\"2\" bm=\"b.png\" x_offset=\"0\" y_offset=\"0\"/>"
                + "<edgeAsset start=\"0\" end=\"3\" bm=\"a.png\" x_offset=\"-5\" y_offset=\"-6\"/></unit>").getBytes());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        put(zos, "a.png", png.toByteArray());
        put(zos, "b.png", png.toByteArray());
        zos.close();

        EditUnit u = CustomUnitIO.loadItemFromPath(f.getAbsolutePath(), mScene);
        assertEquals("old", u.mPack);
        assertEquals("thing", u.mName);
        assertEquals(2, mScene.getBonesPictures().size());
        int a = u.findEdgeByPointsId(0, 1).getPictureId();
        assertEquals(a, u.findEdgeByPointsId(0, 3).getPictureId());
        assertNotEquals(a, u.findEdgeByPointsId(1, 2).getPictureId());
        assertEquals(5, mScene.getPictureById(a, false).first().mXPad);
        assertEquals("", u.mMeta.name); // no meta.txt
        assertEquals(0, CustomUnitIO.isFaceable(f.getAbsolutePath(), false));
        assertEquals(100, CustomUnitIO.originalLength(f.getAbsolutePath(), 1, 3, false)); // no such bone

        try {
            CustomUnitIO.loadItemFromPath(new File(mTmp.getRoot(), "none.ati").getAbsolutePath(), mScene);
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            CustomUnitIO.unpackBonePictureData(new BonePicture(), "[]", f.getAbsolutePath());
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    private static void put(ZipOutputStream zos, String name, byte[] data) throws Exception {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(data);
        zos.closeEntry();
    }
}
