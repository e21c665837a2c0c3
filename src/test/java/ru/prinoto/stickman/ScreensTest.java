package ru.prinoto.stickman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.BonePainter;
import ru.prinoto.stickman.editor2.DrawingSurface;
import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.CommandsHeap;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.skeleton.PurchaseMigrateActivity;
import ru.prinoto.stickman.editor2.vector.State;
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

    /** The painter draws the shape being edited over the others, and nothing else on them. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void painterShowsTheShapesWithoutTheirIndexNumbers() throws Exception {
        HostLoop.launch();
        State.sInstance.initPureStack();
        List<BaseCommand> shapes = new LinkedList<BaseCommand>();
        for (int x = 5; x < 120; x += 60) {
            BezierCurve square = new BezierCurve(Color.BLUE, Color.BLUE, 2);
            for (int[] p : new int[][]{{x, 40}, {x + 50, 40}, {x + 50, 140}, {x, 140}}) {
                square.addPoint(new BezierPoint(p[0], p[1]));
            }
            square.setClosed(true);
            square.updatePath(true);
            shapes.add(new BezierCommand(square));
        }
        CommandsHeap.sCommands.put(7, shapes);
        Activity painter = start(BonePainter.class, new Intent().putExtra(BonePainter.EXTRA_EDGE_ID, 7).putExtra(BonePainter.EXTRA_HEAP_ID, 7));
        ToolsManager.getCurrentTool().startEditCommand(shapes.get(1));
        View surface = painter.findViewById(com.lansatro.fingerpaint.R.id.surface);
        assertTrue(AnimatorMediaTest.pixels(surface, c -> c == Color.BLUE) > 9000);
        assertEquals(0, AnimatorMediaTest.redPixels(surface));
    }

    private static Activity start(Class<? extends Activity> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(StickmanApp.sInstance, cls)).setup().get();
    }

    private static int level(Activity a, int id) {
        return ((LevelListDrawable) ((ImageButton) a.findViewById(id)).getDrawable()).getLevel();
    }
}
