package ru.prinoto.stickman;

import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.NumberPicker;

import com.lansatro.animation2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.prinoto.stickman.AnimatorTest.cartoonWithStick;
import static ru.prinoto.stickman.AnimatorTest.click;
import static ru.prinoto.stickman.AnimatorTest.drag;
import static ru.prinoto.stickman.AnimatorTest.scene;
import static ru.prinoto.stickman.AnimatorTest.stickIn;

/** The rules of Scene, Frame and Unit that the animator's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SceneRulesTest {

    private static final String STICK = "stickman:stick";

    @Test
    public void framesStopAtTheLimitUntilUnlimitedFramesIsOn() throws Exception {
        MainActivity2 main = cartoonWithStick();
        while (scene().getFramesNumber() < 100) {
            scene().insertFrame(scene().currentFrame().clone(), 0);
        }
        scene().ffToEnd();
        click(main, R.id.btn_fwd);
        assertEquals(100, scene().getFramesNumber());
        assertEquals(main.getString(R.string.infinite_frames_warn),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(main, R.id.main_btn_frame);
        click(main, R.id.frame_ops_add);
        assertEquals(100, scene().getFramesNumber());

        // a frame deleted and another added: undoing the deletion at the limit leaves a frame of the scene current
        click(main, R.id.frame_ops_delete);
        click(main, R.id.frame_ops_add);
        click(main, R.id.main_btn_undo);
        assertEquals(100, scene().getFramesNumber());
        assertTrue(scene().getCurrentIndex() >= 0);

        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("unlimitedFramesPref", true).commit();
        ((StickmanApp) main.getApplication()).updateSettings();
        click(main, R.id.btn_fwd);
        assertEquals(101, scene().getFramesNumber());
    }

    @Test
    public void undoBelongsToTheFrameAndADeletedFrameComesBack() throws Exception {
        MainActivity2 main = cartoonWithStick();
        UPoint base = stickIn(0, STICK).getBasePoint();
        float x = base.x, y = base.y;

        // the only frame can't be deleted
        click(main, R.id.main_btn_frame);
        assertFalse(main.findViewById(R.id.frame_ops_delete).isEnabled());
        click(main, R.id.frame_ops_delete);
        assertEquals(1, scene().getFramesNumber());

        // a pose made on frame 1 is not undone on frame 2
        drag(main.mStickmanView, x, y, x + 30, y);
        click(main, R.id.btn_fwd);
        assertFalse(scene().getUndoManager().isUndoAvailable());
        assertFalse(scene().getUndoManager().undo());
        click(main, R.id.btn_back);
        assertEquals(x + 30, stickIn(0, STICK).getBasePoint().x, 1f);
        assertFalse(scene().getUndoManager().isUndoAvailable());

        // deleting frame 1 is undone: it comes back in its place
        Frame first = scene().currentFrame();
        click(main, R.id.frame_ops_delete);
        assertEquals(1, scene().getFramesNumber());
        assertTrue(scene().getUndoManager().isUndoAvailable());
        click(main, R.id.main_btn_undo);
        assertEquals(2, scene().getFramesNumber());
        assertSame(first, scene().getFrameByIndex(0));
        assertSame(first, scene().currentFrame());
    }

    @Test
    public void theActiveRangeBoundsWhatAnEditTouches() throws Exception {
        MainActivity2 main = cartoonWithStick();
        click(main, R.id.btn_fwd);
        click(main, R.id.btn_fwd);
        click(main, R.id.btn_back);
        assertEquals(1, scene().getCurrentIndex());
        assertEquals(1, scene().getActiveRange()[0]);
        assertEquals(1, scene().getActiveRange()[1]);

        // the range dialog keeps from <= to
        click(main, R.id.main_btn_frame);
        click(main, R.id.frame_ops_range);
        View range = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("range")).getView();
        NumberPicker from = (NumberPicker) range.findViewById(R.id.numberPicker1);
        NumberPicker to = (NumberPicker) range.findViewById(R.id.numberPicker2);
        assertEquals(3, to.getMaxValue());
        to.setValue(3);
        range.findViewById(R.id.ok).performClick();
        AnimatorTest.idle();
        assertEquals(2, scene().getActiveRange()[1]);

        // flipping in the range flips frames 2 and 3, not 1
        main.mStickmanView.selectByName(STICK);
        click(main, R.id.main_btn_props);
        click(main, R.id.prop_flip);
        assertFalse(stickIn(0, STICK).isFlipped());
        assertTrue(stickIn(1, STICK).isFlipped());
        assertTrue(stickIn(2, STICK).isFlipped());

        // moving to another frame makes the range that frame alone
        click(main, R.id.btn_back);
        assertEquals(0, scene().getActiveRange()[0]);
        assertEquals(0, scene().getActiveRange()[1]);
        assertEquals(1, scene().getInstancesFromActiveFrames(STICK).size());
    }

    @Test
    public void pointMovesFollowTheTreeAndTheRoot() throws Exception {
        cartoonWithStick();
        Unit u = stickIn(0, STICK);
        UPoint neck = u.findPointById(1), elbow = u.findPointById(3), hand = u.findPointById(4),
                other = u.findPointById(5), base = u.getBasePoint();
        float bone = elbow.distance(neck), arm = hand.distance(elbow), ox = other.x, oy = other.y;

        // a joint turns around its parent, keeps its bone and takes its children along; siblings stay
        u.move(elbow, neck.x - 40, neck.y + 30);
        assertEquals(bone, elbow.distance(neck), 0.5f);
        assertEquals(neck.x - bone * 0.8f, elbow.x, 0.5f);
        assertEquals(neck.y + bone * 0.6f, elbow.y, 0.5f);
        assertEquals(arm, hand.distance(elbow), 0.5f);
        assertEquals(ox, other.x, 0.01f);
        assertEquals(oy, other.y, 0.01f);

        // a drag onto the parent's line (< 1 px) is ignored
        float ex = elbow.x, ey = elbow.y;
        u.move(elbow, neck.x + 0.5f, neck.y + 0.5f);
        assertEquals(ex, elbow.x, 0.01f);
        assertEquals(ey, elbow.y, 0.01f);

        // the base point, or a fixed one, moves the whole unit
        float hx = hand.x;
        u.move(base, base.x + 10, base.y);
        assertEquals(hx + 10, hand.x, 0.01f);
        hand.setFixed(true);
        u.move(hand, hand.x, hand.y + 20);
        assertEquals(ey + 20, elbow.y, 0.01f);
        // fixed points are never picked for a drag
        assertFalse(u.getOwnFrame().findNearestPoint(hand.x, hand.y).isFixed());
    }

    @Test
    public void flipAndScaleKeepTheBaseAndAreAbsoluteOrRelative() throws Exception {
        cartoonWithStick();
        Unit u = stickIn(0, STICK);
        UPoint base = u.getBasePoint(), head = u.findPointById(2), hand = u.findPointById(6);
        float bx = base.x, by = base.y, hx = hand.x, hy = hand.y, len = head.distance(base);

        u.flip(base);
        assertEquals(bx, base.x, 0.01f);
        assertEquals(2 * bx - hx, hand.x, 0.01f);
        assertTrue(u.isFlipped());
        u.flip(base);
        assertFalse(u.isFlipped());
        assertEquals(hx, hand.x, 0.01f);

        // scaleBy multiplies, doScale sets
        u.scaleBy(2f, true);
        u.scaleBy(1.5f, true);
        assertEquals(3f, u.getScale(), 0.001f);
        assertEquals(3 * len, head.distance(base), 0.5f);
        u.doScale(2f);
        u.doScale(2f);
        assertEquals(2f, u.getScale(), 0.001f);
        assertEquals(2 * len, head.distance(base), 0.5f);
        assertEquals(by, base.y, 0.01f);

        // a cloned frame (add frame, undo) keeps the unit's properties
        u.setAlpha(0.5f, true);
        u.setFlipped(true);
        Unit copy = scene().currentFrame().clone().findUnitByExactName(STICK);
        assertEquals(2f, copy.getScale(), 0.001f);
        assertEquals(0.5f, copy.getAlpha(), 0.001f);
        assertTrue(copy.isFlipped());
        assertEquals(u.getArrange(), copy.getArrange());
        assertEquals(hand.x, copy.findPointById(6).x, 0.01f);
    }
}
