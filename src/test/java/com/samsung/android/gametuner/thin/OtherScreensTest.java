/*
 * Opens the tutorial, game stats, QR code, settings tab and ad dialog screens one at a time, each
 * from an intent or a bare host activity, and checks what each shows or what one click changes.
 * Every test but the ad one starts from customMode() and reads its results from host.app, from
 * host.service.global or from the next activity the screen started.
 */
package com.samsung.android.gametuner.thin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.activity.GameStatsActivity;
import com.samsung.android.gametuner.thin.activity.MainActivity;
import com.samsung.android.gametuner.thin.activity.QrCodeActivity;
import com.samsung.android.gametuner.thin.activity.TutorialActivity;
import com.samsung.android.gametuner.thin.data.Features;
import com.samsung.android.gametuner.thin.fragment.AdShowDialogFragment;
import com.samsung.android.gametuner.thin.fragment.SettingsTabFragment;
import com.samsung.android.gametuner.thin.host.GameTunerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The first commit's remaining screens, started as an intent would start them. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest extends HostTest {

    @Test
    public void tutorialPagesThroughAndAgreeingOpensTheMainScreen() throws Exception {
        GameTunerHost host = customMode();
        TutorialActivity tutorial = open(TutorialActivity.class, new Intent(host.app, TutorialActivity.class));
        ViewPager pages = tutorial.findViewById(R.id.viewPager);
        // The pager holds eight pages, so 7 is the last index; starting from page 1 means skip has
        // to move several pages at once for the later check to pass.
        assertEquals(8, pages.getAdapter().getCount());
        pages.setCurrentItem(1);
        idle();
        tutorial.findViewById(R.id.btn_tutorial_skip).performClick();
        idle();
        assertEquals(7, pages.getCurrentItem());

        // Only the child page whose EULA block is visible holds the agree control that counts; if
        // none were visible, agree would stay null and the click would throw, failing the test.
        Fragment tutorialPage = tutorial.getFragmentManager().findFragmentByTag("TutorialFragment");
        View agree = null;
        for (Fragment page : tutorialPage.getChildFragmentManager().getFragments()) {
            View eula = page.getView().findViewById(R.id.ll_tutorial_eula);
            if (eula.getVisibility() == View.VISIBLE) agree = page.getView().findViewById(R.id.ll_eula_agree);
        }
        agree.performClick();
        // One agree click must do three things: mark the tutorial as checked, start MainActivity
        // and finish the tutorial.
        assertTrue(Util.isTutorialChecked(host.app));
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void gameStatsShowThePlayTimeAndBatteryShareTheServiceKeeps() throws Exception {
        GameTunerHost host = customMode();
        // The app list manager is created, and the looper run, before the stats screen opens, so
        // the data for com.example.racer is in place when the screen reads it.
        AppListManager.getInstance(host.app);
        idle();
        GameStatsActivity stats = open(GameStatsActivity.class,
                new Intent(host.app, GameStatsActivity.class).putExtra("PACKAGE_NAME", "com.example.racer"));
        // The expected strings are the play time and battery share that the host service keeps for
        // com.example.racer, written in the screen's "1h:30m" and "12 %" formats.
        assertEquals("1h:30m", ((TextView) stats.findViewById(R.id.tv_time)).getText().toString());
        assertEquals("12 %", ((TextView) stats.findViewById(R.id.tv_battery_usage)).getText().toString());
    }

    @Test
    public void qrScreenSharesTheAppsStoreLink() throws Exception {
        GameTunerHost host = customMode();
        QrCodeActivity qr = open(QrCodeActivity.class, new Intent(host.app, QrCodeActivity.class));
        qr.findViewById(R.id.btn_share).performClick();
        // The share button starts a chooser, and the actual ACTION_SEND intent sits inside it as
        // EXTRA_INTENT, so the test unwraps it before checking.
        Intent chooser = shadowOf(qr).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.samsung.android.gametuner.thin"));
    }

    @Test
    public void settingsPageSwitchesTheServicesGlobalData() throws Exception {
        GameTunerHost host = customMode();
        Activity main = mainScreenShowing(host, new SettingsTabFragment());
        // Tapping rl_mdnie twice turns mdnie_brightness on and then off again, which shows that
        // the row toggles the value instead of only setting it.
        main.findViewById(R.id.rl_mdnie).performClick();
        assertTrue(host.service.global.getBoolean("mdnie_brightness"));
        main.findViewById(R.id.rl_rst_wifi).performClick();
        assertTrue(host.service.global.getBoolean("rst_wifi"));
        main.findViewById(R.id.rl_mdnie).performClick();
        assertTrue(!host.service.global.getBoolean("mdnie_brightness"));
        // The ipm key must be absent until the spinner is used; selecting position 2 must then
        // write both ipm true and ipm_level equal to Features.IPM_HIGH.
        assertFalse(host.service.global.has("ipm"));
        ((Spinner) main.findViewById(R.id.spinner_ipm)).setSelection(2);
        // A Spinner reports a new selection through a posted callback, so the looper has to run
        // before global is read.
        idle();
        assertTrue(host.service.global.getBoolean("ipm"));
        assertEquals(Features.IPM_HIGH, host.service.global.getInt("ipm_level"));
    }

    @Test
    public void adDialogShowsTheMaximumTimeThatVideosUnlock() {
        // A plain Activity hosts the dialog fragment, so the dialog is checked without any of the
        // app's screens around it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new AdShowDialogFragment().show(host.getFragmentManager(), "ad");
        idle();
        TextView maxTime = ShadowDialog.getLatestDialog().findViewById(R.id.tv_max_accu_time);
        assertTrue(maxTime.getText().toString().contains("12:00:00"));
    }
}
