package ru.prinoto.stickman;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ZipUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.background.BackgroundUtils;
import ru.prinoto.stickman.editor2.widget2.VariableSpeedFragment;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Saving and opening scenes, the saved list, shared files (EntryActivity), and the .ats format's rules. */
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

    /** A zip of (name, content) pairs; content is a String or byte[]. */
    static File zip(File out, Object... entries) throws Exception {
        ZipOutputStream zs = new ZipOutputStream(new FileOutputStream(out));
        for (int i = 0; i < entries.length; i += 2) {
            zs.putNextEntry(new ZipEntry((String) entries[i]));
            zs.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
            zs.closeEntry();
        }
        zs.close();
        return out;
    }

    /** An item archive laid out as the items editor writes it (CustomUnitIO), from the pack figure's own files. */
    static File ati(File out, String fullName, String name) throws Exception {
        List<Object> e = new ArrayList<Object>();
        for (String f : RuntimeEnvironment.getApplication().getAssets().list("scenes/stickman/stick")) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            IOUtils.copy(RuntimeEnvironment.getApplication().getAssets().open("scenes/stickman/stick/" + f), bo);
            byte[] b = bo.toByteArray();
            e.add(f);
            e.add(f.endsWith(".xml") ? new String(b, "UTF-8").replace("stickman:stick", fullName) : b);
        }
        e.add(name + ".name");
        e.add("");
        e.add("meta.txt");
        e.add("{\"scale\":1.0,\"name\":\"" + name + "\"}");
        return zip(out, e.toArray());
    }

    /** Hands the file to the app as Android does with a VIEW intent (a mail app's content Uri); returns the activity on top. */
    static Activity view(File f) throws Exception {
        Uri uri = Uri.parse("content://mail.attachments/shared/" + f.getName());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(f));
        Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream");
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
        assertEquals(EntryActivity.class.getName(), ri.activityInfo.name);
        i.setClassName(RuntimeEnvironment.getApplication(), ri.activityInfo.name);
        return HostLoop.settle(Robolectric.buildActivity(EntryActivity.class, i).setup().get());
    }

    @Test
    public void sharedFilesAreStoredAndOpenedAndOtherFilesRefused() throws Exception {
        landing();
        File tmp = RuntimeEnvironment.getApplication().getExternalCacheDir();

        // a scene: stored under its own name among the saves and played
        Scene scene = SceneManager.getInstance().getSceneFromPath(StickmanApp.getSaveArchiveName("demo_wave"));
        scene.mMetadata.mName = "gift";
        SceneHelper.performSaveToPath(new File(tmp, "x.ats").getPath(), SceneHelper.makeDefaultThumb(), null, scene, false);
        Activity top = view(new File(tmp, "x.ats"));
        assertEquals(FullPreviewOld.class, top.getClass());
        assertTrue(new File(StickmanApp.getSaveArchiveName("gift")).exists());
        assertEquals(describe(scene), describe(SceneManager.getInstance().getCurrentScene()));

        // an item: stored among the custom items and shown
        top = view(ati(new File(tmp, "x.ati"), "@:friend", "friend"));
        assertEquals(ItemPreview.class, top.getClass());
        assertTrue(new File(StickmanApp.getCustomItemsDir(), "friend.ati").exists());

        // a background: stored among the user's backgrounds under its own name
        Bitmap bm = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        String made = BackgroundUtils.wrapBitmapIntoArchive(bm, null, "sunset", true, Bitmap.CompressFormat.JPEG);
        File atb = new File(tmp, "sunset.atb");
        FileUtils.copyFile(BackgroundData.findArchiveOfUsermade(made), atb, true);
        view(atb);
        assertTrue(new File(StickmanApp.CUSTOM_BG_DIR, "sunset.zip").exists());

        // a pack: installed with its items
        File atp = zip(new File(tmp, "friends.atp"),
                "meta.txt", "{\"mSysName\":\"a.friends\",\"mHumanName\":\"Friends\",\"version\":1}",
                "manifest.xml", "<manifest def_scale=\"1\"><item sname=\"pal\" fullname=\"a.friends:pal\"/></manifest>",
                "items/pal.ati", Files.readAllBytes(ati(new File(tmp, "pal.ati"), "a.friends:pal", "pal").toPath()));
        view(atp);
        assertTrue(ExternalPack.getPacks().contains("a.friends"));
        assertTrue(new File(ExternalPack.getPath("a.friends", ExternalPack.ASSET.ITEMS), "pal.ati").exists());

        // anything else: refused, nothing stored
        String[] saves = new File(StickmanApp.SAVED_DIR).list();
        top = view(zip(new File(tmp, "notes.ats"), "readme.txt", "hello"));
        assertTrue(top.isFinishing());
        assertEquals(saves.length, new File(StickmanApp.SAVED_DIR).list().length);
    }

    @Test
    public void saveAndLoadKeepTheSceneStateAndSkipBrokenParts() throws Exception {
        landing();
        File tmp = RuntimeEnvironment.getApplication().getExternalCacheDir();
        Scene scene = SceneManager.getInstance().getSceneFromPath(StickmanApp.getSaveArchiveName("demo_wave"));
        scene.mInterframesNum = 7;
        scene.mPivotPoints = new VariableSpeedFragment.PivotPoint[] {
                new VariableSpeedFragment.PivotPoint(0, 1f), new VariableSpeedFragment.PivotPoint(scene.getFramesNumber() - 1, 3f)};
        Frame f0 = scene.getFrameByIndex(0);
        f0.mBgMove.translate[0] = 12;
        f0.setBg("#ff00ff00");
        assertEquals("a solid background does not move", 0f, f0.mBgMove.translate[0], 0f);
        f0.mCameraMove.rotate = 30;
        f0.mCameraMove.scale = 2;
        Unit u = f0.getUnits().get(0);
        u.mFlipped = true;
        u.mScale = 1.5f;
        u.mAlpha = 0.5f;
        String wall = BackgroundUtils.wrapBitmapIntoArchive(Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888), null,
                "wall", false, Bitmap.CompressFormat.PNG);
        scene.getFrameByIndex(1).setBg(wall);
        scene.getFrameByIndex(1).mBgMove.translate[0] = 12;
        File rich = new File(tmp, "rich.ats");
        SceneHelper.performSaveToPath(rich.getPath(), SceneHelper.makeDefaultThumb(), null, scene, false);

        // the user-made background travels inside the file
        assertTrue(BackgroundData.findArchiveOfUsermade(wall).delete());
        Scene back = SceneManager.getInstance().getSceneFromPath(rich.getPath());
        assertEquals(describe(scene), describe(back));
        assertEquals(3f, back.mPivotPoints[1].speedValue, 0.001f);
        assertTrue(BackgroundData.findArchiveOfUsermade(wall).exists());

        // a root bg.png becomes every frame's background; entries climbing out of the app's dirs are skipped
        String model = ZipUtils.fetchFileAsByteArray(rich.getPath(), "model.xml").toString("UTF-8");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File evil = new File(StickmanApp.getCustomROItemsDir().getParentFile(), "evil.ati");
        Scene withBg = SceneManager.getInstance().getSceneFromPath(zip(new File(tmp, "bg.ats"),
                "model.xml", model, "bg.png", png.toByteArray(), "../evil.ati", "x").getPath());
        String bg = withBg.getFrameByIndex(0).getBg();
        assertTrue(bg, bg.startsWith("usermade:"));
        for (Frame f : withBg.getFrames()) {
            assertEquals(bg, f.getBg());
        }
        assertFalse(evil.exists());

        // a missing file or one without a model is refused
        try {
            SceneManager.getInstance().getSceneFromPath(new File(tmp, "none.ats").getPath());
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            SceneManager.getInstance().getSceneFromPath(zip(new File(tmp, "empty.ats"), "thumb.png", png.toByteArray()).getPath());
            fail();
        } catch (Exception expected) {
        }
    }
}
