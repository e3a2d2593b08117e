/*
 * Robolectric tests that follow the launch path from SplashActivity to the first working screen.
 * Each test first gets a GameTunerHost, and its assertions read that host's app and its fake
 * service. splashRoute ends the splash video and returns the intent it queued. The tests then open
 * each queued intent in turn: the intro and EULA agreement, the custom-mode prompt, the games
 * list, the dialog for an older game service, the screen for other makers, and the EULA update.
 * Each step reads the intent left by the step before, so the order of clicks and opens matters.
 */
package com.samsung.android.gametuner.thin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.VideoView;

import com.samsung.android.gametuner.thin.activity.EulaUpdateActivity;
import com.samsung.android.gametuner.thin.activity.IntroActivity;
import com.samsung.android.gametuner.thin.activity.MainActivity;
import com.samsung.android.gametuner.thin.activity.NonSamsungActivity;
import com.samsung.android.gametuner.thin.activity.SetCustomModeActivity;
import com.samsung.android.gametuner.thin.activity.SplashActivity;
import com.samsung.android.gametuner.thin.host.GameTunerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends HostTest {

    /** Plays the splash to its end and returns the screen it opens. */
    private static Intent splashRoute(GameTunerHost host) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        VideoView video = splash.findViewById(R.id.videoView);
        // The completion listener is invoked directly, with null as the player, so the splash ends
        // without the video ever playing.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle();
        // The next screen is read from the application's queue of started activities after idle()
        // has run.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void newUserAgreesToEulaSetsCustomModeAndSeesTheGames() throws Exception {
        GameTunerHost host = GameTunerHost.samsung();
        Intent next = splashRoute(host);
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());

        IntroActivity intro = open(IntroActivity.class, next);
        assertTrue(((TextView) intro.findViewById(R.id.editText_eula_contents)).getText().length() > 0);
        intro.findViewById(R.id.ll_eula_agree).performClick();
        // The stored flag is read with false as its default, so a missing key fails the test just
        // as a false value would.
        assertTrue(host.app.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE).getBoolean("SP_KEY_IS_EULA_AGREED", false));

        // Opened right after the agreement, MainActivity does not list the games yet: it queues
        // SetCustomModeActivity, which has to be answered first.
        MainActivity gated = open(MainActivity.class, shadowOf(host.app).getNextStartedActivity());
        Intent prompt = shadowOf(gated).getNextStartedActivity();
        assertEquals(SetCustomModeActivity.class.getName(), prompt.getComponent().getClassName());

        SetCustomModeActivity setCustom = open(SetCustomModeActivity.class, prompt);
        setCustom.findViewById(R.id.btn_yes).performClick();
        // Yes leaves the fake service's mode at 4, and the second MainActivity is opened in that
        // state.
        assertEquals(4, host.service.mode);

        MainActivity main = open(MainActivity.class, shadowOf(setCustom).getNextStartedActivity());
        RecyclerView games = main.findViewById(R.id.rc_games);
        // Game rows arrive after the screen opens, so the loop polls up to 50 times, 100 ms apart
        // (about 5 s in all), until the adapter holds more than 2 items; if they never arrive, the
        // asserts below fail.
        for (int i = 0; i < 50 && games.getAdapter().getItemCount() <= 2; i++) {
            Thread.sleep(100);
            idle();
        }
        // The count label and the adapter disagree on purpose: the label reads " (2)" while the
        // adapter holds 4 items.
        assertEquals(" (2)", ((TextView) main.findViewById(R.id.tv_game_count)).getText().toString());
        assertEquals(4, games.getAdapter().getItemCount());
    }

    @Test
    public void outdatedGameServiceShowsTheSupportedDeviceDialog() throws Exception {
        GameTunerHost host = GameTunerHost.samsung();
        // The service's package info is fetched, given versionCode 115_099_999 and installed
        // again, so that MainActivity sees this version when it checks the service.
        android.content.pm.PackageInfo old = host.app.getPackageManager().getPackageInfo(GameServiceConfig.GAME_SERVICE_PACKAGE, 0);
        old.versionCode = 115_099_999;
        shadowOf(host.app.getPackageManager()).installPackage(old);

        MainActivity main = open(MainActivity.class, new Intent(host.app, MainActivity.class));
        // The dialog is found by its tag right after the activity opens, without any idle() in
        // between.
        android.app.DialogFragment dialog = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("SupportedDeviceDialogFragment");
        dialog.getDialog().findViewById(R.id.btn_apply).performClick();
        idle();
        // Pressing apply finishes the whole activity, not only the dialog.
        assertTrue(main.isFinishing());
    }

    @Test
    public void otherMakersGetTheNonSamsungScreen() throws Exception {
        GameTunerHost host = GameTunerHost.of("Pixel maker");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No video completion is fired here: for another maker, the splash queues its next screen
        // during setup.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NonSamsungActivity.class.getName(), next.getComponent().getClassName());

        NonSamsungActivity screen = open(NonSamsungActivity.class, next);
        // The maker string passed to GameTunerHost.of is shown unchanged.
        assertEquals("Pixel maker", ((TextView) screen.findViewById(R.id.tv_manufacturer)).getText().toString());
    }

    @Test
    public void olderAgreedEulaRoutesToTheUpdate() throws Exception {
        GameTunerHost host = GameTunerHost.samsung();
        // Seeds a user who agreed to EULA 3 while 5 is the latest one; because 3 < 5, the splash
        // sends this user to the update screen instead of the intro.
        host.app.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE).edit()
                .putBoolean("SP_KEY_IS_EULA_AGREED", true)
                .putLong("SP_KEY_LAST_AGREED_EULA_ID", 3)
                .putLong("SP_KEY_LATEST_EULA_ID", 5)
                .putString("SP_KEY_LATEST_EULA_TEXT", "New terms")
                .apply();
        Intent next = splashRoute(host);
        assertEquals(EulaUpdateActivity.class.getName(), next.getComponent().getClassName());

        EulaUpdateActivity update = open(EulaUpdateActivity.class, next);
        update.findViewById(R.id.ll_eula_agree).performClick();
        // Agreeing to the update moves the last agreed id from 3 up to the latest id, 5.
        assertEquals(5, host.app.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE).getLong("SP_KEY_LAST_AGREED_EULA_ID", 0));
    }
}
