package ru.prinoto.stickman;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.GridView;

import com.lansatro.animation2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.lansatro.commons.utils.IOUtils;

import ru.prinoto.stickman.backup.Backup;

import ru.prinoto.stickman.editor2.pack.CreatePackActivity;
import ru.prinoto.stickman.firebase.FirebaseDlActivity;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Settings -> items: an .ati from storage joins the own items; "create pack" packs two; the .atp imported installs
     * the pack, which Add lists under its name with the figures' names. */
    @Test
    public void importedItemAndCreatedPackAppearAmongTheItems() throws Exception {
        Activity main = HostLoop.launch();
        File sd = Environment.getExternalStorageDirectory();
        copyTemplate(new File(sd, "myfig.ati"), "Bot One");

        Activity picker = clickItemsPref(main, "openFromSD");
        assertEquals(ExFilePickerActivity.class, picker.getClass());
        pickFile(picker, "myfig.ati");
        assertTrue(new File(StickmanApp.CUSTOM_ITEMS_DIR, "myfig.ati").exists());
        assertEquals("myfig", Manifest.getInstance().getPack(Manifest.PACK_CUSTOM_ITEMS).mItems.get(0).mSystemName);

        copyTemplate(new File(StickmanApp.CUSTOM_ITEMS_DIR, "other.ati"), "Bot Two");
        Activity create = clickItemsPref(main, "prepare_export_items");
        assertEquals(CreatePackActivity.class, create.getClass());
        ((EditText) create.findViewById(R.id.vector_pack_name)).setText("My Bots");
        create.findViewById(R.id.vector_pack_create).performClick();
        assertTrue(new File(sd, "AnimatingTouch/My Bots.atp").exists());

        picker = clickItemsPref(main, "openFromSD");
        pickFile(picker, "AnimatingTouch");
        pickFile(picker, "My Bots.atp");
        assertNotNull(Manifest.getInstance().findItemByFullName("user.my_bots_b99cd580:myfig"));
        // packs named in other letters are installed side by side
        for (String name : new String[]{"Мои боты", "Твои боты"}) {
            create = clickItemsPref(main, "prepare_export_items");
            ((EditText) create.findViewById(R.id.vector_pack_name)).setText(name);
            create.findViewById(R.id.vector_pack_create).performClick();
            picker = clickItemsPref(main, "openFromSD");
            pickFile(picker, "AnimatingTouch");
            pickFile(picker, name + ".atp");
        }
        main.findViewById(R.id.main_btn_insert).performClick();
        View items = main.findViewById(R.id.items_fragment);
        AnimatorTest.idle();
        assertNotNull(AnimatorTest.find(items, "Мои боты"));
        assertNotNull(AnimatorTest.find(items, "Твои боты"));
        AnimatorTest.clickRow(items, "My Bots");
        assertNotNull(AnimatorTest.find(items, "Bot One"));
        assertNotNull(AnimatorTest.find(items, "Bot Two"));

        assertEquals(FirebaseDlActivity.class, clickItemsPref(main, "packs_update").getClass());
    }

    /** Settings -> items: restore without a backup says so; backup then restore brings back the deleted own item and saved scene. */
    @Test
    public void backupAndRestoreBringBackTheUsersFiles() throws Exception {
        Activity main = HostLoop.launch();
        File item = new File(StickmanApp.CUSTOM_ITEMS_DIR, "mine.ati");
        copyTemplate(item, "Simple");
        File scene = new File(StickmanApp.SAVED_DIR).listFiles()[0];
        new File(StickmanApp.APP_DIR, "BACKUP.zip").delete();

        clickItemsPref(main, "restoreFromBackup");
        assertEquals(main.getString(R.string.error_no_backup_file),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Activity settings = HostLoop.settle(clickItemsPref(main, "backup"));
        assertTrue(new File(StickmanApp.APP_DIR, "BACKUP.zip").exists());
        item.delete();
        scene.delete();
        Activity editor = clickPref(settings, "restoreFromBackup");
        assertTrue(item.exists() && scene.exists());
        // "all" is unlocked by UnpackService at start: the editor lists the restored items
        assertEquals("[mine.ati]", editor.getIntent().getStringArrayListExtra("extra_restored").toString());
    }

    /** Restore skips names that leave the items folder and files already there; a broken archive is a failure (null). */
    @Test
    public void restoreSkipsEscapingAndExistingNamesAndFailsOnABrokenArchive() throws Exception {
        File items = new File(StickmanApp.CUSTOM_ITEMS_DIR);
        File zip = new File(items.getParentFile(), "b.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (String name : new String[]{"../escaped.ati", "ok.ati", "notes.txt"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write(1);
            out.closeEntry();
        }
        out.close();
        assertEquals("[ok.ati]", Backup.restoreFromBackup(zip).toString());
        assertTrue(!new File(items.getParentFile(), "escaped.ati").exists() && !new File(items, "notes.txt").exists());
        assertTrue(Backup.restoreFromBackup(zip).isEmpty());

        FileOutputStream broken = new FileOutputStream(zip);
        broken.write("not a zip".getBytes());
        broken.close();
        assertNull(Backup.restoreFromBackup(zip));
    }

    /** The switches of Settings take effect in the animator: grid, skeleton colour, onion skin of skeletons, no frame limit. */
    @Test
    public void switchesChangeWhatTheAnimatorDoes() throws Exception {
        Activity main = HostLoop.launch();
        View fwd = main.findViewById(R.id.btn_fwd);
        fwd.performClick(); // not the first frame: the previous one is the onion skin
        List<Integer> before = drawnLines(main);

        main.findViewById(R.id.main_sidebar_settings).performClick();
        Activity settings = HostLoop.settle(main);
        clickPref(settings, "showGridPref");
        clickPref(settings, "unlimitedFramesPref");
        clickPref(settings, "skeletonPref");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // red
        shadowOf(Looper.getMainLooper()).idle();
        clickPref(settings, "onion");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // skeletons
        shadowOf(Looper.getMainLooper()).idle();
        new android.app.Instrumentation().callActivityOnPause(settings); // leaving Settings

        List<Integer> after = drawnLines(main);
        int grid = main.getResources().getColor(R.color.light_grey);
        assertTrue(!before.contains(grid) && after.contains(grid));
        assertTrue(before + " " + after, !before.contains(0xFFFF0000) && after.contains(0xFFFF0000));
        assertTrue(!before.contains(0xFFCCCCCC) && after.contains(0xFFCCCCCC));

        Scene scene = SceneManager.getInstance().getCurrentScene();
        for (int i = 0; i < 100 && scene.getFramesNumber() <= 100; i++) {
            fwd.performClick();
        }
        assertEquals(101, scene.getFramesNumber());
    }

    private static List<Integer> drawnLines(Activity main) {
        final List<Integer> colors = new ArrayList<Integer>();
        View view = main.findViewById(R.id.scene_view);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
                colors.add(p.getColor());
            }
        });
        return colors;
    }

    /** Opens Settings from the drawer and the items screen, clicks the preference, returns the activity it opens. */
    static Activity clickItemsPref(Activity main, String key) throws Exception {
        main.findViewById(R.id.main_sidebar_settings).performClick();
        Activity settings = HostLoop.settle(main);
        clickPref(settings, "store_items");
        return clickPref(settings, key);
    }

    static Activity clickPref(Activity settings, String key) throws Exception {
        PreferenceScreen screen = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                screen.onItemClick(null, null, i, 0);
                return HostLoop.settle(settings);
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static void pickFile(Activity picker, String name) throws Exception {
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((File) grid.getAdapter().getItem(i)).getName())) {
                grid.performItemClick(null, i, i);
                HostLoop.settle(picker);
                return;
            }
        }
        throw new AssertionError("no file " + name);
    }

    /** the editor's template figure ("Simple") as a figure file of the given name (meta.txt) */
    private static void copyTemplate(File to, String name) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.templates);
        ZipInputStream zin = new ZipInputStream(in);
        while (!zin.getNextEntry().getName().endsWith(".ati")) { }
        ZipInputStream ati = new ZipInputStream(zin);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(to));
        for (ZipEntry e = ati.getNextEntry(); e != null; e = ati.getNextEntry()) {
            out.putNextEntry(new ZipEntry(e.getName()));
            if (e.getName().equals("meta.txt")) {
                out.write(IOUtils.toString(ati).replace("Simple", name).getBytes("UTF-8"));
            } else {
                IOUtils.copy(ati, out);
            }
        }
        out.close();
        zin.close();
    }
}
