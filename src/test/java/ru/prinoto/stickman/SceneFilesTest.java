package ru.prinoto.stickman;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.lansatro.animation2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SceneFilesTest {

    static Activity landing() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong(NewLandingActivity3.PREF_FIRST_LAUNCH, 1).commit();
        return HostLoop.launch();
    }

    /** The saved list's item (its label's parent) for a scene name, or null. */
    static View savedItem(Activity landing, String name) {
        List<View> labels = new ArrayList<View>();
        AnimatorMediaTest.collect(landing.getWindow().getDecorView(), TextView.class, labels);
        for (View v : labels) {
            if (v.getId() == R.id.saved_label && name.equals(((TextView) v).getText().toString())) {
                return (View) v.getParent();
            }
        }
        return null;
    }

    /** Frames, their backgrounds and moves, units and every point, as text. */
    static String describe(Scene s) {
        StringBuilder b = new StringBuilder("w" + s.mSize.w + " h" + s.mSize.h + " i" + s.mInterframesNum + "\n");
        for (Frame f : s.getFrames()) {
            b.append(f.getBg()).append(' ').append(f.mBgMove).append(' ').append(f.mCameraMove).append('\n');
            for (Unit u : f.getUnits()) {
                b.append(' ').append(u.getName()).append(" s").append(u.getScale()).append(" a").append(u.getAlpha())
                        .append(" f").append(u.mFlipped).append(':');
                for (UPoint p : u.getPoints()) {
                    b.append(' ').append(p.getId()).append('=').append(Math.round(p.x)).append(',').append(Math.round(p.y));
                }
                b.append('\n');
            }
        }
        return b.toString();
    }

    @Test
    public void aSavedSceneOpensTheSameAndTheListSharesAndDeletesIt() throws Exception {
        Activity landing = landing();
        savedItem(landing, "demo_wave").performClick();
        Activity main = HostLoop.settle(landing);
        assertEquals(MainActivity2.class, main.getClass());
        String before = describe(SceneManager.getInstance().getCurrentScene());
        assertTrue(before, before.contains("stickman:stick"));

        File saved = AnimatorMediaTest.saveAs(main, "round_trip");
        assertTrue(saved.exists());
        View item = savedItem(landing, "round_trip");
        SceneManager.getInstance().loadEmptyScene();
        item.performClick();
        assertEquals(MainActivity2.class, HostLoop.settle(landing).getClass());
        assertEquals(before, describe(SceneManager.getInstance().getCurrentScene()));

        // the item's context menu: share, then delete
        item = savedItem(landing, "round_trip");
        item.performLongClick();
        RoboMenuItem share = new RoboMenuItem(2);
        share.setGroupId((Integer) item.getTag());
        landing.onContextItemSelected(share);
        Intent chooser = shadowOf(landing).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(saved.length(), shared.length());

        RoboMenuItem delete = new RoboMenuItem(1);
        delete.setGroupId((Integer) item.getTag());
        landing.onContextItemSelected(delete);
        assertFalse(saved.exists());
        HostLoop.settle(landing);
        assertEquals(null, savedItem(landing, "round_trip"));
    }
}
