package ru.prinoto.stickman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BuildType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;

import licensing.LicenseCheckerCallback;

import ru.prinoto.stickman.help.HtmlTutorial;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.widgets.LicensingFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each flavour as its build sets it: StickmanApp.onCreate has run BuildType.init(R.string.FLAVOR) when the test
 * starts, so the test sets the other flavour the same way before the landing starts.
 */
@RunWith(RobolectricTestRunner.class)
public class FlavoursTest {

    private static Activity launchAs(String flavor) throws Exception {
        BuildType.init(flavor);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong(NewLandingActivity3.PREF_FIRST_LAUNCH, 1).commit();
        return HostLoop.launch();
    }

    @Test
    public void paidBuildStaysBehindTheLicenceCheckUntilQuit() throws Exception {
        Activity top = launchAs(BuildType.GPLAY_PAID);

        assertEquals(NewLandingActivity3.class, top.getClass());
        assertNotNull(top.getFragmentManager().findFragmentByTag("licensing"));
        assertEquals(View.VISIBLE, top.findViewById(R.id.first_launch_loader).getVisibility());
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(top.getString(R.string.retry_button), refused.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostLoop.settle(top);
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(refused, again);
        assertEquals(View.VISIBLE, top.findViewById(R.id.first_launch_loader).getVisibility());

        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top.isFinishing());
    }

    @Test
    public void kddiBuildFailsItsLicenceAndPushRegistrationReachesNoServer() throws Exception {
        Activity top = launchAs(BuildType.KDDI);

        AlertDialog failed = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error (1)", shadowOf(failed).getMessage().toString());
        assertTrue(top.getSharedPreferences("com.welvemex.pushmakercore2", 0)
                .getBoolean("welvemexKeyLastRegistrationFailed", false));
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WelveMexSample")) {
            reported |= item.msg.contains("welveMexRegisterFailed");
        }
        assertTrue(reported);

        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top.isFinishing());
    }

    @Test
    public void amazonBuildUnlocksAllAndOpensTheTabs() throws Exception {
        Activity top = launchAs(BuildType.AMAZON);

        assertNull(top.getFragmentManager().findFragmentByTag("licensing"));
        assertEquals(View.GONE, top.findViewById(R.id.first_launch_loader).getVisibility());
        assertTrue(DbUtils.isUnlocked(top, "all"));
        assertFalse(top.isFinishing());
    }

    @Test
    public void licenceRefusedForGoodOffersItsHelpAndAnErrorShowsItsCode() throws Exception {
        Activity top = launchAs(BuildType.GPLAY_PAID);
        Fragment lf = top.getFragmentManager().findFragmentByTag("licensing");
        Field f = LicensingFragment.class.getDeclaredField("mLicenseCheckerCallback");
        f.setAccessible(true);
        LicenseCheckerCallback callback = (LicenseCheckerCallback) f.get(lf);

        callback.applicationError(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(top.getString(R.string.application_error), 3),
                ((TextView) lf.getView().findViewById(R.id.license_status)).getText().toString());

        callback.dontAllow(0x0231); // the library's NOT_LICENSED: no retry
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(top.getString(R.string.unlicensed_dialog_body), shadowOf(refused).getMessage().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity help = HostLoop.settle(top);
        assertEquals(HtmlTutorial.class, help.getClass());
        assertTrue(new File(StickmanApp.EXTERNAL_UTIL, "license_en/license_en.html").length() > 0);
        assertEquals(View.VISIBLE, top.findViewById(R.id.first_launch_loader).getVisibility());
    }
}
