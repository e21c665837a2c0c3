package ru.prinoto.stickman;

import android.app.Activity;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.GridView;

import com.lansatro.animation2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.prinoto.stickman.editor2.pack.CreatePackActivity;
import ru.prinoto.stickman.firebase.FirebaseDlActivity;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Settings -> items: an .ati from storage joins the own items; "create pack" packs it; the .atp imported installs the pack. */
    @Test
    public void importedItemAndCreatedPackAppearAmongTheItems() throws Exception {
        Activity main = HostLoop.launch();
        File sd = Environment.getExternalStorageDirectory();
        copyTemplate(new File(sd, "myfig.ati"));

        Activity picker = clickItemsPref(main, "openFromSD");
        assertEquals(ExFilePickerActivity.class, picker.getClass());
        pickFile(picker, "myfig.ati");
        assertTrue(new File(StickmanApp.CUSTOM_ITEMS_DIR, "myfig.ati").exists());
        assertEquals("myfig", Manifest.getInstance().getPack(Manifest.PACK_CUSTOM_ITEMS).mItems.get(0).mSystemName);

        Activity create = clickItemsPref(main, "prepare_export_items");
        assertEquals(CreatePackActivity.class, create.getClass());
        ((EditText) create.findViewById(R.id.vector_pack_name)).setText("Mine");
        create.findViewById(R.id.vector_pack_create).performClick();
        assertTrue(new File(sd, "AnimatingTouch/Mine.atp").exists());

        picker = clickItemsPref(main, "openFromSD");
        pickFile(picker, "AnimatingTouch");
        pickFile(picker, "Mine.atp");
        Manifest.Pack pack = Manifest.getInstance().getPack("user.mine");
        assertNotNull(pack);
        assertNotNull(Manifest.getInstance().findItemByFullName("user.mine:myfig"));

        assertEquals(FirebaseDlActivity.class, clickItemsPref(main, "packs_update").getClass());
    }

    /** Opens Settings from the drawer and the items screen, clicks the preference, returns the activity it opens. */
    static Activity clickItemsPref(Activity main, String key) throws Exception {
        main.findViewById(R.id.main_sidebar_settings).performClick();
        Activity settings = HostLoop.settle(main);
        clickPref(settings, "store_items");
        return clickPref(settings, key);
    }

    static Activity clickPref(Activity settings, String key) throws Exception {
        HostLoop.settle(settings);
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

    private static void copyTemplate(File to) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.templates);
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
            if (e.getName().endsWith(".ati")) {
                FileOutputStream out = new FileOutputStream(to);
                byte[] buf = new byte[8192];
                for (int n; (n = zin.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                out.close();
            }
        }
        zin.close();
    }
}
