package ru.prinoto.stickman.editor2.skeleton;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.fingerpaint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ru.prinoto.stickman.HostLoop;
import ru.prinoto.stickman.ItemPreview;
import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.StickmanView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The figure editor's jobs, from the animator's drawer button that opens it (IntentConnections.itemsEditor). */
@RunWith(RobolectricTestRunner.class)
public class FigureEditorTest {

    private Activity mMain;

    /** The animator's drawer -> "constructor" -> the editor's landing screen. */
    private EditorLandingActivity openLanding() throws Exception {
        if (mMain == null) {
            mMain = HostLoop.launch();
            if (!(mMain instanceof MainActivity2)) {
                // the intro scene opens from an AsyncTask that may end after launch() settled
                mMain = HostLoop.settle(mMain);
            }
        }
        mMain.findViewById(com.lansatro.animation2.R.id.main_sidebar_constr).performClick();
        return (EditorLandingActivity) HostLoop.settle(mMain);
    }

    private SkeletonActivity openTemplate() throws Exception {
        EditorLandingActivity landing = openLanding();
        landing.findViewById(R.id.template_icon).performClick();
        return (SkeletonActivity) HostLoop.settle(landing);
    }

    private static EditUnit unit() {
        return UnitDrawingScene.getInstance().unit();
    }

    @Test
    public void landingUnpacksTemplatesListsOwnFiguresAndOpensThem() throws Exception {
        EditorLandingActivity landing = openLanding();
        File template = new File(AppStatic.TEMPLATES_DIR, "ab_simple.ati");
        assertTrue(template.exists());
        ImageView thumb = (ImageView) landing.findViewById(R.id.template_icon);
        assertNotNull(thumb.getDrawable());

        thumb.performClick();
        assertTrue(HostLoop.settle(landing) instanceof SkeletonActivity);
        assertEquals(11, unit().mPoints.size());
        assertEquals(10, unit().mEdges.size());
        assertEquals(10, UnitDrawingScene.getInstance().getUsedPictures().size());

        landing.findViewById(R.id.land_editor_new_cont).performClick();
        assertTrue(HostLoop.settle(landing) instanceof SkeletonActivity);
        assertEquals(1, unit().mPoints.size());
        assertTrue(unit().mEdges.isEmpty());
        assertTrue(UnitDrawingScene.getInstance().getBonesPictures().isEmpty());

        FileUtils.copyFile(template, new File(AppStatic.CUSTOM_ITEMS_DIR, "mine.ati"), true);
        landing = openLanding();
        View slot = findByTag(landing.getWindow().getDecorView(), "mine.ati");
        assertNotNull(((ImageView) find(slot, ImageView.class)).getDrawable());
        slot.performClick();
        assertTrue(HostLoop.settle(landing) instanceof SkeletonActivity);
        assertEquals(11, unit().mPoints.size());
    }

    @Test
    public void skeletonPointsBonesPropertiesOrderUndoAndReset() throws Exception {
        SkeletonActivity sk = openTemplate();
        EditView ev = (EditView) sk.findViewById(R.id.editor_view);
        EditPoint q = unit().findPointById(1);
        EditPoint leaf = q.mDescendants.get(0);
        float qx = q.x, qy = q.y, lx = leaf.x, ly = leaf.y;

        // drag a point: its subtree follows; undo puts it back
        touch(ev, MotionEvent.ACTION_DOWN, qx, qy);
        touch(ev, MotionEvent.ACTION_MOVE, qx + 30, qy + 20);
        touch(ev, MotionEvent.ACTION_UP, qx + 30, qy + 20);
        assertEquals(qx + 30, q.x, 0.1);
        assertEquals(ly + 20, leaf.y, 0.1);
        click(sk, R.id.editor_undo);
        q = unit().findPointById(1);
        assertEquals(qx, q.x, 0.1);
        assertEquals(lx, unit().findPointById(leaf.mId).x, 0.1);

        // a bone from the selected point with the gallery's first picture
        tap(ev, q);
        BonesGalleryFragment.BonesElement bone = find(
                sk.getSupportFragmentManager().findFragmentById(R.id.bones_list).getView(),
                BonesGalleryFragment.BonesElement.class);
        bone.findViewById(R.id.item_view).performClick();
        assertEquals(12, unit().mPoints.size());
        EditPoint added = unit().mPoints.get(11);
        EditEdge addedEdge = unit().getUpperEdgeOf(added);
        assertEquals(q, added.getParent());
        assertEquals(UnitDrawingScene.getInstance().getBonesPictures().iterator().next().mId, addedEdge.getPictureId());

        // draw order: the new bone is on top; one step down
        assertEquals(10, unit().mEdges.indexOf(addedEdge));
        tap(ev, added);
        click(sk, R.id.editor_move_down);
        assertEquals(9, unit().mEdges.indexOf(addedEdge));

        // point properties
        click(sk, R.id.editor_node_props);
        Dialog d = ShadowDialog.getLatestDialog();
        assertFalse(d.findViewById(R.id.attach_type_slave).isEnabled()); // only the base point is a slave
        d.findViewById(R.id.fixed_type).performClick();
        d.findViewById(R.id.head_type).performClick();
        d.findViewById(R.id.attach_type_master).performClick();
        d.findViewById(R.id.edit_point_ok).performClick();
        assertTrue(added.mFixed);
        assertEquals("head", added.mSemanticName);
        assertEquals(EditPoint.ATTACHABLE_MASTER, added.mAttachable);
        EditPoint base = unit().getBasePoint();
        tap(ev, base);
        click(sk, R.id.editor_node_props);
        d = ShadowDialog.getLatestDialog();
        assertFalse(d.findViewById(R.id.head_type).isEnabled());
        assertTrue(d.findViewById(R.id.attach_type_slave).isEnabled());
        d.findViewById(R.id.attach_type_slave).performClick();
        d.findViewById(R.id.edit_point_ok).performClick();
        assertEquals(EditPoint.ATTACHABLE_SLAVE, base.mAttachable);

        // delete a point's subtree, undo brings it back as it was
        tap(ev, q);
        assertEquals(6, q.mDescendants.size());
        click(sk, R.id.editor_delete_node);
        assertEquals(12 - 7, unit().mPoints.size());
        assertNull(unit().findPointById(added.mId));
        click(sk, R.id.editor_undo);
        assertEquals(12, unit().mPoints.size());
        assertEquals("head", unit().findPointById(added.mId).mSemanticName);

        // reset empties the figure; the snack bar's undo brings it back
        click(sk, R.id.editor_reset);
        assertEquals(1, unit().mPoints.size());
        findByText(sk.findViewById(android.R.id.content), sk.getString(R.string.undo).toUpperCase()).performClick();
        assertEquals(12, unit().mPoints.size());
        assertTrue(unit().findPointById(added.mId).mFixed);
        assertEquals("head", unit().findPointById(added.mId).mSemanticName);
    }

    @Test
    public void saveToSlotPreviewAndPutOnAFrame() throws Exception {
        SkeletonActivity sk = openTemplate();
        click(sk, R.id.editor_save);
        shadowOf(Looper.getMainLooper()).idle();
        SlotsFragment slots = (SlotsFragment) sk.getFragmentManager().findFragmentByTag("slots");
        ((View) findByText(slots.getView(), "+").getParent()).performClick();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.prompt_edit)).setText("my guy");
        assertTrue(save.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(AppStatic.CUSTOM_ITEMS_DIR, "my_guy.ati").exists());
        assertEquals("my_guy.ati", slots.getFileNameFromSlot(0));
        assertFalse(slots.getDialog() != null && slots.getDialog().isShowing());

        click(sk, R.id.editor_preview);
        Activity preview = HostLoop.settle(sk);
        assertTrue(preview instanceof ItemPreview);
        StickmanView view = find(preview.getWindow().getDecorView(), StickmanView.class);
        assertEquals(1, view.getScene().currentFrame().getUnits().size());

        // the animator: insert -> a pack -> the "custom" folder -> the figure goes on the frame
        mMain.findViewById(com.lansatro.animation2.R.id.main_btn_insert).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickText(mMain, "Stickman");
        clickText(mMain, "custom");
        clickText(mMain, "my guy");
        boolean onFrame = false;
        for (Unit u : SceneManager.getInstance().getCurrentScene().currentFrame().getUnits()) {
            onFrame |= u.getName().startsWith("@:my_guy");
        }
        assertTrue(onFrame);
    }

    @Test
    public void ownFiguresDeleteCopyRenameShare() throws Exception {
        EditorLandingActivity landing = openLanding();
        File dir = new File(AppStatic.CUSTOM_ITEMS_DIR);
        FileUtils.copyFile(new File(AppStatic.TEMPLATES_DIR, "ab_simple.ati"), new File(dir, "mine.ati"), true);
        // this time through the animator's item chooser
        mMain.findViewById(com.lansatro.animation2.R.id.main_btn_insert).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickText(mMain, "Stickman");
        clickText(mMain, "Draw your own items");
        landing = (EditorLandingActivity) HostLoop.settle(mMain);

        contextMenu(landing, "mine.ati", landing.getString(R.string.copy));
        assertTrue(new File(dir, "mine_copy.ati").exists());
        assertNotNull(findByTag(landing.getWindow().getDecorView(), "mine_copy.ati"));

        contextMenu(landing, "mine_copy.ati", landing.getString(R.string.rename));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        find(rename.getWindow().getDecorView(), EditText.class).setText("hero");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(dir, "hero.ati").exists());
        assertFalse(new File(dir, "mine_copy.ati").exists());
        assertNotNull(findByTag(landing.getWindow().getDecorView(), "hero.ati"));
        assertNotNull(Manifest.getInstance().findItemByFullName("@:hero"));

        contextMenu(landing, "hero.ati", landing.getString(R.string.delete));
        assertFalse(new File(dir, "hero.ati").exists());
        assertNull(findByTag(landing.getWindow().getDecorView(), "hero.ati"));
        assertTrue(Manifest.getInstance().findItemByFullName("@:hero").mReadOnly);

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        contextMenu(landing, "mine.ati", landing.getString(R.string.share));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(dir, "mine.ati").length(), shared.length());
    }

    /** long-presses the slot of the figure and picks the item of the context menu */
    private static void contextMenu(Activity a, String file, String item) {
        findByTag(a.getWindow().getDecorView(), file).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** a finger on an enabled button */
    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue(v.isEnabled());
        v.performClick();
    }

    /** a finger at the figure point (x, y) of the editor */
    private static void touch(EditView v, int action, float x, float y) {
        float[] o = {0, 0};
        float[] one = {1, 1};
        v.inverseTransform(o);
        v.inverseTransform(one);
        MotionEvent e = MotionEvent.obtain(0, 0, action, (x - o[0]) / (one[0] - o[0]), (y - o[1]) / (one[1] - o[1]), 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(EditView v, EditPoint p) {
        touch(v, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(v, MotionEvent.ACTION_UP, p.x, p.y);
    }

    /** clicks the view holding the text, as a finger on it would */
    private static void clickText(Activity a, String text) {
        View v = findByText(a.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = find(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static View findByText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findByText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static View findByTag(View v, Object tag) {
        if (tag.equals(v.getTag())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findByTag(((ViewGroup) v).getChildAt(i), tag);
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
