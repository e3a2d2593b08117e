/*
 * Tests how the app pulls notices, EULAs and store data from the server that ServerStandIn.start()
 * runs, and what the user sees afterwards. agreedUser stores EULA 5 as both agreed and latest.
 * launchAndPull opens the splash screen, runs jobs 4096 and 8192 by hand and then waits in real
 * time for SP_KEY_LATEST_NOTICE_ID to change from 0. pulled() does this once and stops the server.
 * Each test then checks the stored preferences, the notice database, the posted notifications or
 * the screens that open.
 */
package com.samsung.android.gametuner.thin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.samsung.android.gametuner.thin.activity.DeepLinkManagementActivity;
import com.samsung.android.gametuner.thin.activity.EulaUpdateActivity;
import com.samsung.android.gametuner.thin.activity.MainActivity;
import com.samsung.android.gametuner.thin.activity.SplashActivity;
import com.samsung.android.gametuner.thin.controls.DatabaseHelper;
import com.samsung.android.gametuner.thin.host.GameTunerHost;
import com.samsung.android.gametuner.thin.host.ServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ServerTest extends HostTest {

    /** A user who agreed to EULA 5 and uses the tuner's custom mode, with the servers up. */
    private static GameTunerHost agreedUser() throws Exception {
        GameTunerHost host = customMode();
        // With the last agreed and the latest EULA id both 5, any EULA the server offers above 5
        // counts as newer.
        prefs(host.app).edit().putBoolean("SP_KEY_IS_EULA_AGREED", true)
                .putLong("SP_KEY_LAST_AGREED_EULA_ID", 5).putLong("SP_KEY_LATEST_EULA_ID", 5)
                .putBoolean("sp_key_fa_agreement_answered", true).apply();
        return host;
    }

    /** Launches the app, which restarts the pulling job, and runs that job and the work it starts. */
    private static void launchAndPull(GameTunerHost host) throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // These are the job ids the app schedules; the boot and locale tests look for 4096 among
        // the pending jobs.
        host.runJob(4096);
        host.runJob(8192);
        // The pull runs off the main thread, so this polls for up to about 5 s of real time; when
        // the server is down the id stays 0 and the loop simply runs out.
        for (int i = 0; i < 50 && prefs(host.app).getLong("SP_KEY_LATEST_NOTICE_ID", 0) == 0; i++) {
            Thread.sleep(100);
        }
        // The extra 200 ms lets writes that come after the notice id finish, and idle() then runs
        // their main-thread callbacks before the checks.
        Thread.sleep(200);
        idle();
    }

    /** The agreed user after one launch that pulled from the server's data. */
    private static GameTunerHost pulled() throws Exception {
        ServerStandIn server = ServerStandIn.start();
        GameTunerHost host = agreedUser();
        launchAndPull(host);
        // The server is stopped right after the pull, so tests built on pulled() see only what was
        // stored.
        server.stop();
        return host;
    }

    @Test
    public void pulledNoticesBadgeTheIconAndItsLinkListsThemNewestFirst() throws Exception {
        GameTunerHost host = pulled();
        // 12 is the newest notice id in the server's data, and two notices reach the database.
        assertEquals(12, prefs(host.app).getLong("SP_KEY_LATEST_NOTICE_ID", 0));
        assertEquals(2, DatabaseHelper.getInstance(host.app).getNoticeList(0).size());

        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        Notification badge = shadowOf(notifications).getAllNotifications().get(0);
        // The badge number equals the count of new notices, 2.
        assertEquals(2, badge.number);
        Intent link = shadowOf(badge.contentIntent).getSavedIntent();
        assertEquals("gametuner://middlelink?action=notice", link.getDataString());

        // The link intent names no component, so it is resolved through the package manager the
        // way the system would when the notification is tapped.
        link.setComponent(host.app.getPackageManager().resolveActivity(link, 0).activityInfo.getComponentName());
        Activity deepLink = Robolectric.buildActivity(DeepLinkManagementActivity.class, link).setup().get();
        // DeepLinkManagementActivity forwards to MainActivity, and the test opens MainActivity
        // with that forwarded intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(deepLink).getNextStartedActivity()).setup().get();
        idle();
        ExpandableListAdapter notices = ((ExpandableListView) main.findViewById(R.id.listview_notices)).getExpandableListAdapter();
        assertEquals(2, notices.getGroupCount());
        // Group 0 holds the newer notice; the title is read by reflection from each group object's
        // title field.
        assertEquals("New heat warning", ReflectionHelpers.getField(notices.getGroup(0), "title"));
        assertEquals("Frame rate limits", ReflectionHelpers.getField(notices.getGroup(1), "title"));
        // Opening the notice list stores 12 as the last notice seen.
        assertEquals(12, prefs(host.app).getLong("SP_KEY_LAST_SEEN_NOTICE_ID", 0));
    }

    @Test
    public void aNewerEulaIsShownAtTheNextLaunchAndAgreeingStoresItsId() throws Exception {
        GameTunerHost host = pulled();
        assertEquals(6, prefs(host.app).getLong("SP_KEY_LATEST_EULA_ID", 0));

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        VideoView video = splash.findViewById(R.id.videoView);
        // As during a launch, the video's completion is called by hand; because 6 is above the
        // agreed 5, the splash screen then starts EulaUpdateActivity.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle();
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(EulaUpdateActivity.class.getName(), next.getComponent().getClassName());
        EulaUpdateActivity update = Robolectric.buildActivity(EulaUpdateActivity.class, next).setup().get();
        assertTrue(((TextView) update.findViewById(R.id.textView_eula)).getText().toString().contains("version 6"));
        update.findViewById(R.id.ll_eula_agree).performClick();
        assertEquals(6, prefs(host.app).getLong("SP_KEY_LAST_AGREED_EULA_ID", 0));
    }

    @Test
    public void aGermanUserIsShownTheNewestGermanEula() throws Exception {
        ServerStandIn server = ServerStandIn.start();
        // Three EULAs are offered: DE 45, EN 46 and DE 46. A German device has to get DE 46, not
        // the English text of the same version and not the older German one.
        server.data.put("eulas", new JSONArray()
                .put(new JSONObject().put("version", 45).put("locale", "DE").put("content", "<p>Version 45.</p>"))
                .put(new JSONObject().put("version", 46).put("locale", "EN").put("content", "<p>Version 46.</p>"))
                .put(new JSONObject().put("version", 46).put("locale", "DE").put("content", "<p>Fassung 46.</p>")));
        // The default locale is saved here and restored in finally, so later tests run with the
        // device locale.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            GameTunerHost host = agreedUser();
            launchAndPull(host);
            assertEquals(46, prefs(host.app).getLong("SP_KEY_LATEST_EULA_ID", 0));
            EulaUpdateActivity update = Robolectric.buildActivity(EulaUpdateActivity.class).setup().get();
            assertEquals("Fassung 46.", ((TextView) update.findViewById(R.id.textView_eula)).getText().toString().trim());
        } finally {
            Locale.setDefault(device);
            server.stop();
        }
    }

    @Test
    public void withTheServerDownTheJobEndsAndNothingNewIsShown() throws Exception {
        ServerStandIn server = ServerStandIn.start();
        // The server is stopped right away, so the pull finds nothing listening; launchAndPull
        // then waits out its full loop and every value stays where agreedUser set it.
        server.stop();
        GameTunerHost host = agreedUser();
        launchAndPull(host);
        assertEquals(0, prefs(host.app).getLong("SP_KEY_LATEST_NOTICE_ID", 0));
        assertEquals(5, prefs(host.app).getLong("SP_KEY_LATEST_EULA_ID", 0));
        assertTrue(shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void aLocaleChangeEmptiesTheNoticesAndPullsAgain() throws Exception {
        ServerStandIn server = ServerStandIn.start();
        GameTunerHost host = agreedUser();
        launchAndPull(host);
        // setPackage limits the broadcast to this app's receivers.
        host.app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED).setPackage(host.app.getPackageName()));
        idle();
        assertEquals(0, DatabaseHelper.getInstance(host.app).getNoticeList(0).size());
        // The default is -1, so the check only passes if 0 was actually written, not if the key is
        // missing.
        assertEquals(0, prefs(host.app).getLong("SP_KEY_LATEST_NOTICE_ID", -1));
        // After a locale change, the pull job is scheduled again.
        assertNotNull(host.app.getSystemService(android.app.job.JobScheduler.class).getPendingJob(4096));
        server.stop();
    }

    @Test
    public void theStoreDecidesTheAboutButtonAndTheUpdatePrompt() throws Exception {
        ServerStandIn server = ServerStandIn.start();
        GameTunerHost host = agreedUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // GosUpdateFragment sits two levels down: inside the header fragment, which is inside
        // MainTabGameFragment, each with its own child manager.
        android.app.FragmentManager header = main.getFragmentManager().findFragmentByTag("MainTabGameFragment")
                .getChildFragmentManager().findFragmentById(R.id.fragment_game_header).getChildFragmentManager();
        // The update fragment appears only after the store reply comes in, so this polls for up to
        // about 5 s.
        for (int i = 0; i < 50 && header.findFragmentByTag("GosUpdateFragment") == null; i++) {
            Thread.sleep(100);
            idle();
        }
        // Activities that MainActivity started during setup are cleared, so the next read is the
        // one btn_go starts.
        shadowOf(host.app).clearNextStartedActivities();
        header.findFragmentByTag("GosUpdateFragment").getView().findViewById(R.id.btn_go).performClick();
        assertEquals("samsungapps://ProductDetail/" + GameServiceConfig.GAME_SERVICE_PACKAGE,
                shadowOf(host.app).getNextStartedActivity().getDataString());

        // The middlelink extra "settings" opens MainActivity on its settings page.
        MainActivity settings = Robolectric.buildActivity(MainActivity.class,
                new Intent(host.app, MainActivity.class).putExtra("middlelink", "settings")).setup().get();
        View storeButton = settings.findViewById(R.id.btn_gameservice);
        for (int i = 0; i < 50 && storeButton.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(View.VISIBLE, storeButton.getVisibility());

        // Once the package is removed from the store data, a newly opened settings page has to
        // hide the button. A fixed 500 ms wait is used instead of polling, because a poll for GONE
        // could stop before the store reply is handled.
        server.data.getJSONObject("store").remove(GameServiceConfig.GAME_SERVICE_PACKAGE);
        MainActivity again = Robolectric.buildActivity(MainActivity.class,
                new Intent(host.app, MainActivity.class).putExtra("middlelink", "settings")).setup().get();
        Thread.sleep(500);
        idle();
        assertEquals(View.GONE, again.findViewById(R.id.btn_gameservice).getVisibility());
        server.stop();
    }

    @Test
    public void bootSchedulesThePullingJob() throws Exception {
        GameTunerHost host = GameTunerHost.samsung();
        // Only a boot broadcast is sent, with no launch, and that alone must leave job 4096
        // pending.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
        idle();
        assertNotNull(host.app.getSystemService(android.app.job.JobScheduler.class).getPendingJob(4096));
    }
}
