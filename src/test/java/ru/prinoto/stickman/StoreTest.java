package ru.prinoto.stickman;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lansatro.animation2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

import checkout.app.PurchaseActivity3;
import ru.prinoto.stickman.bullying.Consts;
import ru.prinoto.stickman.bullying.PurchaseDatabase;
import ru.prinoto.stickman.utils.AdsUtils;
import ru.prinoto.stickman.utils.DbUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /** The start unlocks "all" (UnpackService); without it, 'remove ads' after playback opens billing, which records nothing. */
    @Test
    public void buyOpensTheBillingFlowWhichAnswersUnpaid() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity main = openSavedScene();
        assertEquals(new HashSet<String>(Arrays.asList("all")), DbUtils.getPurchases(app));
        assertTrue(AdsUtils.hideAds());

        DbUtils.deleteAll(app); // a user without that unlock
        Activity preview = playToTheEnd(main);
        View buy = preview.findViewById(R.id.preview_remove_ad);
        assertEquals(View.VISIBLE, buy.getVisibility());
        buy.performClick();
        Activity billing = HostLoop.settle(preview);
        assertEquals(PurchaseActivity3.class, billing.getClass());
        assertEquals(app.getString(R.string.stubs_purchase_unavailable),
                ((TextView) billing.findViewById(R.id.stubs_purchase_message)).getText().toString());
        assertTrue(DbUtils.getPurchases(app).isEmpty());
        assertFalse(DbUtils.isUnlocked(app, ""));
    }

    /** After playback the interstitial is asked of the ad stand-in (no ad: its timestamp is kept), the banner slot holds AdmobFragment;
     *  the rater asks at the third save and never again. */
    @Test
    public void playbackRunsTheAdPathAndTheRaterAsksAtTheThirdSave() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity main = openSavedScene();
        DbUtils.deleteAll(app);
        assertFalse(AdsUtils.shouldLoadInterstitial()); // the landing holds interstitials back for 150 s
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("interstitial", System.currentTimeMillis() - 151000).commit(); // they have passed
        assertTrue(AdsUtils.shouldLoadInterstitial());
        FragmentActivity preview = (FragmentActivity) playToTheEnd(main);
        assertTrue(preview.getSupportFragmentManager().findFragmentById(R.id.ad_fragment_subst) instanceof AdmobFragment);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("interstitial", 0) > System.currentTimeMillis() - 60000);
        assertFalse(AdsUtils.shouldLoadInterstitial());

        for (int save = 1; save <= 4; save++) {
            main.findViewById(R.id.main_sidebar_save).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog rater = ShadowDialog.getLatestDialog();
            boolean asked = rater != null && rater.isShowing() && rater.findViewById(R.id.apprater_msg) != null;
            assertEquals("save " + save, save == 3, asked);
            if (asked) {
                rater.findViewById(R.id.apprater_no1).performClick();
            }
        }
    }

    /** What a purchase call records is what DbUtils reports: combos, cancels, refunds, unknown states, deletion. */
    @Test
    public void purchaseDatabaseRecordsAndReportsItsStates() {
        Context app = RuntimeEnvironment.getApplication();
        PurchaseDatabase db = new PurchaseDatabase(app);
        assertEquals(1, db.updatePurchase("o1", "jungle", Consts.PurchaseState.PURCHASED, 1, "", "v1"));
        assertEquals(0, db.updatePurchase("o2", "christmas", Consts.PurchaseState.CANCELED, 1, "", "v2"));
        assertEquals(1, db.updatePurchase("o3", "editor", Consts.PurchaseState.REFUNDED, 1, "", "v3"));
        db.close();
        assertTrue(DbUtils.isUnlocked(app, "jungle"));
        assertFalse(DbUtils.isUnlocked(app, "christmas"));
        assertTrue(DbUtils.isUnlocked(app, "editor")); // a refund counts as its code says
        assertEquals("v1", DbUtils.getVerifyString(app, "jungle"));
        assertNull(DbUtils.getVerifyString(app, "christmas"));
        assertEquals(Consts.PurchaseState.CANCELED, Consts.PurchaseState.valueOf(7));

        DbUtils.deleteAll(app);
        assertFalse(DbUtils.isUnlocked(app, ""));
        DbUtils.unlock(app, PurchaseDatabase.ALL_AND_RIGID);
        assertEquals(new HashSet<String>(Arrays.asList("all", "combo_rigid")), DbUtils.getPurchases(app));
        assertTrue(DbUtils.isUnlocked(app, "christmas"));
        assertNotNull(DbUtils.getVerifyString(app, "christmas"));
    }

    /** A later launch: the landing lists the saved demo scene; clicking it opens the animator. */
    static Activity openSavedScene() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong(NewLandingActivity3.PREF_FIRST_LAUNCH, 1).commit();
        Activity landing = HostLoop.launch();
        View v = AnimatorTest.find(landing.getWindow().getDecorView(), "demo_wave");
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        Activity main = HostLoop.settle(landing);
        assertEquals(MainActivity2.class, main.getClass());
        return main;
    }

    static Activity playToTheEnd(Activity main) throws Exception {
        main.findViewById(R.id.main_btn_play).performClick();
        Activity preview = HostLoop.settle(main);
        assertEquals(FullPreviewOld.class, preview.getClass());
        View tap = preview.findViewById(R.id.tap_replay);
        boolean played = false;
        for (long end = System.currentTimeMillis() + 30000; !played || !tap.isShown(); Thread.sleep(20)) {
            assertTrue("playback did not end", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            played |= tap.getTag() != null && !tap.isShown();
        }
        return preview;
    }
}
