package ru.prinoto.stickman;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchOpensTheIntroSceneInTheAnimator() throws Exception {
        Activity top = HostLoop.launch();

        assertTrue(HostLoop.assetsReady());
        assertEquals(MainActivity2.class, top.getClass());
        assertTrue(top.getIntent().getBooleanExtra(MainActivity2.EXTRA_FIRST_LAUNCH, false));
        Scene scene = SceneManager.getInstance().getCurrentScene();
        assertEquals(5, scene.getFramesNumber());
        assertEquals("stickman:stick", scene.getFrameByIndex(0).getUnits().get(0).getName().split("#")[0]);
    }

    @Test
    public void laterLaunchShowsTheTabsAndTheSavedDemoScenes() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong(NewLandingActivity3.PREF_FIRST_LAUNCH, 1).commit();
        Activity top = HostLoop.launch();

        assertEquals(NewLandingActivity3.class, top.getClass());
        assertEquals(View.GONE, top.findViewById(com.lansatro.animation2.R.id.first_launch_loader).getVisibility());
        assertEquals(3, ((ViewPager) top.findViewById(com.lansatro.animation2.R.id.landing_pager)).getAdapter().getCount());
        List<String> labels = new ArrayList<String>();
        collectTexts(top.getWindow().getDecorView(), com.lansatro.animation2.R.id.saved_label, labels);
        assertTrue(labels.toString(), labels.contains("demo_wave"));
    }

    @Test
    public void thePackFigureIsInTheManifest() throws Exception {
        HostLoop.launch();

        Manifest.Item stick = Manifest.getInstance().findItemByFullName("stickman:stick");
        assertNotNull(stick);
        assertTrue(Manifest.getInstance().getPack("stickman").mItems.contains(stick));
    }

    static void collectTexts(View v, int id, List<String> out) {
        if (v.getId() == id) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }
}
