/*
 * Robolectric tests that open the app's category, non-game, per-game, report, launch-popup and
 * game-list screens, act on their views, and check what reaches the host's service object, mostly
 * through its packages map of per-package JSON. Most tests start from bound(). They then alternate
 * drainBackground and idle because saves run as AsyncTasks whose results post back to the main
 * looper.
 */
package com.samsung.android.gametuner.thin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlerio.gameservice.IGameService;
import com.samsung.android.gametuner.thin.activity.AddGameActivity;
import com.samsung.android.gametuner.thin.activity.AppsCategory30Activity;
import com.samsung.android.gametuner.thin.activity.GameLaunchPopupActivity;
import com.samsung.android.gametuner.thin.activity.GameListActivity;
import com.samsung.android.gametuner.thin.activity.NonGameOnOffActivity;
import com.samsung.android.gametuner.thin.activity.ReportingActivity;
import com.samsung.android.gametuner.thin.activity.SetOneAppActivity;
import com.samsung.android.gametuner.thin.controls.DatabaseHelper;
import com.samsung.android.gametuner.thin.fragment.Main30Fragment;
import com.samsung.android.gametuner.thin.fragment.NonGameTabbedFragment;
import com.samsung.android.gametuner.thin.host.GameTunerHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;

/** Other versions' app, non-game and game-list screens, started as an intent would start them. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest extends HostTest {

    /**
     * Creating the AppListManager singleton before any screen opens, then idling, lets the work it
     * posts finish first, so screens start with the manager already in place.
     */
    private static GameTunerHost bound() throws Exception {
        GameTunerHost host = customMode();
        AppListManager.getInstance(host.app);
        idle();
        return host;
    }

    /**
     * The service's stored JSON record for one package, which tests read and also edit directly.
     */
    private static JSONObject pkg(GameTunerHost host, String name) {
        return host.service.packages.get(name);
    }

    /**
     * Notes starts as a non-game. After the game radio is checked and saved, the second assertion
     * checks that the manager's game list was refreshed too, not only the service's category_code.
     */
    @Test
    public void appCategorySwitchedToGameJoinsTheServicesGameList() throws Exception {
        GameTunerHost host = bound();
        AppsCategory30Activity activity = open(AppsCategory30Activity.class, new Intent(host.app, AppsCategory30Activity.class));
        RecyclerView apps = activity.findViewById(R.id.rc_category);
        View notes = row(apps, R.id.textView_title, "Notes");
        assertTrue(((RadioButton) notes.findViewById(R.id.radio_btn_nongame)).isChecked());

        ((RadioButton) notes.findViewById(R.id.radio_btn_game)).setChecked(true);
        // The save runs as an AsyncTask, so the queue is drained and the main looper idled before
        // any results are read.
        activity.findViewById(R.id.btn_save).performClick();
        drainBackground();
        idle();
        assertEquals("game", pkg(host, "com.example.notes").getString("category_code"));
        assertTrue(AppListManager.getInstance(host.app).getGameList().contains("com.example.notes"));
    }

    /**
     * Tapping the Notes tile toggles it, and saving should store it as a tunable non-game and
     * close the activity.
     */
    @Test
    public void nonGameAppToggledAndSavedBecomesTunableInTheService() throws Exception {
        GameTunerHost host = bound();
        NonGameOnOffActivity activity = open(NonGameOnOffActivity.class, new Intent(host.app, NonGameOnOffActivity.class));
        ViewGroup grid = activity.findViewById(R.id.gridView);
        row(grid, R.id.textView_title, "Notes").findViewById(R.id.rl_listitem).performClick();
        activity.findViewById(R.id.btn_save).performClick();
        // a second tap while the save runs is ignored
        activity.findViewById(R.id.btn_save).performClick();
        drainBackground();
        idle();
        assertEquals("tunable non-game", pkg(host, "com.example.notes").getString("category_code"));
        assertTrue(activity.isFinishing());
    }

    /**
     * The fps seek bar starts at (45 - 15) / 5 = 6, which reads 45 fps as 15 fps plus six 5 fps
     * steps. Progress 3 is therefore expected to save 15 + 3 * 5 = 30.
     */
    @Test
    public void oneGamesValuesAreSavedOnLeavingAndReadBackFromTheService() throws Exception {
        GameTunerHost host = bound();
        Intent intent = new Intent(host.app, SetOneAppActivity.class).putExtra("PACKAGE_NAME", "com.example.racer")
                .putExtra("APP_NAME", "Road Racer");
        SetOneAppActivity activity = open(SetOneAppActivity.class, intent);
        assertEquals((45 - 15) / 5, ((SeekBar) activity.findViewById(R.id.seekBar_dfs)).getProgress());

        ((SeekBar) activity.findViewById(R.id.seekBar_dss)).setProgress(3);
        ((SeekBar) activity.findViewById(R.id.seekBar_dfs)).setProgress(3);
        activity.onBackPressed();
        assertEquals(0, pkg(host, "com.example.racer").getInt("resolution_mode"));
        assertEquals(30, pkg(host, "com.example.racer").getInt("custom_dfs_value"));
        // Brightness is saved as -1 while its checkbox is unticked.
        assertEquals(-1, pkg(host, "com.example.racer").getInt("mdnie_brightness"));

        // Reopening with the same intent must read the saved progress values back from the
        // service.
        SetOneAppActivity again = open(SetOneAppActivity.class, intent);
        assertEquals(3, ((SeekBar) again.findViewById(R.id.seekBar_dss)).getProgress());
        assertEquals(3, ((SeekBar) again.findViewById(R.id.seekBar_dfs)).getProgress());

        // A system brightness of 153 on the 0–255 scale shows as 153 / 255 = 60 %. Ticking the box
        // makes the game store that raw value.
        Settings.System.putInt(host.app.getContentResolver(), "screen_brightness", 153);
        ((CheckBox) again.findViewById(R.id.checkBox_brightness)).setChecked(true);
        assertEquals("60 %", ((TextView) again.findViewById(R.id.textView_brightness_value)).getText().toString());
        again.onBackPressed();
        assertEquals(153, pkg(host, "com.example.racer").getInt("mdnie_brightness"));
    }

    /**
     * Spinner positions are zero-based. The expected mode_id 5 for mode position 4 shows that mode
     * ids run one above their spinner index.
     */
    @Test
    public void reportCarriesTheChosenGameModeAndMalfunction() throws Exception {
        GameTunerHost host = bound();
        ReportingActivity activity = open(
                ReportingActivity.class,
                new Intent(host.app, ReportingActivity.class));
        Spinner games = activity.findViewById(R.id.spinner_reporting_game);
        games.setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinner_mft)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.spinner_mode)).setSelection(4);
        activity.findViewById(R.id.ll_report_send).performClick();
        idle();
        // Only the first report is read, so one send is expected to file one report.
        JSONObject report = host.service.malfunctionReports.get(0);
        assertEquals("com.example.racer", report.getString("package_name"));
        assertEquals("SPEED_PROBLEM", report.getString("malfunction_type"));
        assertEquals(5, report.getInt("mode_id"));
    }

    /**
     * The popup is a dialog the activity shows as it is created. Its grid fills in the background,
     * hence the drain before searching it.
     */
    @Test
    public void launchPopupStartsTheTappedGame() throws Exception {
        GameTunerHost host = bound();
        GameLaunchPopupActivity activity = open(
                GameLaunchPopupActivity.class,
                new Intent(host.app, GameLaunchPopupActivity.class));
        Dialog popup = ShadowDialog.getLatestDialog();
        drainBackground();
        ViewGroup grid = popup.findViewById(R.id.gridView);
        row(grid, R.id.textView_title, "Road Racer").findViewById(R.id.rl_game_launch_item).performClick();
        // Tapping a game asks the system to start an activity of that game's package.
        assertEquals("com.example.racer", shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * The list screen stays open while the add screen turns Notes into a game. The list must
     * therefore update itself, growing from 2 rows to 3.
     */
    @Test
    public void gameAddedFromTheAddScreenShowsUpInTheOpenGameList() throws Exception {
        GameTunerHost host = bound();
        ActivityController<GameListActivity> opened = Robolectric.buildActivity(
                GameListActivity.class,
                new Intent(host.app, GameListActivity.class)).setup();
        GameListActivity list = opened.get();
        ListView games = list.findViewById(R.id.listview_games);
        row(games, R.id.textView_title, "Road Racer");
        assertEquals(2, games.getAdapter().getCount());

        AddGameActivity add = open(
                AddGameActivity.class,
                new Intent(host.app, AddGameActivity.class));
        row(add.findViewById(R.id.listView_nongame_list), R.id.textView_title, "Notes")
                .findViewById(R.id.rl_listitem_no_game).performClick();
        // Clicking relativeLayout is what confirms the selection on the add screen.
        add.findViewById(R.id.relativeLayout).performClick();
        idle();
        assertEquals("game", pkg(host, "com.example.notes").getString("category_code"));
        row(games, R.id.textView_title, "Notes");
        assertEquals(3, games.getAdapter().getCount());

        // Pausing the list screen must unregister its callback, leaving the service's callbacks
        // list empty.
        opened.pause();
        assertTrue(((List<?>) ReflectionHelpers.getField(host.service, "callbacks")).isEmpty());
    }

    /**
     * Without bound(), the list opens before AppListManager exists. row keeps laying the list out
     * for up to 5 s until the racer's brightness area is in place.
     */
    @Test
    public void gameListOpenedBeforeTheServiceConnectsShowsTheBrightnessOnceItDoes() throws Exception {
        GameTunerHost host = customMode();
        GameListActivity list = open(GameListActivity.class, new Intent(host.app, GameListActivity.class));
        View racer = row(list.findViewById(R.id.listview_games), R.id.textView_title, "Road Racer");
        assertEquals(View.VISIBLE, racer.findViewById(R.id.ll_brightness_area).getVisibility());
    }

    /**
     * The proxy forwards every service method to the real service except getGameList, which throws
     * RemoteException. A sync must then keep the stored game list as it was.
     */
    @Test
    public void aFailedGameListCallKeepsTheStoredGames() throws Exception {
        GameTunerHost host = bound();
        AppListManager alm = AppListManager.getInstance(host.app);
        List<String> stored = DatabaseHelper.getInstance(host.app).getGameList();
        assertTrue(stored.contains("com.example.racer"));
        // The manager's own service is saved first so the proxy can delegate to it.
        IGameService service = ReflectionHelpers.getField(alm, "gameService");
        ReflectionHelpers.setField(alm, "gameService", Proxy.newProxyInstance(IGameService.class.getClassLoader(),
                new Class<?>[]{IGameService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getGameList")) throw new RemoteException();
                    return method.invoke(service, args);
                }));
        alm.syncGameList();
        assertEquals(stored, DatabaseHelper.getInstance(host.app).getGameList());
    }

    /**
     * Notes is made tunable with resolution 72 before the main screen reads it. Saving untouched
     * keeps 72 and stops nothing, while one left-key step lowers it to 65, and saving that change
     * stops the app.
     */
    @Test
    public void tunableNonGameAppsResolutionIsSavedToTheService() throws Exception {
        GameTunerHost host = bound();
        pkg(host, "com.example.notes").put("category_code", "tunable non-game").put("custom_dss_value", 72);
        Activity main = mainScreenShowing(host, new Main30Fragment());
        // The second tab lists the non-game apps, which load in the background.
        main.findViewById(R.id.tab_2nd).performClick();
        RecyclerView apps = main.findViewById(R.id.rc_nongames);
        drainBackground();
        View notes = row(apps, R.id.textView_title, "Notes");
        // The save button sits beside the list in its parent, not inside a row.
        View save = ((View) apps.getParent()).findViewById(R.id.btn_save);
        save.performClick();
        drainBackground();
        idle();
        assertEquals(72, pkg(host, "com.example.notes").getInt("custom_dss_value"));
        assertFalse(host.service.stopped.contains("com.example.notes"));

        // A DPAD_LEFT key press moves the seek bar one step down, as a user nudging it would.
        notes.findViewById(R.id.seekBar_res).onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        save.performClick();
        drainBackground();
        idle();
        assertEquals(65, pkg(host, "com.example.notes").getInt("custom_dss_value"));
        assertTrue(host.service.stopped.contains("com.example.notes"));
    }

    @Test
    public void nonGameAppAddedOnTheOtherTabbedPageBecomesTunable() throws Exception {
        GameTunerHost host = bound();
        NonGameTabbedFragment page = new NonGameTabbedFragment();
        Activity main = mainScreenShowing(host, page);
        main.findViewById(R.id.tab_2nd).performClick();
        idle();
        drainBackground();
        // Index 1 relies on the order of the page's child fragments, where the second lists apps
        // not yet applied.
        Fragment notApplied = page.getChildFragmentManager().getFragments().get(1);
        View notes = row(notApplied.getView().findViewById(R.id.lv_apps), R.id.textView_title, "Notes");
        notes.findViewById(R.id.btn_add_to_applied_apps).performClick();
        drainBackground();
        idle();
        assertEquals("tunable non-game", pkg(host, "com.example.notes").getString("category_code"));
    }
}
