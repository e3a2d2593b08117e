/*
 * Tests the home-screen widgets, the quick-launch grid one of them opens, the in-game services a
 * game start sets off, the storage permission screens and macro management, using a host from
 * customMode() or GameTunerHost.samsung(). Widgets are created through the shadow AppWidgetManager
 * and read back with getViewFor after each update. Mode choices travel as broadcasts that setMode
 * sends to a chosen widget class, and their effect is read from host.service. Services the app
 * asks to start are found with nextStart and run by runStartedService. Work off the main thread is
 * waited for with short real-time sleeps followed by idle().
 */
package com.samsung.android.gametuner.thin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.activity.SplashActivity;
import com.samsung.android.gametuner.thin.activity.V3QuickLaunchActivity;
import com.samsung.android.gametuner.thin.host.GameTunerHost;
import com.samsung.android.gametuner.thin.data.GtDbHelper;
import com.samsung.android.gametuner.thin.widget.GameLaunchAppWidget;
import com.samsung.android.gametuner.thin.widget.V3ModeTogglerAppWidget;
import com.samsung.android.gametuner.thin.widget.V3ModeTogglerSmallAppWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends HostTest {

    /**
     * The grid fills its adapter off the main thread, so this polls for up to about 5 s for at
     * least one game.
     */
    private static V3QuickLaunchActivity quickLaunch(Intent intent) throws Exception {
        V3QuickLaunchActivity activity = Robolectric.buildActivity(V3QuickLaunchActivity.class, intent).setup().get();
        RecyclerView games = activity.findViewById(R.id.rv_games);
        for (int i = 0; i < 50 && games.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(100);
            idle();
        }
        // The RecyclerView is measured and laid out at 720 by 1000 px by hand; without a layout it
        // creates no child rows and getChildAt returns null.
        games.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        games.layout(0, 0, 720, 1000);
        return activity;
    }

    private static String title(V3QuickLaunchActivity activity, int position) {
        RecyclerView games = activity.findViewById(R.id.rv_games);
        // position is a child index; it matches the adapter position here because the grid was
        // just laid out from the top.
        return ((TextView) games.getChildAt(position).findViewById(R.id.textView_title)).getText().toString();
    }

    @Test
    public void gameLauncherWidgetOpensTheGridWhoseGamesLaunch() throws Exception {
        GameTunerHost host = customMode();
        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        // createWidget inflates the given layout and runs the provider's update, and getViewFor
        // returns the resulting view.
        int id = shadowOf(widgets).createWidget(GameLaunchAppWidget.class, R.layout.v3_game_launch_app_widget);
        // Clicking rl_game_launch fires the pending intent the provider set on it, which starts
        // the grid activity.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.rl_game_launch).performClick();
        idle();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(V3QuickLaunchActivity.class.getName(), opened.getComponent().getClassName());

        V3QuickLaunchActivity activity = quickLaunch(opened);
        // In the default sort order, Block Puzzle comes first and Road Racer second.
        assertEquals("Block Puzzle", title(activity, 0));
        assertEquals("Road Racer", title(activity, 1));
        RecyclerView games = activity.findViewById(R.id.rv_games);
        // Tapping the second child must launch com.example.racer itself.
        games.getChildAt(1).performClick();
        assertEquals("com.example.racer", shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());

        activity.findViewById(R.id.btn_random_launch).performClick();
        // Which game the random launch picks is not fixed, so only the shared com.example. prefix
        // is checked; the grid also finishes after launching.
        assertTrue(shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName().startsWith("com.example."));
        assertTrue(activity.isFinishing());

        // The first grid has finished, so a fresh one is opened from the same intent to test the
        // Game Tuner button.
        V3QuickLaunchActivity again = quickLaunch(opened);
        again.findViewById(R.id.btn_game_tuner).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recentSortPutsTheLastPlayedFirstAndAnEmptyGridOnlyToasts() throws Exception {
        GameTunerHost host = customMode();
        // Sort type 2 plus a usage record for the racer from one second ago must move Road Racer
        // to the front, the reverse of the default order.
        prefs(host.app).edit().putInt("sp_key_sort_type", 2).apply();
        android.app.usage.UsageStatsManager usage = host.app.getSystemService(android.app.usage.UsageStatsManager.class);
        // The record runs from time 0 to now, so it overlaps any range ending now that the app
        // might query.
        shadowOf(usage).addUsageStats(android.app.usage.UsageStatsManager.INTERVAL_DAILY,
                org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName("com.example.racer").setLastTimeUsed(System.currentTimeMillis() - 1000)
                        .setFirstTimeStamp(0).setLastTimeStamp(System.currentTimeMillis()).build());
        V3QuickLaunchActivity activity = quickLaunch(new Intent(host.app, V3QuickLaunchActivity.class));
        assertEquals("Road Racer", title(activity, 0));

        // Both games are relabelled as non-games, so the next grid finds nothing to show.
        host.service.packages.get("com.example.racer").put("category_code", "non-game");
        host.service.packages.get("com.example.puzzle").put("category_code", "non-game");
        // quickLaunch is not used here because it would poll for games that never arrive; a fixed
        // 500 ms wait takes its place.
        V3QuickLaunchActivity empty = Robolectric.buildActivity(V3QuickLaunchActivity.class).setup().get();
        Thread.sleep(500);
        idle();
        // Started activities are cleared, so the null check below covers only the random-launch
        // tap.
        shadowOf(host.app).clearNextStartedActivities();
        empty.findViewById(R.id.btn_random_launch).performClick();
        assertEquals(host.app.getString(R.string.msg_nogames), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void macroGuideShowsItsTitleAndLeavingRecordsItWasSeen() throws Exception {
        GameTunerHost host = customMode();
        com.samsung.android.gametuner.thin.activity.MacroGuideActivity guide =
                Robolectric.buildActivity(com.samsung.android.gametuner.thin.activity.MacroGuideActivity.class).setup().get();
        idle();
        assertEquals(host.app.getString(R.string.title_activity_macro_guide),
                ((android.support.v7.widget.Toolbar) guide.findViewById(R.id.toolbar)).getTitle().toString());
        // Only finish() runs here, with no further lifecycle steps, so the seen flag has to be
        // written by finish() itself.
        guide.finish();
        assertTrue(prefs(host.app).getBoolean("sp_key_has_seen_macro_guide", false));
    }

    @Test
    public void modeWidgetShowsTheServiceModeAndItsToggleSwitchesToCustom() throws Exception {
        // The host is not put into custom mode; the widget shows mode_unknown until a refresh asks
        // the service, which then reports mid.
        GameTunerHost host = GameTunerHost.samsung();
        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        int id = shadowOf(widgets).createWidget(com.samsung.android.gametuner.thin.widget.ModeTogglerAppWidget.class, R.layout.mode_toggler_app_widget);
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals(host.app.getString(R.string.mode_unknown), ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString());

        // The icon does not switch modes; it opens SetCustomModeActivity, and the test keeps that
        // intent to open the popup later.
        widget.findViewById(R.id.appwidget_icon).performClick();
        idle();
        Intent popup = shadowOf(host.app).getNextStartedActivity();
        assertEquals(com.samsung.android.gametuner.thin.activity.SetCustomModeActivity.class.getName(), popup.getComponent().getClassName());
        widget.findViewById(R.id.appwidget_refresh).performClick();
        idle();
        // The view is read again after each refresh, so the text comes from the latest update.
        widget = shadowOf(widgets).getViewFor(id);
        assertEquals(host.app.getString(R.string.mode_mid), ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString());

        // Pressing yes in the popup switches the service to custom mode, and the next refresh
        // shows mode_custom.
        Robolectric.buildActivity(com.samsung.android.gametuner.thin.activity.SetCustomModeActivity.class, popup).setup().get()
                .findViewById(R.id.btn_yes).performClick();
        widget.findViewById(R.id.appwidget_refresh).performClick();
        idle();
        widget = shadowOf(widgets).getViewFor(id);
        assertEquals(host.app.getString(R.string.mode_custom), ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString());
    }

    private static String widgetText(AppWidgetManager widgets, int id) {
        return ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString();
    }

    /**
     * The broadcast names the widget class directly and carries the mode's ordinal and the custom
     * id cut to an int; CUSTOM with race, for example, sends the CUSTOM ordinal and race's row id.
     */
    private static void setMode(GameTunerHost host, Class<?> widget, AppListManager.PerformanceMode mode, long customId) {
        host.app.sendBroadcast(new Intent(host.app, widget).setAction(V3ModeTogglerAppWidget.SET_MODE)
                .putExtra(V3ModeTogglerAppWidget.EXTRA_MODE, mode.ordinal()).putExtra(V3ModeTogglerAppWidget.EXTRA_CUSTOM_ID, (int) customId));
        idle();
    }

    @Test
    public void v3ModeWidgetsListTheModesAndSwitchTheServiceToTheChosenOne() throws Exception {
        GameTunerHost host = customMode();
        GtDbHelper db = GtDbHelper.getInstance(host.app);
        // saveNewCustomMode returns the new row's id, which is kept as race and used both for the
        // list and for setMode.
        long race = db.saveNewCustomMode("Race", "fast", 70, 60f, 0, 100, false, false, false, 0, false, 2, 0);
        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        int big = shadowOf(widgets).createWidget(V3ModeTogglerAppWidget.class, R.layout.v3_mode_widget);
        int small = shadowOf(widgets).createWidget(V3ModeTogglerSmallAppWidget.class, R.layout.v3_mode_widget_small);
        assertEquals(host.app.getString(R.string.mode_unknown), widgetText(widgets, big));
        shadowOf(widgets).getViewFor(big).findViewById(R.id.appwidget_icon).performClick();
        idle();
        // notifyToUpdate makes the widgets redraw from the service's current state, so the mode
        // set by the icon click shows up.
        V3ModeTogglerAppWidget.notifyToUpdate(host.app);
        idle();
        // the database's own first custom mode, id 1, the one last applied
        assertEquals(host.app.getString(R.string.mode_custom), widgetText(widgets, big));
        db.setIdInGameMode((int) race, 1);

        // A second click on the icon opens the mode list inside the big widget.
        shadowOf(widgets).getViewFor(big).findViewById(R.id.appwidget_icon).performClick();
        idle();
        assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(big).findViewById(R.id.rl_list).getVisibility());
        // The list service is built directly, with an intent that names CUSTOM and race as the
        // current choice, the same way the widget's list would ask for it.
        Intent list = new Intent().putExtra(V3ModeTogglerAppWidget.EXTRA_MODE, AppListManager.PerformanceMode.CUSTOM.ordinal())
                .putExtra(V3ModeTogglerAppWidget.EXTRA_CUSTOM_ID, (int) race);
        android.widget.RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(V3ModeTogglerAppWidget.ModeListService.class)
                .create().get().onGetViewFactory(list);
        // RemoteViewsFactory requires onCreate before getCount or getViewAt.
        rows.onCreate();
        // cancel, the presets (high and low differ from mid in the saved defaults), the database's
        // Custom and 50-60, then Race
        assertEquals(9, rows.getCount());
        // Row 8 is the last of the nine rows; apply inflates its RemoteViews into a real view so
        // the text and colour can be read.
        TextView last = rows.getViewAt(8).apply(host.app, null).findViewById(R.id.tv_text);
        assertEquals("Race", last.getText().toString());
        assertEquals(host.app.getColor(R.color.white), last.getCurrentTextColor());

        // HIGH reaches the service as mode 0, the small widget shows mode_high, and the big
        // widget's list closes.
        setMode(host, V3ModeTogglerAppWidget.class, AppListManager.PerformanceMode.HIGH, 1);
        assertEquals(0, host.service.mode);
        assertEquals(host.app.getString(R.string.mode_high), widgetText(widgets, small));
        assertEquals(View.GONE, shadowOf(widgets).getViewFor(big).findViewById(R.id.rl_list).getVisibility());
        // The broadcast goes to the small widget class only, yet both widgets show Race
        // afterwards. The service gets mode 4 and custom id 1, although race's own id was sent.
        setMode(host, V3ModeTogglerSmallAppWidget.class, AppListManager.PerformanceMode.CUSTOM, race);
        assertEquals(4, host.service.mode);
        assertEquals(1, host.service.lastSetCustomModeId);
        assertEquals("Race", widgetText(widgets, big));
        assertEquals("Race", widgetText(widgets, small));
    }

    /** The service start the broadcast asked for, run as the system would run it. */
    /** The last start of that service the app asked for. */
    private static Intent nextStart(GameTunerHost host, Class<?> type) {
        Intent start;
        do {
            start = shadowOf(host.app).getNextStartedService();
        } while (start.getComponent() == null || !type.getName().equals(start.getComponent().getClassName()));
        return start;
    }

    private static <T extends android.app.Service> T runStartedService(GameTunerHost host, Class<T> type) {
        // The service is built with the intent the app sent, then created and started with flags 0
        // and start id 1.
        T service = Robolectric.buildService(type, nextStart(host, type)).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    @Test
    public void gameStartPostsTheControllerAndHeatNotificationsAndStopRemovesThem() throws Exception {
        GameTunerHost host = customMode();
        // The ": +2" expected later in the heat notification's sub text matches the
        // custom_cpu_level of 2 set here for the puzzle.
        host.service.packages.get("com.example.puzzle").put("custom_cpu_level", 2);
        com.samsung.android.gametuner.thin.controls.DatabaseHelper.getInstance(host.app).pushCustomSetting("com.example.puzzle", 1);
        AppListManager.getInstance(host.app);
        idle();
        // One base intent is reused: the action extra startKeyListener or stopKeyListener, or the
        // blackscreen extra, selects what the receiver does.
        Intent gameEvent = new Intent("gametuner.thin.GameKeyEventListener").setPackage(host.app.getPackageName());
        host.app.sendBroadcast(new Intent(gameEvent).putExtra("action", "startKeyListener").putExtra("package", "com.example.puzzle"));
        idle();
        // The broadcast only asks for InGamePopupService to start; the test runs it, and the
        // service then posts notification 1357 (controller) and 1360 (heat).
        runStartedService(host, InGamePopupService.class);
        android.app.NotificationManager notifications = host.app.getSystemService(android.app.NotificationManager.class);
        android.app.Notification controller = shadowOf(notifications).getNotification(1357);
        assertEquals(R.layout.v3_notification_ingame_settings, controller.contentView.getLayoutId());
        android.app.Notification heat = shadowOf(notifications).getNotification(1360);
        assertEquals(host.app.getString(R.string.guide_resolution_mode) + ": +2", heat.extras.getCharSequence(android.app.Notification.EXTRA_SUB_TEXT).toString());

        // The blackscreen extra must lead to a TRIGGER_FLIP_TOP_TO_BOTTOM request reaching the
        // service.
        host.app.sendBroadcast(new Intent(gameEvent).putExtra("extra_value_blackscreen", true));
        idle();
        assertEquals("TRIGGER_FLIP_TOP_TO_BOTTOM", host.service.triggers.get(0).getString("trigger_name"));

        host.app.sendBroadcast(new Intent(gameEvent).putExtra("action", "stopKeyListener").putExtra("package", "com.example.puzzle"));
        idle();
        // The stop broadcast asks for the same service again, and running it removes both
        // notifications.
        runStartedService(host, InGamePopupService.class);
        assertEquals(null, shadowOf(notifications).getNotification(1357));
        assertEquals(null, shadowOf(notifications).getNotification(1360));
    }

    @Test
    public void gameStartShowsTheServicesFrameRateOverAGameAndStopSavesWhereItWas() throws Exception {
        GameTunerHost host = customMode();
        // The same flag value is put in both the available and the enabled feature flags, and
        // monitoring is turned on, so the overlay has a frame rate to show.
        host.service.global.put("available_feature_flag", 0x8000000L).put("enabled_feature_flag", 0x8000000L);
        host.service.monitoring = true;
        host.service.fps = 29.6;
        // Overlay permission is granted, so the service can add its view through WindowManager.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        AppListManager.getInstance(host.app);
        idle();
        Intent gameEvent = new Intent("gametuner.thin.GameKeyEventListener").setPackage(host.app.getPackageName());
        host.app.sendBroadcast(new Intent(gameEvent).putExtra("action", "startKeyListener").putExtra("package", "com.example.racer"));
        idle();
        GameOverlayInfoService overlay = runStartedService(host, GameOverlayInfoService.class);
        android.view.WindowManager windows = host.app.getSystemService(android.view.WindowManager.class);
        TextView fps = null;
        // The overlay is not part of any activity, so every view in the window manager is searched
        // for tv_ingame_overlayinfo, for up to about 3 s, until it shows text.
        for (int i = 0; i < 30 && (fps == null || fps.getText().length() == 0); i++) {
            Thread.sleep(100);
            idle();
            for (View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews()) {
                if (view.findViewById(R.id.tv_ingame_overlayinfo) != null) fps = view.findViewById(R.id.tv_ingame_overlayinfo);
            }
        }
        // The service reports 29.6, and the overlay shows "30 fps", so the value is rounded to the
        // nearest whole number, not cut off.
        assertEquals("30 fps", fps.getText().toString());

        host.app.sendBroadcast(new Intent(gameEvent).putExtra("action", "stopKeyListener").putExtra("package", "com.example.racer"));
        idle();
        // The stop request goes to the same overlay instance as start id 2, so it acts on the view
        // that instance added; it must save the view's position and remove the view.
        overlay.onStartCommand(nextStart(host, GameOverlayInfoService.class), 0, 2);
        assertTrue(prefs(host.app).contains("SP_KEY_OVERLAY_FPS_INFO_VIEW_POSITION_X"));
        assertTrue(((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews().isEmpty());
    }

    @Test
    public void storagePermissionIsAskedForAndTheScreenEndsOnTheAnswer() throws Exception {
        GameTunerHost host = customMode();
        String write = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        android.content.pm.PackageInfo self = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS);
        String[] requested = self.requestedPermissions;
        // With no permissions requested in the reinstalled package, the activity asks for
        // WRITE_EXTERNAL_STORAGE; with the original list restored, it finishes as soon as it is
        // set up.
        self.requestedPermissions = new String[0];
        shadowOf(host.app.getPackageManager()).installPackage(self);
        org.robolectric.android.controller.ActivityController<com.samsung.android.gametuner.thin.activity.PermissionRequestingActivity> asking =
                Robolectric.buildActivity(com.samsung.android.gametuner.thin.activity.PermissionRequestingActivity.class).setup();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(asking.get()).getLastRequestedPermission();
        assertEquals(write, request.requestedPermissions[0]);
        // The grant is delivered by calling onRequestPermissionsResult directly, as the system
        // would after the user answers.
        asking.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertTrue(asking.get().isFinishing());

        self.requestedPermissions = requested;
        shadowOf(host.app.getPackageManager()).installPackage(self);
        assertTrue(Robolectric.buildActivity(com.samsung.android.gametuner.thin.activity.PermissionRequestingActivity.class).setup().get().isFinishing());
    }

    @Test
    public void storagePanelAsksTheServiceAndTheAppForStorageAndHidesOnceBothHaveIt() throws Exception {
        GameTunerHost host = customMode();
        AppListManager.getInstance(host.app);
        idle();
        android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        com.samsung.android.gametuner.thin.fragment.StoragePermissionCheckFragment panel =
                com.samsung.android.gametuner.thin.fragment.StoragePermissionCheckFragment.newInstance();
        // commitNow attaches the panel at once, so its view exists for the checks that follow.
        screen.getFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        assertEquals(View.VISIBLE, panel.getView().findViewById(R.id.iv_gos_admit).getVisibility());

        // Tapping the game-mode row must send the service a permission request listing only
        // WRITE_EXTERNAL_STORAGE.
        panel.getView().findViewById(R.id.ll_gamemode_permission).performClick();
        assertEquals("[\"android.permission.WRITE_EXTERNAL_STORAGE\"]",
                host.service.permissionRequests.get(0).getJSONArray("permissions").toString());

        android.content.pm.PackageInfo service = host.app.getPackageManager().getPackageInfo(GameServiceConfig.GAME_SERVICE_PACKAGE, 0);
        // The service package is reinstalled with both storage permissions marked granted, and
        // updateLayoutVisibility is called by hand to check again; the whole panel must then hide.
        service.requestedPermissions = new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        service.requestedPermissionsFlags = new int[] {android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED, android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(host.app.getPackageManager()).installPackage(service);
        panel.updateLayoutVisibility();
        assertEquals(View.GONE, panel.getView().findViewById(R.id.ll_parent).getVisibility());
    }

    @Test
    public void recordedMacrosAreListedRenamedAndDeleted() throws Exception {
        GameTunerHost host = customMode();
        // Storage is granted, so the macro screen can read the macro files.
        shadowOf(host.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The macro exists twice, as a file line holding package and play time and as a service
        // record with the same name, and the screen must match them up to show the game name.
        java.io.File script = com.dorlerio.gameservice.GameServiceStandIn.macroFile("jump");
        script.getParentFile().mkdirs();
        java.nio.file.Files.write(script.toPath(), "com.example.racer;95\n".getBytes());
        host.service.macros.add(new org.json.JSONObject().put("timestamp", 1000).put("name", "jump")
                .put("play_time", 95).put("package_name", "com.example.racer"));

        org.robolectric.android.controller.ActivityController<com.samsung.android.gametuner.thin.activity.MacroSettingsActivity> opened =
                Robolectric.buildActivity(com.samsung.android.gametuner.thin.activity.MacroSettingsActivity.class).setup();
        com.samsung.android.gametuner.thin.activity.MacroSettingsActivity screen = opened.get();
        View row = row(screen.findViewById(R.id.listView), R.id.tv_macroname_listitem_manage_macros, "jump");
        assertEquals("Road Racer", ((TextView) row.findViewById(R.id.tv_gamename_listitem_manage_macros)).getText().toString());

        row.findViewById(R.id.iv_rename).performClick();
        // Rename opens an AlertDialog, which is taken as the latest dialog shown.
        android.app.AlertDialog rename = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) rename.findViewById(R.id.macro_save_ad_et)).setText("dash");
        rename.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Renaming must change both the service record and the file name.
        assertEquals("dash", host.service.macros.get(0).getString("name"));
        assertTrue(com.dorlerio.gameservice.GameServiceStandIn.macroFile("dash").exists());

        // Pausing and resuming reloads the list, so the renamed row can be found under "dash".
        opened.pause().resume();
        row(screen.findViewById(R.id.listView), R.id.tv_macroname_listitem_manage_macros, "dash").findViewById(R.id.iv_delete).performClick();
        idle();
        // Delete asks for confirmation in a dialog fragment tagged tag_delete_one; applying it
        // must empty the service list and remove the file.
        android.app.DialogFragment confirm = (android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag("tag_delete_one");
        confirm.getDialog().findViewById(R.id.btn_apply).performClick();
        idle();
        assertTrue(host.service.macros.isEmpty());
        assertTrue(!com.dorlerio.gameservice.GameServiceStandIn.macroFile("dash").exists());
    }

    @Test
    public void aSharedMacroFileOpenedFromFilesIsImported() throws Exception {
        GameTunerHost host = customMode();
        shadowOf(host.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        java.io.File shared = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "shared.mm").getCanonicalFile();
        // The shared .mm file is a zip holding one entry, run.m, and the imported macro takes the
        // name "run" from it.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(shared))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("run.m"));
            zip.write("com.example.puzzle;30\n".getBytes());
            zip.closeEntry();
        }
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(shared));
        com.samsung.android.gametuner.thin.activity.MacroSettingsActivity screen =
                Robolectric.buildActivity(com.samsung.android.gametuner.thin.activity.MacroSettingsActivity.class, view).setup().get();
        idle();
        ((android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag("tag_import")).getDialog()
                .findViewById(R.id.btn_apply).performClick();
        row(screen.findViewById(R.id.listView), R.id.tv_macroname_listitem_manage_macros, "run");
        assertEquals("com.example.puzzle", host.service.macros.get(0).getString("package_name"));
        assertTrue(com.dorlerio.gameservice.GameServiceStandIn.macroFile("run").exists());
    }
}
