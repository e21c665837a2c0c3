package com.welvemex.applibs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void serverAnswersAreReadAsTheirFieldsSay() {
        RegistrationResultParser p = new RegistrationResultParser();
        p.parse("<response><result> succeeded </result><is_app_valid>true</is_app_valid>"
                + "<register_interval>60</register_interval></response>");
        assertTrue(p.isParseFinished());
        assertTrue(p.getResult());
        assertTrue(p.isAppValid());
        assertEquals(60000, p.getRegisterInterval());

        p.parse("<response><result>failed</result></response>");
        assertFalse(p.getResult());
        assertFalse(p.isAppValid());
        assertEquals(24 * 60 * 60 * 1000, p.getRegisterInterval());

        p.parse("<response><result>succeeded</response>");
        assertFalse(p.isParseFinished());
    }

    @Test
    public void aRecentFailureSkipsTheNextSendingAndAFailedOneIsReported() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> heard = new ArrayList<String>();
        RegistrationManager rm = new RegistrationManager(activity, "sender", new RegistrationManager.WelveMexRegistrationListener() {
            public void welveMexRegisterFinished() { heard.add("finished"); }
            public void welveMexRegisterFailed(Exception e) { heard.add("failed " + e.getMessage()); }
            public void welveMexRegisterSkipped() { heard.add("skipped"); }
            public void welveMexUnregisterFinished() { heard.add("unregistered"); }
            public void welveMexUnregisterFailed(Exception e) { heard.add("unregister failed"); }
        });

        rm.doRegister();
        waitFor(heard, 1);
        assertEquals("failed SERVICE_NOT_AVAILABLE", heard.get(0));

        SharedPreferences prefs = activity.getSharedPreferences("com.welvemex.pushmakercore2", 0);
        prefs.edit().putString("registration_id", "reg").putInt("appVersion",
                activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode)
                .putLong("welvemexKeyLastRegisteredTime", System.currentTimeMillis()).commit();
        rm.doRegister();
        waitFor(heard, 2);
        assertEquals("skipped", heard.get(1));
    }

    private static void waitFor(List<String> heard, int n) throws InterruptedException {
        for (int i = 0; i < 100 && heard.size() < n; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
