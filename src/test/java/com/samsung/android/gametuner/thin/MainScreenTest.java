/*
 * Robolectric tests of MainActivity and the screens it leads to, once the launch gate is passed.
 * They cover waiting for the service bind, the custom-mode prompt, closing when the service
 * disconnects, a relaunch after the display density changes, deep links through the "middlelink"
 * extra, and the drawer's back stack. They also cover the timing of the usage-log consent, the
 * games and settings pages, localized terms, and the contact entry. returningUser seeds both
 * preference stores so that the consent dialog and the drawer hint stay away. main() builds and
 * sets up an activity and idles before returning it. licenseText opens whatever
 * LicenseViewActivity the last click queued.
 */
package com.samsung.android.gametuner.thin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.samsung.android.gametuner.thin.activity.GameSettingActivity;
import com.samsung.android.gametuner.thin.activity.IntroActivity;
import com.samsung.android.gametuner.thin.activity.LicenseViewActivity;
import com.samsung.android.gametuner.thin.activity.MainActivity;
import com.samsung.android.gametuner.thin.activity.SetCustomModeActivity;
import com.samsung.android.gametuner.thin.activity.SplashActivity;
import com.samsung.android.gametuner.thin.fragment.FaAgreementDialogFragment;
import com.samsung.android.gametuner.thin.host.GameTunerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends HostTest {

    /** A user in custom mode, as SetCustomModeActivity's Yes leaves it, past consent and drawer. */
    private static GameTunerHost returningUser() throws Exception {
        // Starts from customMode() and then marks the consent as answered, so that MainActivity
        // does not open the consent dialog on top of the page under test.
        GameTunerHost host = customMode();
        prefs(host.app).edit().putBoolean("sp_key_fa_agreement_answered", true).apply();
        // The drawer flag lives in the default shared preferences, a different store from
        // prefs(host.app), so both stores have to be written.
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("navigation_drawer_learned", true).apply();
        return host;
    }

    private static MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Callers receive the activity only after idle() has run, so work posted during setup is
        // already done when they inspect it.
        idle();
        return main;
    }

    private static View gameRow(MainActivity main, String label) throws Exception {
        return row(main.findViewById(R.id.rc_games), R.id.textView_title, label);
    }

    @Test
    public void gateWaitsForTheBindAsksForCustomModeAndClosesOnDisconnect() throws Exception {
        GameTunerHost host = GameTunerHost.samsung();
        MainActivity gated = main(new Intent(host.app, MainActivity.class));
        ProgressDialog waiting = null;
        // Collects the last ProgressDialog among all dialogs shown so far; the asserts below need
        // one to have been shown and already dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) waiting = (ProgressDialog) d;
        }
        assertNotNull(waiting);
        assertFalse(waiting.isShowing());
        // Once the bind is done, the gated screen finishes itself and queues the custom-mode
        // prompt, because the service is not yet in the mode the app needs.
        assertTrue(gated.isFinishing());
        Intent prompt = shadowOf(gated).getNextStartedActivity();
        assertEquals(SetCustomModeActivity.class.getName(), prompt.getComponent().getClassName());

        // The same prompt intent is used to build two separate activities, one answered No and one
        // answered Yes, so that both answers start from the same state.
        SetCustomModeActivity no = Robolectric.buildActivity(SetCustomModeActivity.class, prompt).setup().get();
        no.findViewById(R.id.btn_no).performClick();
        assertTrue(no.isFinishing());
        // No finishes the prompt and leaves the service's mode at 1, and starts no MainActivity.
        assertEquals(1, host.service.mode);

        SetCustomModeActivity yes = Robolectric.buildActivity(SetCustomModeActivity.class, prompt).setup().get();
        yes.findViewById(R.id.btn_yes).performClick();
        MainActivity main = main(shadowOf(yes).getNextStartedActivity());
        assertFalse(main.isFinishing());
        // The first recorded connection belongs to the MainActivity opened after Yes.
        // Disconnecting it finishes that screen; the ComponentName only needs the service's
        // package, and its class name is not checked.
        ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(new ComponentName(GameServiceConfig.GAME_SERVICE_PACKAGE, "GameService"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aChangedDensityRelaunchesTheAppButTheSavedOneDoesNot() throws Exception {
        GameTunerHost host = returningUser();
        // The splash is set up before any configuration change. An unchanged copy of the current
        // configuration then has to leave the restart flag false.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Configuration conf = new Configuration(host.app.getResources().getConfiguration());
        host.app.onConfigurationChanged(conf);
        assertFalse(prefs(host.app).getBoolean("sp_key_configuration_changed_need_to_restart", false));

        // Raising densityDpi by 80 is a real change, so the application sets the restart flag.
        conf.densityDpi = conf.densityDpi + 80;
        host.app.onConfigurationChanged(conf);
        assertTrue(prefs(host.app).getBoolean("sp_key_configuration_changed_need_to_restart", false));
        // The queue is cleared so that the next started intent read below is the relaunch itself.
        shadowOf(host.app).clearNextStartedActivities();

        // Any activity opened while the flag is set finishes during setup and starts
        // SplashActivity with FLAG_ACTIVITY_CLEAR_TASK; LicenseViewActivity is used here, and the
        // flag is cleared so the relaunch happens once.
        Activity next = Robolectric.buildActivity(LicenseViewActivity.class).setup().get();
        assertTrue(next.isFinishing());
        Intent relaunch = shadowOf(next).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(prefs(host.app).getBoolean("sp_key_configuration_changed_need_to_restart", false));
    }

    @Test
    public void middlelinkOpensNoticeAndBackWalksTheDrawerPages() throws Exception {
        returningUser();
        // The host returned by returningUser is not kept, so the intent is built from the
        // Robolectric application, which is the same app.
        MainActivity main = main(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("middlelink", "notice"));
        assertEquals("NoticeTabFragment", main.getFragmentManager().findFragmentById(R.id.container).getTag());

        ListView menu = main.findViewById(R.id.lv_nav_menu);
        // Drawer position 2 opens the settings page. It is pushed on top of the notice page, and
        // the back presses below walk that stack.
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        idle();
        assertEquals("SettingsTabFragment", main.getFragmentManager().findFragmentById(R.id.container).getTag());

        main.onBackPressed();
        assertEquals("NoticeTabFragment", main.getFragmentManager().findFragmentById(R.id.container).getTag());
        main.onBackPressed();
        // The games page sits under the deep-linked notice page even though it was never shown
        // directly. The trace is settings, then notice, then games, then finish.
        assertEquals("MainTabGameFragment", main.getFragmentManager().findFragmentById(R.id.container).getTag());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void usageLogConsentCancelWaitsFourHoursAndAgreeTurnsCollectionOn() throws Exception {
        GameTunerHost host = returningUser();
        // Clears the answered flag that returningUser set, so that this MainActivity asks for
        // consent.
        prefs(host.app).edit().putBoolean("sp_key_fa_agreement_answered", false).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The dialog's tag is Class.toString() of the fragment class, that is "class " followed by
        // its full name.
        String tag = FaAgreementDialogFragment.class.toString();
        DialogFragment consent = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag(tag);
        consent.getDialog().cancel();
        idle();
        // After a cancel, a pause and resume shortly afterwards does not show the dialog again.
        controller.pause().resume();
        idle();
        assertNull(controller.get().getFragmentManager().findFragmentByTag(tag));

        // Backdates the last cancel by 5 × 3,600,000 ms, which is 5 hours and longer than the wait
        // the test expects, so the next resume asks again.
        prefs(host.app).edit().putLong("sp_key_last_canceled_time", System.currentTimeMillis() - 5 * 3600_000L).apply();
        controller.pause().resume();
        idle();
        consent = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag(tag);
        consent.getDialog().findViewById(R.id.btn_apply).performClick();
        // Agreeing stores usage-log agreement version 1.
        assertEquals(1, prefs(host.app).getInt("sp_key_usage_log_agree_version", 0));
        main(new Intent(host.app, MainActivity.class));
        // Collection is checked on a MainActivity created after the agreement, by reading
        // FirebaseAnalytics' private collectionEnabled field through reflection.
        assertTrue((Boolean) ReflectionHelpers.getField(FirebaseAnalytics.getInstance(host.app), "collectionEnabled"));
    }

    @Test
    public void gamesPageLaunchesAGameAndOpensItsSettingsOnlyInCustomMode() throws Exception {
        GameTunerHost host = returningUser();
        MainActivity main = main(new Intent(host.app, MainActivity.class));
        View puzzle = gameRow(main, "Block Puzzle");
        // Clears the intents queued while the screen was built, so that each read below returns
        // the intent from the click just before it.
        shadowOf(host.app).clearNextStartedActivities();

        puzzle.findViewById(R.id.btn_launch).performClick();
        assertEquals("com.example.puzzle", shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());
        puzzle.findViewById(R.id.iv_setting).performClick();
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(GameSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("com.example.puzzle", settings.getStringExtra("KEY_package_name"));

        ListView menu = main.findViewById(R.id.lv_nav_menu);
        // Drawer position 1 moves to another page. The service's mode is set to 1 while the games
        // page is hidden, and back returns to the games page in that state.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        idle();
        host.service.mode = 1;
        main.onBackPressed();
        idle();
        gameRow(main, "Road Racer").findViewById(R.id.iv_setting).performClick();
        // Outside custom mode, the settings button opens nothing and shows this toast.
        assertEquals(host.app.getString(R.string.text_3dot_button_custom_mode_needed), ShadowToast.getTextOfLatestToast());
    }

    private static String licenseText(Activity from) {
        // Uses up the next intent queued by from, so this has to be called straight after the
        // click that opened the licence screen.
        Activity license = Robolectric.buildActivity(LicenseViewActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        return ((TextView) license.findViewById(R.id.textView_license)).getText().toString();
    }

    @Test
    public void settingsPageSwitchesConsentAndShowsLicencesTermsVersionAndLogoTaps() throws Exception {
        GameTunerHost host = returningUser();
        MainActivity main = main(new Intent(host.app, MainActivity.class).putExtra("middlelink", "settings"));
        // The rows are the children of the scroll view's first child. Only the consent row and the
        // about block are visible; every other row must be hidden.
        ViewGroup rows = (ViewGroup) ((ViewGroup) main.findViewById(R.id.scroll_view)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            int id = rows.getChildAt(i).getId();
            assertEquals(id == R.id.rl_fa || id == R.id.container_about, rows.getChildAt(i).getVisibility() == View.VISIBLE);
        }
        // Tapping the consent row agrees at once, with no dialog: it stores version 1 and turns
        // collection on.
        main.findViewById(R.id.rl_fa).performClick();
        assertEquals(1, prefs(host.app).getInt("sp_key_usage_log_agree_version", 0));
        assertTrue((Boolean) ReflectionHelpers.getField(FirebaseAnalytics.getInstance(host.app), "collectionEnabled"));

        main.findViewById(R.id.tv_fa_detail).performClick();
        assertEquals(host.app.getString(R.string.msg_firebase_agreement), licenseText(main));
        main.findViewById(R.id.textView_open_source).performClick();
        assertTrue(licenseText(main).contains("Open source software used in"));
        main.findViewById(R.id.textView_terms_and_conditions).performClick();
        assertTrue(licenseText(main).length() > 100);
        assertEquals("v3.4.04", ((TextView) main.findViewById(R.id.textView_version)).getText().toString());

        // Six taps on the logo. Tap 1 shows text_about_01. The toast count is still 1 at tap 5, so
        // taps 2 to 5 show nothing. Tap 6 shows text_about_02, as the check after the loop
        // confirms.
        for (int tap = 1; tap <= 6; tap++) {
            main.findViewById(R.id.iv_app_icon).performClick();
            if (tap == 1) assertEquals(host.app.getString(R.string.text_about_01), ShadowToast.getTextOfLatestToast());
            if (tap == 5) assertEquals(1, ShadowToast.shownToastCount());
        }
        assertEquals(host.app.getString(R.string.text_about_02), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void koreanAndChineseUsersReadTheTermsInTheirLanguageOnIntroAndSettings() throws Exception {
        GameTunerHost host = returningUser();
        Locale device = Locale.getDefault();
        try {
            // Each entry pairs a language tag with a phrase that its terms text has to contain.
            // Both IntroActivity and the settings' terms screen are built after the locale is set,
            // so both pick it up.
            for (String[] language : new String[][]{{"ko-KR", "이용 약관"}, {"zh-TW", "條款及細則"}, {"zh-Hans-CN", "条款和条件"}}) {
                Locale.setDefault(Locale.forLanguageTag(language[0]));
                Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
                assertTrue(((TextView) intro.findViewById(R.id.editText_eula_contents)).getText().toString().contains(language[1]));
                MainActivity main = main(new Intent(host.app, MainActivity.class).putExtra("middlelink", "settings"));
                main.findViewById(R.id.textView_terms_and_conditions).performClick();
                assertTrue(licenseText(main).contains(language[1]));
            }
        } finally {
            // Restores the device locale even when an assertion fails, so that later tests run in
            // the usual language.
            Locale.setDefault(device);
        }
    }

    @Test
    public void contactEntryIsOfferedOnlyWhenMembersIsInstalled() throws Exception {
        GameTunerHost host = returningUser();
        // With no contact app installed, the drawer's contact entry is hidden.
        assertEquals(View.GONE, main(new Intent(host.app, MainActivity.class)).findViewById(R.id.ll_nav_contact_us).getVisibility());

        // Installs the contact package and registers an activity with a VIEW/DEFAULT filter for
        // the "voc" scheme, so that a voc: intent resolves and the entry is shown.
        PackageInfo members = new PackageInfo();
        members.packageName = "com.samsung.android.voc";
        members.versionCode = 170001000;
        shadowOf(host.app.getPackageManager()).installPackage(members);
        ComponentName contact = new ComponentName("com.samsung.android.voc", "com.samsung.android.voc.Contact");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(contact);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("voc");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(contact, filter);
        MainActivity main = main(new Intent(host.app, MainActivity.class));
        shadowOf(host.app).clearNextStartedActivities();
        main.findViewById(R.id.ll_nav_contact_us).performClick();
        // The click opens the contact page through a voc: URI rather than an explicit component.
        assertEquals("voc://view/contactUs", shadowOf(host.app).getNextStartedActivity().getDataString());
    }
}
