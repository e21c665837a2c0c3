package ru.prinoto.stickman;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.lansatro.animation2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import ru.prinoto.stickman.share.gif.AnimatedGifEncoder;
import ru.prinoto.stickman.share.gif.GifPlayerActivity2;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.vp.ProcessingControlService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** Share -> GIF: the service renders every second movie frame (5 s at most) at the scene's size; the notification opens the player. */
    @Test
    public void shareAsGifWritesTheSceneFramesAndThePlayerShowsIt() throws Exception {
        Activity main = HostLoop.launch();
        Scene scene = SceneManager.getInstance().getCurrentScene();
        int movieFrames = scene.generateMovie(null).getFramesNumber();

        assertEquals("format_gif", pickFormat(main, 1).getStringExtra("format"));
        HostLoop.settle(main);
        Notification done = awaitNotification();
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        File gif = new File(open.getStringExtra("gif_path"));

        ImageReader reader = readGif(java.nio.file.Files.readAllBytes(gif.toPath()));
        assertEquals((Math.min(300, movieFrames) + 1) / 2, reader.getNumImages(true));
        assertEquals(scene.mSize.w, reader.getWidth(0));
        assertEquals(scene.mSize.h, reader.getHeight(0));

        done.contentIntent.send();
        Activity player = HostLoop.settle(main);
        assertEquals(GifPlayerActivity2.class, player.getClass());
        assertEquals(1, ((ViewGroup) player.findViewById(R.id.store_gif_frame)).getChildCount());
    }

    /** Share -> video: the frames are written as JPEGs and the ffmpeg command goes to ProcessingControlService (native ffmpeg stops here). */
    @Test
    public void shareAsVideoWritesTheFramesAndHandsTheCommandOn() throws Exception {
        Activity main = HostLoop.launch();
        int movieFrames = SceneManager.getInstance().getCurrentScene().generateMovie(null).getFramesNumber();

        Intent service = pickFormat(main, 0);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // run as the host would, but by hand: the host would go on into vp.ProcessingService, whose native ffmpeg isn't built
        org.robolectric.Robolectric.buildService(ru.prinoto.stickman.share.FramesGeneratorService.class, service)
                .create().startCommand(0, 1);
        Intent proc = null;
        for (long end = System.currentTimeMillis() + 60000; proc == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            proc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(proc);
        assertEquals(ProcessingControlService.class.getName(), proc.getComponent().getClassName());
        String cmd = proc.getStringArrayExtra("commands")[0];
        assertTrue(cmd, cmd.contains("frame%03d.jpeg") && cmd.endsWith(".mp4"));
        String[] jpegs = new File(StickmanApp.INTERNAL_TEMP_GENERATE).list();
        assertEquals(movieFrames - 1, jpegs.length - 1); // from the frame after the current one, and .nomedia
    }

    /** The encoder's LZW stream (many colours, table resets) decodes back to the frames it was given. */
    @Test
    public void gifEncoderOutputReadsBackWithItsColours() throws Exception {
        int w = 97, h = 61;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AnimatedGifEncoder e = new AnimatedGifEncoder();
        e.setQuality(80);
        e.setFrameRate(30);
        assertTrue(e.start(out));
        int[][] frames = new int[3][w * h];
        for (int f = 0; f < 3; f++) {
            for (int i = 0; i < w * h; i++) {
                int x = i % w, y = i / w;
                frames[f][i] = 0xff000000 | ((x * 8 + f * 40) & 0xf8) << 16 | ((y * 4) & 0xf8) << 8 | ((x * y + f) % 7) * 32;
            }
            assertTrue(e.addFrame(Bitmap.createBitmap(frames[f], w, h, Bitmap.Config.ARGB_8888)));
        }
        assertTrue(e.finish());
        assertTrue(!e.addFrame(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));

        ImageReader reader = readGif(out.toByteArray());
        assertEquals(3, reader.getNumImages(true));
        for (int f = 0; f < 3; f++) {
            java.awt.image.BufferedImage img = reader.read(f);
            assertEquals(w, img.getWidth());
            assertEquals(h, img.getHeight());
            for (int i = 0; i < w * h; i += 13) {
                int a = img.getRGB(i % w, i / w), b = frames[f][i];
                for (int s = 0; s < 24; s += 8) {
                    assertTrue("frame " + f + " pixel " + i, Math.abs(((a >> s) & 0xff) - ((b >> s) & 0xff)) <= 40);
                }
            }
        }
    }

    /** Clicks the drawer's share button and the format in ShareFragment's list; returns the service intent (left queued). */
    static Intent pickFormat(Activity main, int which) throws Exception {
        main.findViewById(R.id.main_sidebar_share).performClick();
        HostLoop.settle(main);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(which);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertNotNull(service);
        return service;
    }

    private static Notification awaitNotification() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (n.contentIntent != null) {
                    return n;
                }
            }
        }
        throw new AssertionError("no notification");
    }

    private static ImageReader readGif(byte[] data) throws Exception {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(in);
        return reader;
    }
}
