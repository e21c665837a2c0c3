package ru.prinoto.stickman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.ui.FullscreenHint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import ru.prinoto.stickman.editor2.help.EditorHelpDialog;
import ru.prinoto.stickman.editor2.skeleton.SkeletonActivity;
import ru.prinoto.stickman.help.HtmlTutorial;
import ru.prinoto.stickman.help.TutorialActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void animatorHintTipsAndTheZippedHtmlTutorial() throws Exception {
        Activity main = HostLoop.launch();
        assertTrue(TipsList.shouldShow(TipsList.MAIN_PLAY));

        main.findViewById(R.id.btn_fwd).performClick();
        main.findViewById(R.id.btn_fwd).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FullscreenHint hint = (FullscreenHint) main.findViewById(R.id.fs_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertTrue(textsOf(hint).contains(main.getString(R.string.tips_watch_cartoon)));
        assertFalse(TipsList.shouldShow(TipsList.MAIN_PLAY));

        hint.mDoNotShow.performClick();
        assertEquals(View.GONE, hint.getVisibility());
        assertFalse(TipsList.shouldShow(TipsList.MAIN_INSERT));

        main.findViewById(R.id.main_sidebar_tutorials).performClick();
        AlertDialog tutorials = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.tutorials), shadowOf(tutorials).getTitle().toString());
        tutorials.findViewById(R.id.do_watch_tut_1).performClick();
        Activity html = HostLoop.settle(main);
        assertEquals(HtmlTutorial.class, html.getClass());
        File page = new File(StickmanApp.EXTERNAL_UTIL, "editor_tutorial_en/editor_tutorial_en.html");
        assertTrue(page.length() > 0);
        WebView wv = (WebView) ((android.view.ViewGroup) html.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(android.net.Uri.fromFile(page).toString(), shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void editorShowsItsHelpFirstAndTheTutorialsOnItsHelpButton() throws Exception {
        Activity main = HostLoop.launch();
        main.findViewById(R.id.main_sidebar_constr).performClick();
        Activity landing = HostLoop.settle(main);
        landing.findViewById(R.id.land_editor_new_cont).performClick();
        FragmentActivity editor = (FragmentActivity) HostLoop.settle(landing);

        assertEquals(SkeletonActivity.class, editor.getClass());
        assertTrue(editor.getSupportFragmentManager().findFragmentByTag("help") instanceof EditorHelpDialog);
        AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(com.lansatro.fingerpaint.R.string.editor_help_title), shadowOf(help).getTitle().toString());

        editor.findViewById(com.lansatro.fingerpaint.R.id.editor_help).performClick();
        AlertDialog tutorials = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.tutorials), shadowOf(tutorials).getTitle().toString());
        assertEquals(View.VISIBLE, tutorials.findViewById(R.id.do_watch_tut_2).getVisibility());
    }

    @Test
    public void introTutorialPagesThroughAndSkipsToTheLanding() throws Exception {
        HostLoop.launch();
        Activity tut = Robolectric.buildActivity(TutorialActivity.class).setup().get();

        ViewPager pager = (ViewPager) tut.findViewById(com.lansatro.newvp.R.id.pager2);
        assertEquals(7, pager.getAdapter().getCount());
        assertTrue(textsOf(pager).contains(tut.getString(R.string.intro_welcome_1)));
        View skip = tut.findViewById(com.lansatro.newvp.R.id.tut_skip);
        pager.setCurrentItem(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, skip.getVisibility());
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        skip.performClick();
        Intent next = shadowOf(tut).getNextStartedActivity();
        assertEquals(NewLandingActivity3.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(NewLandingActivity3.EXTRA_FIRST_LAUNCH, false));
    }

    static String textsOf(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        String all = "";
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            all += textsOf(((android.view.ViewGroup) v).getChildAt(i));
        }
        return all;
    }
}
