package ru.prinoto.stickman;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.DbUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManifestRulesTest {

    @Test
    public void packItemsAreLockedUntilBoughtCustomItemsListedNamesTranslated() throws Exception {
        SceneFilesTest.landing();
        Context ctx = RuntimeEnvironment.getApplication();
        File tmp = ctx.getExternalCacheDir();
        SceneFilesTest.ati(new File(StickmanApp.getCustomItemsDir(), "friend.ati"), "@:friend", "friend");
        SceneFilesTest.ati(new File(StickmanApp.getCustomItemsDir(), "~draft.ati"), "@:~draft", "~draft");
        byte[] pal = Files.readAllBytes(SceneFilesTest.ati(new File(tmp, "pal.ati"), "a.friends:pal", "pal").toPath());
        byte[] secret = Files.readAllBytes(SceneFilesTest.ati(new File(tmp, "secret.ati"), "a.friends:secret", "secret").toPath());
        File atp = SceneFilesTest.zip(new File(tmp, "friends.atp"),
                "meta.txt", "{\"mSysName\":\"a.friends\",\"mHumanName\":\"Friends\",\"version\":1}",
                "manifest.xml", "<manifest><item sname=\"pal\" fullname=\"a.friends:pal\"/><item sname=\"secret\"/></manifest>",
                "translate_en.xml", "<resources><string name=\"pal\">Buddy</string></resources>",
                "items/pal.ati", pal, "items/secret.ati", secret);

        // nothing bought: an item without a fullname in the manifest is locked
        DbUtils.deleteAll(ctx);
        EntryActivity.processPack(atp);
        shadowOf(Looper.getMainLooper()).idle();
        Manifest m = Manifest.getInstance();
        Manifest.Item buddy = m.findItemByFullName("a.friends:pal");
        assertEquals("a.friends:pal", buddy.getFullName());
        assertEquals("Buddy", buddy.mHumanName);
        Manifest.Item locked = m.findItemByFullName("a.friends:secret");
        assertNull(locked.getFullName());
        assertEquals("secret", locked.mHumanName);

        // custom items: listed, except drafts ("~")
        assertNotNull(m.getPack(Manifest.PACK_CUSTOM_ITEMS).findByFullName("@:friend"));
        assertNull(m.getPack(Manifest.PACK_CUSTOM_ITEMS).findByFullName("@:~draft"));

        // the pack bought: all its items usable after the reload
        DbUtils.unlock(ctx, "a.friends");
        m.postLoad();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a.friends:secret", m.findItemByFullName("a.friends:secret").getFullName());
    }
}
