package ru.prinoto.stickman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansatro.animation2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.FontFragment;
import ru.prinoto.stickman.widgets.StickmanView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The animator's jobs from the landing's new-cartoon button: add a figure, pose it, frames, units, properties. */
@RunWith(RobolectricTestRunner.class)
public class AnimatorTest {

    /** The landing (not the first launch), then its new-cartoon button. */
    static MainActivity2 newCartoon() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong(NewLandingActivity3.PREF_FIRST_LAUNCH, 1).commit();
        Activity landing = HostLoop.launch();
        landing.findViewById(R.id.landing_new_cartoon).performClick();
        return (MainActivity2) HostLoop.settle(landing);
    }

    /** New cartoon, then the insert button, the pack "Stickman" and its "Stick figure". */
    static MainActivity2 cartoonWithStick() throws Exception {
        MainActivity2 main = newCartoon();
        main.findViewById(R.id.main_btn_insert).performClick();
        idle();
        View items = main.findViewById(R.id.items_fragment);
        clickRow(items, "Stickman");
        clickRow(items, "Stick figure");
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the list row that shows the text. */
    static void clickRow(View root, String text) {
        idle();
        View v = find(root, text);
        assertNotNull("no row " + text, v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /** The shown views under root that pass the test, in layout order. */
    static List<View> all(View v, Predicate<View> test, List<View> out) {
        if (test.test(v) && v.isShown()) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all(((ViewGroup) v).getChildAt(i), test, out);
        }
        return out;
    }

    static View find(View root, String text) {
        List<View> l = all(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()), new ArrayList<>());
        return l.isEmpty() ? null : l.get(0);
    }

    /** Drags on the view from one scene point to another, as a finger does. */
    static void drag(StickmanView view, float x0, float y0, float x1, float y1) {
        float[] from = toScreen(view, x0, y0);
        float[] to = toScreen(view, x1, y1);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        for (int i = 1; i <= 4; i++) {
            float k = i / 4f;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    from[0] + (to[0] - from[0]) * k, from[1] + (to[1] - from[1]) * k, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to[0], to[1], 0));
        idle();
    }

    static float[] toScreen(StickmanView view, float x, float y) {
        float[] p = {x, y};
        view.mMatrix.mapPoints(p);
        return p;
    }

    static Scene scene() {
        return SceneManager.getInstance().getCurrentScene();
    }

    @Test
    public void newCartoonButtonOpensTheAnimatorWithANewScene() throws Exception {
        Scene before = scene();
        MainActivity2 main = newCartoon();

        assertFalse(main.getIntent().getBooleanExtra(MainActivity2.EXTRA_FIRST_LAUNCH, true));
        assertNotSame(before, scene());
        assertEquals(1, scene().getFramesNumber());
        assertTrue(scene().isEmpty());
        assertTrue(scene().mSize.w + "x" + scene().mSize.h, scene().mSize.w > 100 && scene().mSize.h > 60);
        assertEquals(scene(), main.mStickmanView.getScene());
    }

    @Test
    public void choosingAPackItemPutsTheFigureOnTheFrame() throws Exception {
        MainActivity2 main = cartoonWithStick();

        Unit stick = scene().currentFrame().findUnitByExactName("stickman:stick");
        assertNotNull(stick);
        assertEquals(11, stick.getPoints().size());
        UPoint base = stick.getBasePoint();
        assertEquals(scene().mSize.w / 2, base.x, 0.01f);
        assertEquals(scene().mSize.h / 2, base.y, 0.01f);
        assertTrue(scene().getUndoManager().isUndoAvailable());
    }

    @Test
    public void draggingPointsPosesTheFigureAndUndoRestoresIt() throws Exception {
        MainActivity2 main = cartoonWithStick();
        StickmanView view = main.mStickmanView;
        Unit stick = scene().currentFrame().findUnitByExactName("stickman:stick");
        UPoint elbow = stick.findPointById(3), hand = stick.findPointById(4), head = stick.findPointById(2);
        float ex = elbow.x, ey = elbow.y, hx = hand.x, hy = hand.y, headX = head.x;

        // the elbow turns around the neck and takes the hand with it; the head stays
        drag(view, ex, ey, ex - 10, ey - 25);
        assertTrue(Math.abs(elbow.y - ey) > 5);
        assertEquals(Math.hypot(ex - stick.findPointById(1).x, ey - stick.findPointById(1).y),
                Math.hypot(elbow.x - stick.findPointById(1).x, elbow.y - stick.findPointById(1).y), 0.5);
        assertTrue(Math.hypot(hand.x - hx, hand.y - hy) > 5);
        assertEquals(headX, head.x, 0.01f);

        // the base point moves the whole figure
        UPoint base = stick.getBasePoint();
        float bx = base.x, by = base.y, h2x = head.x, e2x = elbow.x;
        drag(view, bx, by, bx + 40, by + 10);
        assertEquals(bx + 40, base.x, 1f);
        assertEquals(h2x + 40, head.x, 1f);

        // undo brings back the pose before the last drag
        main.findViewById(R.id.main_btn_undo).performClick();
        Unit restored = scene().currentFrame().findUnitByExactName("stickman:stick");
        assertEquals(bx, restored.getBasePoint().x, 0.01f);
        assertEquals(e2x, restored.findPointById(3).x, 0.01f);
    }

    static Unit stickIn(int frame, String name) {
        return scene().getFrameByIndex(frame).findUnitByExactName(name);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void frameOpsSeekAndRangeChangeTheFramesAndPoses() throws Exception {
        MainActivity2 main = cartoonWithStick();
        StickmanView view = main.mStickmanView;
        String s = "stickman:stick";
        float x0 = stickIn(0, s).getBasePoint().x, y0 = stickIn(0, s).getBasePoint().y;

        click(main, R.id.main_btn_frame);
        click(main, R.id.frame_ops_add);
        assertEquals(2, scene().getFramesNumber());
        assertEquals(1, scene().getCurrentIndex());
        drag(view, x0, y0, x0 + 50, y0);
        assertEquals(x0, stickIn(0, s).getBasePoint().x, 0.01f);
        assertEquals(x0 + 50, stickIn(1, s).getBasePoint().x, 1f);

        // copy frame 2, paste it after frame 1, delete the pasted one
        click(main, R.id.frame_ops_copy);
        click(main, R.id.btn_back);
        assertEquals(0, scene().getCurrentIndex());
        TextView caption = (TextView) main.findViewById(R.id.frame_ops_caption);
        assertEquals("Frame 1 of 2", caption.getText().toString());
        click(main, R.id.frame_ops_paste);
        assertEquals(3, scene().getFramesNumber());
        assertEquals(1, scene().getCurrentIndex());
        assertEquals(x0 + 50, stickIn(1, s).getBasePoint().x, 1f);
        assertNotSame(stickIn(1, s), stickIn(2, s));
        click(main, R.id.frame_ops_delete);
        assertEquals(2, scene().getFramesNumber());

        // forward moves on, and adds a frame at the end
        scene().setFrame(0);
        click(main, R.id.btn_fwd);
        assertEquals(1, scene().getCurrentIndex());
        click(main, R.id.btn_fwd);
        assertEquals(3, scene().getFramesNumber());
        assertEquals(2, scene().getCurrentIndex());
        assertEquals("Frame 3 of 3", caption.getText().toString());

        // a tap on the seek bar's first frame
        View bar = main.findViewById(R.id.frame_seekbar);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, bar.getHeight() / 2f, 0));
        idle();
        assertEquals(0, scene().getCurrentIndex());

        // a range of frames 1..3: a drag on frame 1 moves the figure in all of them
        click(main, R.id.frame_ops_range);
        View range = ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("range")).getView();
        ((android.widget.NumberPicker) range.findViewById(R.id.numberPicker2)).setValue(3);
        range.findViewById(R.id.ok).performClick();
        idle();
        assertEquals(0, scene().getActiveRange()[0]);
        assertEquals(2, scene().getActiveRange()[1]);
        drag(view, x0, y0, x0, y0 - 30);
        for (int i = 0; i < 3; i++) {
            assertEquals(stickIn(i, s).getBasePoint().y + " in " + i, y0 - 30, stickIn(i, s).getBasePoint().y, 1f);
        }
    }

    @Test
    public void presentUnitsListSelectsLocksCopiesAndPastes() throws Exception {
        MainActivity2 main = cartoonWithStick();
        clickRow(main.findViewById(R.id.items_fragment), "Stick figure");
        assertEquals(2, scene().currentFrame().getUnits().size());

        click(main, R.id.main_btn_props);
        View list = main.findViewById(R.id.scene_fragment);
        assertTrue(list.isShown());
        List<View> thumbs = all(list, v -> v instanceof ImageView && v.hasOnClickListeners(), new ArrayList<>());
        assertEquals(2, thumbs.size());

        // a tap selects the second figure and opens its properties
        thumbs.get(1).performClick();
        idle();
        assertEquals("stickman:stick#1", main.mStickmanView.getActiveUnit().getName());
        assertTrue(main.findViewById(R.id.props_fragment).isShown());

        // a long tap locks on the first one: the other is locked
        thumbs.get(0).performLongClick();
        idle();
        assertEquals("stickman:stick", scene().getUnlockedUnitName());
        assertTrue(scene().isUnitLocked(scene().currentFrame().findUnitByExactName("stickman:stick#1")));

        // copy from the properties, paste from the list
        click(main, R.id.prop_copy);
        assertTrue(list.isShown());
        View paste = find(list, main.getString(R.string.paste_unit));
        assertTrue(paste.isEnabled());
        paste.performClick();
        idle();
        assertEquals(3, scene().currentFrame().getUnits().size());
        assertNotNull(scene().currentFrame().findUnitByExactName("stickman:stick#2"));
    }

    static void tap(StickmanView view, float x, float y) {
        float[] p = toScreen(view, x, y);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        idle();
    }

    static void doubleTap(StickmanView view, float x, float y) {
        float[] p = toScreen(view, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // apart from earlier taps
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100 + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        }
        idle();
    }

    @Test
    public void doubleTapOnTheSelectedFigureOpensItsPropertiesAsTheSettingSays() throws Exception {
        MainActivity2 main = cartoonWithStick();
        Unit stick = scene().currentFrame().findUnitByExactName("stickman:stick");
        tap(main.mStickmanView, stick.getBasePoint().x, stick.getBasePoint().y);
        assertEquals(stick, main.mStickmanView.getActiveUnit());
        View props = main.findViewById(R.id.props_fragment);

        // "Double tap" off in the settings, as leaving the settings screen applies it
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("doubleclickPref", false).commit();
        ((StickmanApp) main.getApplication()).updateSettings();
        doubleTap(main.mStickmanView, stick.getBasePoint().x, stick.getBasePoint().y);
        assertFalse(props.isShown());

        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("doubleclickPref", true).commit();
        ((StickmanApp) main.getApplication()).updateSettings();
        doubleTap(main.mStickmanView, stick.getBasePoint().x, stick.getBasePoint().y);
        assertTrue(props.isShown());
        assertEquals(stick, main.mStickmanView.getActiveUnit());
    }

    @Test
    public void unitPropertiesChangeTheUnitAndSurviveASave() throws Exception {
        MainActivity2 main = cartoonWithStick();
        clickRow(main.findViewById(R.id.items_fragment), "bubble");
        StickmanView view = main.mStickmanView;
        Unit stick = scene().currentFrame().findUnitByExactName("stickman:stick");
        SpeechBubble bubble = (SpeechBubble) scene().currentFrame().findUnitByExactName("common:bubble");
        float cx = bubble.getBasePoint().x, cy = bubble.getBasePoint().y;
        drag(view, cx, cy, cx - 80, cy);
        assertEquals(stick, view.getActiveUnit());

        // scale: the scale handler dragged outwards
        UPoint h = stick.getScaleHandler().getPoints().get(0);
        float len = stick.findPointById(1).distance(stick.getBasePoint());
        drag(view, h.x, h.y, h.x + 40, h.y - 40);
        assertTrue("scale " + stick.mScale, stick.mScale > 1.2f);
        assertEquals(len * stick.mScale, stick.findPointById(1).distance(stick.getBasePoint()), 1f);

        // flip, transparency, order from the properties panel
        click(main, R.id.main_btn_props);
        float handDx = stick.findPointById(4).x - stick.getBasePoint().x;
        click(main, R.id.prop_flip);
        assertTrue(stick.isFlipped());
        assertEquals(-handDx, stick.findPointById(4).x - stick.getBasePoint().x, 0.5f);
        click(main, R.id.prop_set_opacity);
        ((SeekBar) main.findViewById(R.id.prop_opacity_bar)).setProgress(40);
        assertEquals(0.4f, stick.getAlpha(), 0.01f);
        click(main, R.id.prop_rearrange_up);
        assertEquals(bubble, scene().currentFrame().getUnits().get(0));

        // the bubble: text, colour (PickerFragment), font (FontFragment)
        tap(view, cx, cy);
        assertEquals(bubble, view.getActiveUnit());
        click(main, R.id.prop_set_text);
        AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) text.findViewById(R.id.bubble_text)).setText("Hello there");
        assertEquals("Hello there", bubble.getText());
        text.findViewById(R.id.bubble_color).performClick();
        idle();
        android.app.DialogFragment picker = (android.app.DialogFragment) main.getFragmentManager()
                .findFragmentByTag(UnitPropertiesFragment2.ACTION_PICKED_TEXT_COLOR);
        all(picker.getDialog().getWindow().getDecorView(), v -> Integer.valueOf(Color.RED).equals(v.getTag()), new ArrayList<>()).get(0).performClick();
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.RED, bubble.getColor());
        text.findViewById(R.id.bubble_font).performClick();
        idle();
        ListView fonts = (ListView) main.getFragmentManager().findFragmentByTag("font").getView();
        fonts.performItemClick(null, 3, 3);
        idle();
        assertEquals(FontFragment.FONTS[3], bubble.getTypeface());
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // states: the second state, then the states animated (UnitAnimationFragment)
        click(main, R.id.prop_set_states);
        ListView states = (ListView) main.findViewById(R.id.prop_states_list);
        assertEquals(3, states.getAdapter().getCount());
        states.performItemClick(null, 1, 1);
        assertEquals(1, bubble.mAssetsState);
        states.performItemClick(null, 2, 2);
        idle();
        View anim = main.getSupportFragmentManager().findFragmentByTag("animate").getView();
        ((CheckBox) all(anim, v -> v instanceof CheckBox, new ArrayList<>()).get(0)).setChecked(true);
        find(anim, main.getString(android.R.string.ok)).performClick();
        idle();
        assertTrue(scene().mUnitAnimations.containsKey("common:bubble"));

        // saved from the drawer, then read again
        click(main, R.id.main_sidebar_save);
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) all(save.getWindow().getDecorView(), v -> v instanceof EditText, new ArrayList<>()).get(0)).setText("props_test");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Scene loaded = SceneManager.getInstance().getSceneFromPath(StickmanApp.getSaveArchiveName("props_test"));
        Unit ls = loaded.getFrameByIndex(0).findUnitByExactName("stickman:stick");
        SpeechBubble lb = (SpeechBubble) loaded.getFrameByIndex(0).findUnitByExactName("common:bubble");
        assertTrue(ls.isFlipped());
        assertEquals(stick.mScale, ls.mScale, 0.01f);
        assertEquals(0.4f, ls.getAlpha(), 0.01f);
        assertEquals(stick.findPointById(4).x, ls.findPointById(4).x, 1f);
        assertTrue(ls.getArrange() > lb.getArrange());
        assertEquals("Hello there", lb.getText());
        assertEquals(Color.RED, lb.getColor());
        assertEquals(FontFragment.FONTS[3], lb.getTypeface());
        assertEquals(1, lb.mAssetsState);
        assertTrue(loaded.mUnitAnimations.containsKey("common:bubble"));
    }
}
