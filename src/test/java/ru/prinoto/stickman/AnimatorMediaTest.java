package ru.prinoto.stickman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.ZipUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.audio.SoundMakerActivity;
import ru.prinoto.stickman.background.BgAnimatorActivity2;
import ru.prinoto.stickman.background.BgChooserFragment;
import ru.prinoto.stickman.camera.CameraAnimatorActivity;
import ru.prinoto.stickman.editor2.CroppedSetupActivity;
import ru.prinoto.stickman.editor2.VectorCropActivity;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.widget2.VariableSpeed;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Face;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.PreviewWidget;
import ru.prinoto.stickman.widgets.RangeOpsFragment;
import ru.prinoto.stickman.widgets.StickmanView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The animator's media jobs: face, background, camera, sound, play and variable speed. */
@RunWith(RobolectricTestRunner.class)
public class AnimatorMediaTest {

    /** Opens the animator (first launch: the intro scene) and clicks a sidebar item; returns the activity on top. */
    static Activity fromAnimator(int sidebarId) throws Exception {
        Activity main = HostLoop.launch();
        assertEquals(MainActivity2.class, main.getClass());
        main.findViewById(sidebarId).performClick();
        return HostLoop.settle(main);
    }

    static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static void pickRange(FragmentActivity a, int from, int to) throws Exception {
        HostLoop.settle(a);
        View v = ((RangeOpsFragment) a.getSupportFragmentManager().findFragmentByTag("range")).getView();
        ((NumberPicker) v.findViewById(R.id.numberPicker1)).setValue(from);
        ((NumberPicker) v.findViewById(R.id.numberPicker2)).setValue(to);
        v.findViewById(R.id.ok).performClick();
    }

    /** The adapter's own item (the bg string) at a position of a RecyclerView inside the given container. */
    static String bgAt(View container, int pos) throws Exception {
        RecyclerView rv = (RecyclerView) ((ViewGroup) container).getChildAt(0);
        Method m = rv.getAdapter().getClass().getMethod("getItem", int.class);
        m.setAccessible(true);
        return (String) m.invoke(rv.getAdapter(), pos);
    }

    static View bgView(View container, String bg) throws Exception {
        List<View> items = new ArrayList<View>();
        collect(container, ImageView.class, items);
        for (int i = 0; i < items.size(); i++) {
            if (bgAt(container, i).startsWith(bg)) {
                return items.get(i);
            }
        }
        throw new AssertionError("no " + bg);
    }

    static void collect(View v, Class<?> cls, List<View> out) {
        if (cls.isInstance(v)) {
            out.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), cls, out);
            }
        }
    }

    /** A photo file the gallery would hand back. */
    static File photo(String name, int color) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bm = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        bm.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        return photo;
    }

    static void drainStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // started by hand in the test (another app's screen)
        }
    }

    /** The screen as the user sees it, saved under target/screens/: the figure's torso is drawn over the background. */
    static void assertFigureOnTop(Activity top) throws Exception {
        View root = top.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        new File("target/screens").mkdirs();
        b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screens/" + top.getClass().getSimpleName() + ".png"));
        StickmanView view = (StickmanView) top.findViewById(R.id.scene_view);
        Unit u = view.getScene().currentFrame().getUnits().get(0);
        float[] p = {(u.getBasePoint().x + u.findPointById(1).x) / 2, (u.getBasePoint().y + u.findPointById(1).y) / 2};
        view.mMatrix.mapPoints(p);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int c = b.getPixel(at[0] + (int) p[0], at[1] + (int) p[1]);
        assertTrue(Integer.toHexString(c), Color.red(c) < 30 && Color.green(c) < 30 && Color.blue(c) < 30);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAddListShowsEachFiguresThumbnail() throws Exception {
        MainActivity2 main = AnimatorTest.newCartoon();
        main.findViewById(R.id.main_btn_insert).performClick();
        View items = main.findViewById(R.id.items_fragment);
        AnimatorTest.clickRow(items, "Stickman");
        ViewGroup row = (ViewGroup) AnimatorTest.find(items, "Stick figure").getParent().getParent();
        int dark = pixels(row.getChildAt(0), c -> Color.alpha(c) > 200 && Color.red(c) < 60);
        assertTrue("the stick figure's thumbnail is hidden", dark > 20);
    }

    /** The layout under the screen's buttons: a drag there passes the scene view and reaches the mover. */
    static View screen(Activity top) {
        return ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chosenBackgroundsAndAGalleryPictureBecomeTheFrameBackgroundAndMove() throws Exception {
        FragmentActivity top = (FragmentActivity) fromAnimator(R.id.main_sidebar_bg);
        assertEquals(BgAnimatorActivity2.class, top.getClass());
        Scene scene = SceneManager.getInstance().getCurrentScene();

        top.findViewById(R.id.bg_choose_another).performClick();
        HostLoop.settle(top);
        BgChooserFragment chooser = (BgChooserFragment) top.getSupportFragmentManager().findFragmentByTag("bg");
        // the nine common backgrounds and the park, each with its thumbnail
        List<View> thumbs = new ArrayList<View>();
        collect(chooser.getView().findViewById(R.id.rv_cont), ImageView.class, thumbs);
        assertEquals(10, thumbs.size());
        for (View t : thumbs) {
            assertTrue(((ImageView) t).getDrawable() != null);
        }

        chooser.getView().findViewById(R.id.bg_pick).performClick();
        Intent pick = shadowOf(top).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        drainStarted();
        shadowOf(top).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("wall.png", Color.BLUE))));
        HostLoop.settle(top);
        bgView(chooser.getView().findViewById(R.id.rv_cont), "usermade:").performClick();
        HostLoop.settle(top);
        bgView(top.findViewById(R.id.recycle_list_cont), "usermade:").performClick();
        String bg = scene.currentFrame().getBg();
        assertTrue(bg, bg.startsWith("usermade:"));
        assertTrue(BackgroundData.findArchiveOfUsermade(bg).exists());
        assertEquals("#ffffff", scene.getFrameByIndex(scene.getCurrentIndex() + 1).getBg());
        // then two of the app's own in turn
        for (String own : new String[] {"common:bigtree", "stickman:park"}) {
            bgView(chooser.getView().findViewById(R.id.rv_cont), own).performClick();
            HostLoop.settle(top);
            String made = "usermade:" + own.replace(':', '_');
            bgView(top.findViewById(R.id.recycle_list_cont), made).performClick();
            assertTrue(scene.currentFrame().getBg(), scene.currentFrame().getBg().startsWith(made));
        }
        // with "Apply to next frames" checked the next frame takes it too
        ((CompoundButton) top.findViewById(R.id.bg_apply_to_next)).setChecked(true);
        bgView(top.findViewById(R.id.recycle_list_cont), "usermade:common_bigtree").performClick();
        assertEquals(scene.currentFrame().getBg(), scene.getFrameByIndex(scene.getCurrentIndex() + 1).getBg());

        top.findViewById(R.id.close_bg_sidebar).performClick();
        assertFigureOnTop(top);
        drag(screen(top), 100, 100, 160, 130);
        assertEquals(60f, scene.currentFrame().mBgMove.translate[0], 0.01f);
        assertEquals(30f, scene.currentFrame().mBgMove.translate[1], 0.01f);

        // a long press pages the frames bar: to the last frame, then back to the first
        top.findViewById(R.id.btn_fwd).performLongClick();
        assertEquals(scene.getFramesNumber() - 1, scene.getCurrentIndex());
        top.findViewById(R.id.btn_back).performLongClick();
        assertEquals(0, scene.getCurrentIndex());
    }

    static int redPixels(View v) {
        return pixels(v, c -> Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60);
    }

    /** The number of pixels of the drawn view whose colour passes the test. */
    static int pixels(View v, IntPredicate which) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                n += which.test(b.getPixel(x, y)) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoFaceIsPutOnTheHeadAndSavedWithTheScene() throws Exception {
        MainActivity2 main = (MainActivity2) HostLoop.launch();
        Scene scene = SceneManager.getInstance().getCurrentScene();
        // select the figure from the units list, then its properties' face button
        main.findViewById(R.id.main_btn_props).performClick();
        List<View> thumbs = new ArrayList<View>();
        collect(main.findViewById(R.id.scene_fragment), ImageView.class, thumbs);
        for (View v : thumbs) {
            if (v.isLongClickable()) {
                v.performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Unit stick = main.mStickmanView.getActiveUnit();
        assertEquals(0, redPixels(main.mStickmanView));
        if (!main.findViewById(R.id.props_fragment).isShown()) {
            // the props button closes the list and opens the selected figure's properties
            main.findViewById(R.id.main_btn_props).performClick();
            main.findViewById(R.id.main_btn_props).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        main.findViewById(R.id.prop_face).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((SelectFaceFragment) main.getSupportFragmentManager().findFragmentByTag("faces")).getView()
                .findViewById(R.id.face_method_albums).performClick();

        // the crop screen asks the gallery for a photo, the finger outlines the face
        Intent cropIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity crop = Robolectric.buildActivity(VectorCropActivity.class, cropIntent).setup().get();
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("me.png", Color.RED))));
        View cropView = ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        cropView = ((ViewGroup) cropView).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        float cx = cropView.getWidth() / 2f, cy = cropView.getHeight() / 2f;
        cropView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 40, cy - 40, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, cx + 40, cy - 40, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, cx + 40, cy + 40, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx - 40, cy + 40, 0));
        drainStarted();
        crop.findViewById(R.id.do_create_item).performClick();
        Activity setup = HostLoop.settle(crop);
        assertEquals(CroppedSetupActivity.class, setup.getClass());
        setup.findViewById(R.id.do_create_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Face face = stick.getFace();
        assertTrue(face != null);
        assertEquals(face.mId, stick.mFaceId);
        assertTrue("red face pixels on the view", redPixels(main.mStickmanView) > 100);
        File saved = saveAs(main, "with_face");
        assertTrue(ZipUtils.getBitmap(saved.getPath(), "faces/" + face.mId + ".png").getWidth() > 0);
        Scene back = SceneManager.getInstance().getSceneFromPath(saved.getPath());
        Unit backStick = back.getFrameByIndex(scene.getCurrentIndex()).findUnitByExactName(stick.getName());
        assertEquals(face.mId, backStick.mFaceId);
        assertEquals(face.x_offset, backStick.getFace().x_offset);

        // a face from the predefined grid takes the photo's place
        ((SelectFaceFragment) main.getSupportFragmentManager().findFragmentByTag("faces")).getView()
                .findViewById(R.id.use_chuck).performClick();
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.predefined_faces)).performItemClick(null, 0, 0);
        assertTrue(stick.mFaceId != face.mId);
        assertEquals(stick.mFaceId, stick.getFace().mId);
    }

    @Test
    public void playShowsTheInterpolatedMovieFrameByFrame() throws Exception {
        Activity main = HostLoop.launch();
        Scene src = SceneManager.getInstance().getCurrentScene();
        main.findViewById(R.id.main_btn_play).performClick();
        Activity top = HostLoop.settle(main);
        assertEquals(FullPreviewOld.class, top.getClass());

        PreviewWidget preview = (PreviewWidget) top.findViewById(R.id.scene_preview);
        Scene movie = preview.getScene();
        assertTrue(movie.isMovie());
        assertEquals((src.getFramesNumber() - 1) * src.mInterframesNum, movie.getFramesNumber(), src.getFramesNumber());
        assertTrue(preview.getProgress() > 0);
    }

    @Test
    public void variableSpeedChangesTheMovieTiming() throws Exception {
        Activity main = HostLoop.launch();
        main.findViewById(R.id.main_sidebar_varspeeds).performClick();
        Activity top = HostLoop.settle(main);
        assertEquals(FullPreviewOld.class, top.getClass());
        PreviewWidget preview = (PreviewWidget) top.findViewById(R.id.scene_preview);
        int before = preview.getScene().getFramesNumber();

        // drag the curve's first point down (the surface is shifted as the speed bars are): the start plays slower
        BezierPoint first = ToolsManager.getCurrentTool().mCommand.mCurve.getPoints().get(0);
        float x = first.x + ((VariableSpeed) top.findViewById(R.id.varspeed)).X_OFFSET;
        drag(top.findViewById(R.id.surface), x, first.y, x, first.y + 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, top.findViewById(R.id.varspeed_apply).getVisibility());
        top.findViewById(R.id.varspeed_apply).performClick();

        Scene scene = SceneManager.getInstance().getCurrentScene();
        assertEquals(6f, scene.mPivotPoints[0].speedValue, 0.01f);
        assertEquals(1f, scene.mPivotPoints[1].speedValue, 0.01f);
        assertTrue(scene.generateMovie(null).getFramesNumber() > before + scene.mInterframesNum);
    }

    /** Saves through the sidebar's save button and its name prompt; returns the .ats file. */
    static File saveAs(Activity main, String name) throws Exception {
        main.findViewById(R.id.main_sidebar_save).performClick();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        List<View> edits = new ArrayList<View>();
        collect(prompt.getWindow().getDecorView(), EditText.class, edits);
        ((EditText) edits.get(0)).setText(name);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return new File(StickmanApp.getSaveArchiveName(name));
    }

    @Test
    public void chosenMusicOrARecordedVoiceIsSavedInTheSceneFileAndReadBack() throws Exception {
        // a device with a microphone (Constants.USE_VOICE_REC shows the voice button)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        Activity main = HostLoop.launch();
        main.findViewById(R.id.main_sidebar_audio).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        FragmentActivity top = (FragmentActivity) HostLoop.settle(main);
        assertEquals(SoundMakerActivity.class, top.getClass());

        View method = ((DialogFragment) top.getSupportFragmentManager().findFragmentByTag("method")).getView();
        method.findViewById(R.id.audio_method_music).performClick();
        ListView songs = (ListView) method.findViewById(R.id.audio_method_list);
        songs.performItemClick(null, 0, 0);
        HostLoop.settle(top);
        top.findViewById(R.id.audio_apply).performClick();
        assertTrue(top.isFinishing());
        assertTrue(AudioManager.getInstance().hasMusicSelected());

        File saved = saveAs(main, "with_music");
        assertTrue(ZipUtils.hasFile(saved.getPath(), "music.ogg"));
        Scene back = SceneManager.getInstance().getSceneFromPath(saved.getPath());
        assertEquals(AudioManager.MODE.MUSIC, back.mAudioData.mMode);
        assertTrue(new File(AudioManager.getMusicFullPath(back.mAudioData)).length() > 0);

        // then a voice recorded over the scene instead (the stand-in device records silence)
        main.findViewById(R.id.main_sidebar_audio).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        top = (FragmentActivity) HostLoop.settle(main);
        top.findViewById(R.id.audio_select_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) top.getSupportFragmentManager().findFragmentByTag("method")).getView()
                .findViewById(R.id.audio_method_voice).performClick();
        HostLoop.settle(top);
        top.findViewById(R.id.recaudio).performClick();
        top.findViewById(R.id.stopaudio).performClick();
        top.findViewById(R.id.audio_apply).performClick();
        assertTrue(AudioManager.getInstance().hasVoiceRecorded());
        saved = saveAs(main, "with_voice");
        assertTrue(ZipUtils.hasFile(saved.getPath(), "voice.wav"));
        back = SceneManager.getInstance().getSceneFromPath(saved.getPath());
        assertEquals(AudioManager.MODE.VOICE, back.mAudioData.mMode);
        assertEquals(SceneManager.getInstance().getCurrentScene().mAudioData.mRecBuf.capacity(), back.mAudioData.mRecBuf.capacity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraMovementIsTweenedOverTheChosenFrames() throws Exception {
        Activity top = fromAnimator(R.id.main_sidebar_camera);
        assertEquals(CameraAnimatorActivity.class, top.getClass());
        assertFigureOnTop(top);
        Scene scene = SceneManager.getInstance().getCurrentScene();
        top.findViewById(R.id.btn_back).performClick();
        while (scene.getCurrentIndex() < scene.getFramesNumber() - 1) {
            top.findViewById(R.id.btn_fwd).performClick();
        }
        drag(screen(top), 300, 100, 380, 140);
        float dx = scene.getFrameByIndex(4).mCameraMove.translate[0];
        assertEquals(80f, dx, 0.01f);
        assertEquals(0f, scene.getFrameByIndex(0).mCameraMove.translate[0], 0.01f);

        top.findViewById(R.id.camera_batch).performClick();
        pickRange((FragmentActivity) top, 1, 5);

        assertEquals(20f, scene.getFrameByIndex(1).mCameraMove.translate[0], 0.01f);
        assertEquals(40f, scene.getFrameByIndex(2).mCameraMove.translate[0], 0.01f);
        assertEquals(30f, scene.getFrameByIndex(3).mCameraMove.translate[1], 0.01f);
    }
}
