package ru.prinoto.stickman;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.expansion.downloader.Helpers;
import com.expansion.downloader.IDownloaderClient;
import com.lansatro.animation2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.expansion.ExpansionCheckingActivity;
import ru.prinoto.stickman.expansion.QuickCheckerActivity;
import ru.prinoto.stickman.expansion.UnpackService;
import ru.prinoto.stickman.units.Manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {

    @Test
    public void checkerAsksTheDownloaderThenUnpacksTheObbPacks() throws Exception {
        Activity landing = HostLoop.launch();
        Activity checker = Robolectric.buildActivity(QuickCheckerActivity.class).setup().get();

        checker.findViewById(R.id.debug_init).performClick();
        Activity expansion = HostLoop.settle(checker);
        assertEquals(ExpansionCheckingActivity.class, expansion.getClass());
        assertTrue(expansion.isFinishing());
        assertFalse(UnpackService.isOBBFileUpToDate());

        File obb = Helpers.getObbByVersion(landing, 7);
        obb.getParentFile().mkdirs();
        zip(new FileOutputStream(obb), "obbpack.atp", zip(new ByteArrayOutputStream(),
                "meta.txt", "{\"mSysName\":\"obb.pack\",\"mHumanName\":\"Obb\",\"version\":1}".getBytes(),
                "manifest.xml", "<manifest><item sname=\"robot\"/></manifest>".getBytes(),
                "items/robot.ati", zip(new ByteArrayOutputStream(), "model.xml", new byte[0]).toByteArray()).toByteArray());
        checker.findViewById(R.id.debug_init).performClick();
        HostLoop.settle(checker);

        assertTrue(UnpackService.isOBBFileUpToDate());
        assertTrue(new File(ExternalPack.getPath("obb.pack", ExternalPack.ASSET.ITEMS), "robot.ati").exists());
        assertEquals("obb.pack:robot", Manifest.getInstance().getPack("obb.pack").mItems.get(0).getFullName());
        assertEquals("OBB is unpacked", checker.getTitle().toString());
    }

    @Test
    public void aFailedDownloadOffersRetryAndABrokenObbIsNotMarkedUnpacked() throws Exception {
        Activity landing = HostLoop.launch();
        ExpansionCheckingActivity expansion = Robolectric.buildActivity(ExpansionCheckingActivity.class).setup().get();
        expansion.onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
        assertTrue(((TextView) expansion.findViewById(R.id.extension_capture)).getText().toString()
                .endsWith("(Error " + IDownloaderClient.STATE_FAILED + ")"));
        assertEquals(View.VISIBLE, expansion.findViewById(R.id.extension_error_retry).getVisibility());
        assertEquals(View.GONE, expansion.findViewById(R.id.extension_pb).getVisibility());

        File obb = Helpers.getObbByVersion(landing, 8);
        obb.getParentFile().mkdirs();
        new FileOutputStream(obb).close();
        UnpackService.postOBBUnpackingTask(landing, 8, obb.getPath());
        HostLoop.settle(landing);
        assertFalse(UnpackService.isExpansionFileUnpacked(8));
        assertEquals("Cannot unpack assets. Check SD card", ShadowToast.getTextOfLatestToast());
    }

    private static <T extends OutputStream> T zip(T out, Object... namesAndBytes) throws Exception {
        ZipOutputStream zos = new ZipOutputStream(out);
        for (int i = 0; i < namesAndBytes.length; i += 2) {
            zos.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
            zos.write((byte[]) namesAndBytes[i + 1]);
            zos.closeEntry();
        }
        zos.close();
        return out;
    }
}
