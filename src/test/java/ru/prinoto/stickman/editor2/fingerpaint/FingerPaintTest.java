package ru.prinoto.stickman.editor2.fingerpaint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ru.prinoto.stickman.HostLoop;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.background.BgAnimatorActivity2;
import ru.prinoto.stickman.background.BgChooserFragment;
import ru.prinoto.stickman.editor2.VectorCropActivity;
import ru.prinoto.stickman.editor2.fingerpaint.commands.BitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.EraseCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.skeleton.BonePicture;
import ru.prinoto.stickman.editor2.skeleton.BonesGalleryFragment;
import ru.prinoto.stickman.editor2.skeleton.SkeletonActivity;
import ru.prinoto.stickman.editor2.skeleton.UnitDrawingScene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FingerPaint's jobs: draw a bone picture (3), crop a photo into it (4), draw a background (7). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerPaintTest {

    private static long sTime = 1000;
    private static final Bitmap FRAME = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
    private static final List<ActivityController<?>> sOpen = new ArrayList<ActivityController<?>>();

    /** animator -> editor landing -> new figure -> bones gallery "+" -> FingerPaint */
    static Activity[] openFingerPaintFromAnimator(Activity main) throws Exception {
        main.findViewById(com.lansatro.animation2.R.id.main_sidebar_constr).performClick();
        Activity landing = start(main);
        landing.findViewById(R.id.land_editor_new_cont).performClick();
        SkeletonActivity skel = (SkeletonActivity) start(landing);
        BonesGalleryFragment gallery = (BonesGalleryFragment) skel.getSupportFragmentManager().findFragmentById(R.id.bones_list);
        RecyclerView list = find(gallery.getView(), RecyclerView.class);
        find(list, ImageButton.class).performClick();
        return new Activity[] {skel, start(skel)};
    }

    static Activity start(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        sOpen.add(0, c);
        idle();
        return c.get();
    }

    /** the editor screens go away after a test, as Android destroys them (their broadcast receivers go too) */
    @After
    public void destroyScreens() {
        for (ActivityController<?> c : sOpen) {
            c.pause().stop().destroy();
        }
        sOpen.clear();
        BitmapUtils.sUtilDir = null; // the next test is a new process
    }

    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static FingerDrawView drawView(Activity fp) {
        return (FingerDrawView) ((FrameLayout) fp.findViewById(R.id.raster_frame)).getChildAt(0);
    }

    /** one finger stroke through the points {x0,y0,x1,y1,...} */
    static void stroke(View v, float... xy) {
        sTime += 1000;
        long down = sTime;
        touch(v, down, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(v, down, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(v, down, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    private static void touch(View v, long down, int action, float x, float y) {
        sTime += 20;
        MotionEvent e = MotionEvent.obtain(down, sTime, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
        // a frame passes between touch events: the view draws itself, as on a device
        v.draw(new Canvas(FRAME));
    }

    /** two fingers: the second moves from (x1,y1) to (x2,y2) while the first stays at (x0,y0) */
    private static void twoFingers(View v, float x0, float y0, float x1, float y1, float x2, float y2) {
        sTime += 1000;
        long down = sTime;
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[0].id = 0;
        pp[1].id = 1;
        touch(v, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 0; i <= 6; i++) {
            float t = Math.min(i, 5) / 5f;
            MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            pc[0].x = x0;
            pc[0].y = y0;
            pc[1].x = x1 + (x2 - x1) * t;
            pc[1].y = y1 + (y2 - y1) * t;
            pc[0].pressure = pc[1].pressure = pc[0].size = pc[1].size = 1;
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : i == 6 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            sTime += 20;
            MotionEvent e = MotionEvent.obtain(down, sTime, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
            idle();
        }
        touch(v, down, MotionEvent.ACTION_UP, x0, y0);
    }

    private static PathCommand last(CommandsQueue q) {
        return (PathCommand) q.mList.getLast();
    }

    @Test
    public void drawsABonePictureWithTheToolsAndAppliesItToTheFigure() throws Exception {
        Activity[] screens = openFingerPaintFromAnimator(HostLoop.launch());
        SkeletonActivity skel = (SkeletonActivity) screens[0];
        FingerPaint fp = (FingerPaint) screens[1];
        int picId = fp.getIntent().getBundleExtra("pic_archive").getInt(FingerPaint.EXTRA_BONEPIC_ID);
        FingerDrawView v = drawView(fp);
        int blue = 0xff1e88e5;

        // brush (the tool on start) in the remembered orange
        int base = v.mCommandsQueue.size();
        stroke(v, 100, 200, 130, 205, 160, 200, 200, 210);
        assertEquals(base + 1, v.mCommandsQueue.size());
        assertEquals(FingerPaint.DRAW_MODE.BRUSH, last(v.mCommandsQueue).mMode);
        assertEquals(0xffff9a10, last(v.mCommandsQueue).mBezierCurve.mStrokeColor);

        // a palette colour, then fill a closed area
        fp.getWindow().getDecorView().findViewWithTag(blue).performClick();
        idle();
        fp.findViewById(R.id.raster_fill).performClick();
        stroke(v, 120, 240, 180, 240, 180, 280, 120, 280, 121, 245);
        PathCommand fill = last(v.mCommandsQueue);
        assertTrue(fill.mBezierCurve.isClosed());
        assertEquals(blue, fill.mBezierCurve.mFillColor);

        // rectangle, circle and a wider half-transparent line
        fp.findViewById(R.id.raster_square).performClick();
        stroke(v, 130, 150, 160, 170, 190, 190);
        RectF sq = last(v.mCommandsQueue).getBB(false);
        assertEquals(60, sq.width(), 1);
        assertEquals(40, sq.height(), 1);
        fp.findViewById(R.id.raster_circle).performClick();
        stroke(v, 160, 330, 175, 330, 190, 330);
        assertEquals(60, last(v.mCommandsQueue).getBB(false).width(), 2);
        assertTrue(last(v.mCommandsQueue).mBezierCurve.isClosed());
        ((SeekBar) fp.findViewById(R.id.seek_brush_width)).setProgress(18);
        ((SeekBar) fp.findViewById(R.id.seek_brush_opacity)).setProgress(128);
        fp.findViewById(R.id.raster_line).performClick();
        stroke(v, 60, 100, 100, 110, 140, 120);
        PathCommand line = last(v.mCommandsQueue);
        assertEquals(24, line.mBezierCurve.mStrokeWidth, 0.01);
        assertEquals(128, line.mBezierCurve.mStrokeColor >>> 24);
        assertEquals(base + 5, v.mCommandsQueue.size());

        // eyedropper on the blue fill gives blue back to the brush
        fp.getWindow().getDecorView().findViewWithTag(0xff000000).performClick();
        idle();
        assertEquals(0xff000000, v.mBrushColor);
        fp.findViewById(R.id.raster_cpicker).performClick();
        stroke(v, 150, 262);
        idle();
        assertEquals(blue, v.mBrushColor);
        assertEquals(base + 5, v.mCommandsQueue.size());

        // eraser, then undo takes the eraser stroke away
        fp.findViewById(R.id.raster_erase).performClick();
        stroke(v, 120, 260, 150, 262, 180, 265);
        assertTrue(v.mCommandsQueue.mList.getLast() instanceof EraseCommand);
        fp.findViewById(R.id.raster_undo).performClick();
        assertEquals(base + 5, v.mCommandsQueue.size());

        // move, rotate (a quarter turn) and scale (fingers apart) everything drawn
        fp.findViewById(R.id.raster_move).performClick();
        RectF before = v.mCommandsQueue.getCommandsBB(false);
        stroke(v, 100, 100, 105, 103, 110, 105);
        RectF moved = v.mCommandsQueue.getCommandsBB(false);
        assertEquals(before.left + 10, moved.left, 0.5);
        assertEquals(before.top + 5, moved.top, 0.5);
        twoFingers(v, 100, 300, 200, 300, 100, 400);
        RectF turned = v.mCommandsQueue.getCommandsBB(false);
        assertEquals(moved.width(), turned.height(), 3);
        assertEquals(moved.height(), turned.width(), 3);
        twoFingers(v, 20, 300, 220, 300, 310, 300);
        float grown = v.mCommandsQueue.getCommandsBB(false).width() / turned.width();
        assertTrue("" + grown, grown > 1.05f && grown <= Math.sqrt(290 / 200.0) + 0.01);

        // a second state copies the first; a stroke goes to it only
        fp.findViewById(R.id.toggle_states_sett).performClick();
        ViewGroup row = (ViewGroup) find(fp.findViewById(R.id.states_cont), Button.class).getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
        idle();
        assertEquals(2, row.getChildCount() - 1);
        fp.findViewById(R.id.raster_brush).performClick();
        stroke(v, 50, 50, 90, 60, 130, 50);
        assertEquals(base + 6, v.mCommandsQueue.size());

        // apply: the picture with both states comes back to the figure editor
        fp.findViewById(R.id.do_create_item).performClick();
        idle();
        assertTrue(fp.isFinishing());
        // the transfer archive goes to the app's temp dir, not to the process's working dir ("/" on a device)
        assertFalse(new File("picture.zip").exists());
        BonePicture pic = UnitDrawingScene.getInstance().getPictureById(picId, false);
        assertNotNull(pic);
        assertEquals(2, pic.mFrames.size());
        int[] sizes = new int[2];
        int i = 0;
        for (BonePicture.PictureFrame f : pic.mFrames.values()) {
            assertTrue(f.mBitmap.getWidth() > 50 && f.mBitmap.getHeight() > 50);
            sizes[i++] = f.mCommands.size();
        }
        assertEquals(2 * base + 11, sizes[0] + sizes[1]);
        RecyclerView list = find(skel.findViewById(R.id.bones_list), RecyclerView.class);
        assertEquals(2, list.getAdapter().getItemCount());

        // a long press on its thumb opens it again with its states; a stroke more comes back to it
        list.findViewById(R.id.item_view).performLongClick();
        FingerPaint edit = (FingerPaint) start(skel);
        assertEquals(FingerPaint.ACTION_EDIT_PICTURE, edit.getIntent().getAction());
        FingerDrawView v2 = drawView(edit);
        assertEquals(base + 5, v2.mCommandsQueue.size());
        assertEquals(v.mEdgeLength, v2.mEdgeLength); // the bone's guide line is as long as when it was drawn
        stroke(v2, 60, 300, 100, 320, 140, 300);
        edit.findViewById(R.id.do_create_item).performClick();
        idle();
        pic = UnitDrawingScene.getInstance().getPictureById(picId, false);
        assertEquals(2, pic.mFrames.size());
        assertEquals(2 * base + 12, pic.mFrames.get(0).mCommands.size() + pic.mFrames.get(1).mCommands.size());
    }

    @Test
    public void cropsAPhotoAlongADrawnOutlineIntoTheBonePicture() throws Exception {
        FingerPaint fp = (FingerPaint) openFingerPaintFromAnimator(HostLoop.launch())[1];
        FingerDrawView v = drawView(fp);
        fp.findViewById(R.id.raster_cut).performClick();
        Activity crop = start(fp);
        assertEquals(VectorCropActivity.class, crop.getClass());

        // the gallery hands over a red 200x100 photo
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        File photo = new File(crop.getCacheDir(), "photo.png");
        Bitmap red = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        red.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();

        // a triangle drawn around the middle of the photo, then Done
        View cropView = ((ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        stroke(cropView, 60, 180, 160, 180, 260, 180, 160, 290, 60, 180);
        crop.findViewById(R.id.do_create_item).performClick();
        Activity setup = start(crop);

        // the setup screen hands the piece back to FingerPaint as a picture command over the bone
        int before = v.mCommandsQueue.size();
        setup.findViewById(R.id.do_create_item).performClick();
        idle();
        assertEquals(before + 1, v.mCommandsQueue.size());
        BitmapCommand piece = (BitmapCommand) v.mCommandsQueue.mList.getLast();
        Bitmap b = piece.mBitmap;
        assertEquals(v.mEdgeLength, b.getWidth(), 2); // the piece reaches over the bone's guide line
        assertEquals(69, b.getHeight(), 4);
        assertEquals(Color.RED, b.getPixel(b.getWidth() / 2, 3));
        assertEquals(0, Color.alpha(b.getPixel(2, b.getHeight() - 3)));
        RectF bb = piece.getBB(false);
        assertTrue(bb.toString(), bb.contains(1, 0) && bb.contains(99, 0));
    }

    @Test
    public void drawsABackgroundThatTheAnimatorOffersAndAFrameTakes() throws Exception {
        Activity main = HostLoop.launch();
        int bgCount = SceneManager.getAllBackgrounds().size();
        main.findViewById(com.lansatro.animation2.R.id.main_sidebar_bg).performClick();
        BgAnimatorActivity2 bgs = (BgAnimatorActivity2) start(main);
        if (bgs.getSupportFragmentManager().findFragmentByTag("bg") == null) {
            bgs.findViewById(com.lansatro.animation2.R.id.bg_choose_another).performClick();
            idle();
        }
        BgChooserFragment chooser = (BgChooserFragment) bgs.getSupportFragmentManager().findFragmentByTag("bg");
        chooser.getView().findViewById(com.lansatro.animation2.R.id.bg_draw).performClick();
        Intent draw = shadowOf(bgs).peekNextStartedActivityForResult().intent;
        FingerPaint fp = (FingerPaint) start(bgs);
        assertEquals(FingerPaint.ACTION_NEW_BG, fp.getIntent().getAction());

        // a blue filled area on the background, then apply
        FingerDrawView v = drawView(fp);
        fp.getWindow().getDecorView().findViewWithTag(0xff1e88e5).performClick();
        idle();
        fp.findViewById(R.id.raster_fill).performClick();
        stroke(v, 40, 40, 280, 40, 280, 400, 40, 400, 41, 45);
        fp.findViewById(R.id.do_create_item).performClick();
        assertTrue(fp.isFinishing());
        Intent result = shadowOf(fp).getResultIntent();
        String name = result.getStringExtra(FingerPaint.EXTRA_NAME);
        File zip = new File(result.getStringExtra(FingerPaint.EXTRA_PATH));
        assertEquals(new File(StickmanApp.CUSTOM_BG_DIR, name + ".zip"), zip);
        assertTrue(com.lansatro.commons.utils.ZipUtils.hasFile(zip.getAbsolutePath(), "bg.svg"));
        assertTrue(SceneManager.getAllBackgrounds().contains("usermade:" + name));

        // the chooser gets the result, renders the background for the scene and the animator offers it
        shadowOf(bgs).receiveResult(draw, Activity.RESULT_OK, result);
        View list = bgs.findViewById(com.lansatro.animation2.R.id.recycle_list_cont);
        String taken = null;
        for (long end = System.currentTimeMillis() + 10000; taken == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            idle();
            List<ImageView> thumbs = new ArrayList<ImageView>();
            collect(list, thumbs);
            for (ImageView thumb : thumbs) {
                thumb.performClick();
                String bg = SceneManager.getInstance().getCurrentScene().currentFrame().getBg();
                if (bg.startsWith("usermade:" + name)) {
                    taken = bg;
                    break;
                }
            }
        }
        assertNotNull("the drawn background is not offered", taken);

        // a bone picture drawn later in the editor keeps to the app's temp dir: no other new background
        FingerPaint bone = (FingerPaint) openFingerPaintFromAnimator(main)[1];
        stroke(drawView(bone), 100, 200, 160, 210);
        bone.findViewById(R.id.do_create_item).performClick();
        idle();
        assertEquals(bgCount + 1, SceneManager.getAllBackgrounds().size());
    }

    private static void collect(View v, List<ImageView> out) {
        if (v instanceof ImageView && ((ImageView) v).getScaleType() == ImageView.ScaleType.FIT_XY) {
            out.add((ImageView) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
