package ru.prinoto.stickman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.lansatro.animation2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.prinoto.stickman.editor2.BonePainter;
import ru.prinoto.stickman.editor2.DrawingSurface;
import ru.prinoto.stickman.editor2.skeleton.PurchaseMigrateActivity;
import ru.prinoto.stickman.widgets.WhatsNewFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens nothing in the app starts, started directly. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void screensStartedDirectlyShowTheirContent() throws Exception {
        HostLoop.launch();

        File movie = new File(StickmanApp.INTERNAL_MOVIES, "clip.mp4");
        movie.createNewFile();
        Activity video = start(VideoPlayer.class, new Intent().putExtra(VideoPlayer.FILE_TO_PLAY, movie.getPath()));
        VideoView vv = (VideoView) video.findViewById(R.id.video_view);
        assertEquals(Uri.fromFile(movie).toString(), shadowOf(vv).getVideoURIString());
        assertEquals(View.GONE, video.findViewById(R.id.video_controls).getVisibility());
        shadowOf(vv).getOnCompletionListener().onCompletion(null);
        video.findViewById(R.id.video_share).performClick();
        Intent send = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.fromFile(movie), send.getParcelableExtra(Intent.EXTRA_STREAM));

        Activity help = start(Help.class, new Intent());
        assertTrue(((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0) instanceof WebView);

        FragmentActivity test = (FragmentActivity) start(TestActivity.class, new Intent());
        assertTrue(HelpTest.textsOf(test.getWindow().getDecorView()).contains(test.getString(R.string.whats_new_body)));
        assertTrue(test.getSupportFragmentManager().findFragmentById(R.id.gift_id) instanceof WhatsNewFragment);

        assertFalse(start(SavedChooser2.class, new Intent()).isFinishing());

        Activity crop = start(BgCropActivity2.class, new Intent()
                .putExtra("w", 200).putExtra("h", 100).putExtra(BgCropActivity2.EXTRA_EMBEDDED, ":field"));
        assertFalse(crop.isFinishing());
        crop.findViewById(R.id.bg_apply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(new File(shadowOf(crop).getResultIntent().getStringExtra("bm")).length() > 0);

        Activity painter = start(BonePainter.class, new Intent());
        assertTrue(painter.findViewById(com.lansatro.fingerpaint.R.id.surface) instanceof DrawingSurface);
        assertEquals(0, level(painter, com.lansatro.fingerpaint.R.id.tool_sel));
        assertEquals(1, level(painter, com.lansatro.fingerpaint.R.id.tool_bezier));

        start(PurchaseMigrateActivity.class, new Intent());
        assertEquals("no stickman", ShadowToast.getTextOfLatestToast());
    }

    private static Activity start(Class<? extends Activity> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(StickmanApp.sInstance, cls)).setup().get();
    }

    private static int level(Activity a, int id) {
        return ((LevelListDrawable) ((ImageButton) a.findViewById(id)).getDrawable()).getLevel();
    }
}
