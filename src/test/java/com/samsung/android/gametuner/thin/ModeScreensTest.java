/*
 * Tests of the custom-mode screens that are not on the main path. These are NewCustomActivity,
 * EditCustomActivity, the modes tab of the tabbed Main30Fragment page, the older Main20Fragment
 * page, and the 2_0 and 4_0 fragment versions of the new-mode and game-setting pages. A custom
 * mode is kept in two places: the local GtDbHelper database, keyed by a local id, and the fake
 * service's customModes list, keyed by the id that getIdInGameMode maps the local id to. The tests
 * check that saving, renaming, applying and deleting keep both copies, and AppListManager's
 * settings, in step. gamePage passes fragment arguments in before the main screen shows the page,
 * and modePage opens the tabbed page on its modes tab.
 */
package com.samsung.android.gametuner.thin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.activity.EditCustomActivity;
import com.samsung.android.gametuner.thin.activity.GameSettingActivity;
import com.samsung.android.gametuner.thin.activity.NewCustomActivity;
import com.samsung.android.gametuner.thin.data.GtDbHelper;
import com.samsung.android.gametuner.thin.fragment.GameSettingFragment2_0;
import com.samsung.android.gametuner.thin.fragment.GameSettingFragment4_0;
import com.samsung.android.gametuner.thin.fragment.Main20Fragment;
import com.samsung.android.gametuner.thin.fragment.Main30Fragment;
import com.samsung.android.gametuner.thin.fragment.NewCustomFragment2_0;
import com.samsung.android.gametuner.thin.fragment.NewCustomFragment4_0;
import com.samsung.android.gametuner.thin.host.GameTunerHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** Other versions' custom-mode screens, started as their activities or hosted as the program hosts them. */
@RunWith(RobolectricTestRunner.class)
public class ModeScreensTest extends HostTest {

    /**
     * Searches the service's modes in a straight line by "custom_mode_name" and returns the first
     * match, or null if no name matches.
     */
    private static JSONObject serviceMode(GameTunerHost host, String name) {
        for (JSONObject m : host.service.customModes) {
            if (name.equals(m.optString("custom_mode_name"))) return m;
        }
        return null;
    }

    /** A game's page of a custom mode, shown in the main screen. */
    private static Activity gamePage(GameTunerHost host, Fragment page, String pkgName, int customId) throws Exception {
        // The arguments are set before the page goes to the main screen, because the platform
        // Fragment refuses setArguments once the fragment is active.
        Bundle args = new Bundle();
        args.putString("KEY_package_name", pkgName);
        args.putInt("KEY_customId", customId);
        page.setArguments(args);
        return mainScreenShowing(host, page);
    }

    /** The resolution the page shows, in percent. */
    private static int shownResolution(View page) {
        // Turns text such as "55 %" into 55. Any other form of the text throws
        // NumberFormatException.
        return Integer.parseInt(((TextView) page.findViewById(R.id.textView_res)).getText().toString().replace(" %", ""));
    }

    @Test
    public void newCustomModeIsSavedHereListedByTheServiceAndHoldsItsGamesWhichOpenOnTheOlderPages() throws Exception {
        GameTunerHost host = customMode();
        // AppListManager is created and left to idle before the screen opens, so that it already
        // knows the installed games.
        AppListManager.getInstance(host.app);
        idle();
        NewCustomActivity activity = open(NewCustomActivity.class, new Intent(host.app, NewCustomActivity.class));
        activity.findViewById(R.id.btn_save).performClick();
        // With no name entered, saving keeps the screen open and nothing is created.
        assertTrue(!activity.isFinishing());

        ((EditText) activity.findViewById(R.id.editText_configuration_name)).setText("Race");
        activity.findViewById(R.id.btn_save).performClick();
        assertTrue(activity.isFinishing());
        JSONObject listed = serviceMode(host, "Race");
        GtDbHelper db = GtDbHelper.getInstance(host.app);
        // Finds the local id of "Race" by scanning the database's list; it stays -1 if no row has
        // that name.
        int localId = -1;
        for (GtDbHelper.CustomConfigInfo info : db.getCustomConfigList().values()) {
            if (info.name.equals("Race")) localId = info.id;
        }
        // The service's custom_mode_id for "Race" has to equal the id that the local row maps to,
        // which ties the two copies together.
        assertEquals(listed.getInt("custom_mode_id"), db.getIdInGameMode(localId));

        int dss = db.getCustomConfigList().get(localId).dss;
        assertEquals(new HashSet<>(Arrays.asList("com.example.puzzle", "com.example.racer")),
                db.getCustomGameSettings(localId).keySet());
        // Each game in the new mode is opened in both page versions, and each page has to show the
        // mode's own dss as its resolution.
        for (String pkgName : db.getCustomGameSettings(localId).keySet()) {
            for (Fragment page : new Fragment[]{new GameSettingFragment2_0(), new GameSettingFragment4_0()}) {
                Activity main = gamePage(host, page, pkgName, localId);
                assertTrue(!main.isFinishing());
                assertEquals(dss, shownResolution(page.getView()));
            }
        }
    }

    @Test
    public void editCustomRenamesTheModeInBothPlacesAndOpensAGamesSettings() throws Exception {
        GameTunerHost host = customMode();
        AppListManager alm = AppListManager.getInstance(host.app);
        idle();
        GtDbHelper db = GtDbHelper.getInstance(host.app);
        // Creates "Race" directly in the database. Syncing then gives it a service copy, and the
        // racer's setting is written under that service id, not under the local id.
        int localId = (int) db.saveNewCustomMode("Race", "fast", 70, 60f, 0, 100, false, false, false, 0, false, 2, 0);
        alm.initAndSyncCustomConfigDb(prefs(host.app));
        int idInGameMode = db.getIdInGameMode(localId);
        alm.setCustomGameSetting(idInGameMode, "com.example.racer",
                new GtDbHelper.GameSetting("com.example.racer", 55, 30f, -1, 100, 0, 0, 0, 0, 0, 1, 0));

        Intent intent = new Intent(host.app, EditCustomActivity.class).putExtra("custom_id", localId)
                .putExtra("custom_name", "Race").putExtra("custom_DESC", "fast");
        EditCustomActivity activity = open(EditCustomActivity.class, intent);
        ListView games = activity.findViewById(R.id.lv_games);
        View racer = row(games, R.id.tv_title, "Road Racer");
        // The edit screen reads the racer's setting back and shows its 55 as "55 %".
        assertEquals("55 %", ((TextView) racer.findViewById(R.id.tv_current_res)).getText().toString());
        racer.findViewById(R.id.iv_setting).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameSettingActivity.class.getName(), settings.getComponent().getClassName());
        // The settings intent carries the local id, not the service id.
        assertEquals(localId, settings.getIntExtra("KEY_customId", 0));

        ((EditText) activity.findViewById(R.id.editText_configuration_name)).setText("Rally");
        // Renaming to "Rally" has to update both the database row and the service's copy before
        // the screen finishes.
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Rally", db.getCustomConfigList().get(localId).name);
        assertEquals("Rally", serviceMode(host, "Rally").getString("custom_mode_name"));
        assertTrue(activity.isFinishing());
    }

    /** The modes tab of the tabbed main page, shown in the main screen. */
    private static ListView modePage(GameTunerHost host) throws Exception {
        Activity main = mainScreenShowing(host, new Main30Fragment());
        // The modes list appears only after the third tab is clicked and idle() has run.
        main.findViewById(R.id.tab_3rd).performClick();
        idle();
        return main.findViewById(R.id.lv_modes);
    }

    /** The mode page's row whose title shows text. */
    private static View modeRow(ListView modes, String text) throws Exception {
        return row(modes, R.id.tv_current_mode, text);
    }

    @Test
    public void modePageOfTheTabbedMainScreenAppliesAPresetAndACustomModeThroughTheService() throws Exception {
        GameTunerHost host = customMode();
        ListView modes = modePage(host);

        // Selecting the High row and pressing the save button next to the list applies it through
        // the service after confirmation, leaving mode 0 and macroMode off.
        modeRow(modes, host.app.getString(R.string.mode_high)).findViewById(R.id.layout_current_mode).performClick();
        ((View) modes.getParent()).findViewById(R.id.btn_save).performClick();
        idle();
        confirm();
        assertEquals(0, host.service.mode);
        assertTrue(!host.service.macroMode);

        // Overlay permission is granted before Custom is applied; with it granted, the apply
        // leaves mode 4 and turns macroMode on.
        ShadowSettings.setCanDrawOverlays(true);
        modeRow(modes, "Custom").findViewById(R.id.layout_current_mode).performClick();
        ((View) modes.getParent()).findViewById(R.id.btn_save).performClick();
        idle();
        confirm();
        assertEquals(4, host.service.mode);
        assertTrue(host.service.macroMode);
        // the database's Custom had no copy in the service: the failed apply synced one and retried
        GtDbHelper db = GtDbHelper.getInstance(host.app);
        assertEquals(db.getIdInGameMode(1), host.service.lastSetCustomModeId);
        // The id sent to the service is the mapped one and is greater than 1, so it differs from
        // the local id 1.
        assertTrue(host.service.lastSetCustomModeId > 1);
    }

    @Test
    public void modePageDeletesACustomModeButNotTheAppliedOne() throws Exception {
        GameTunerHost host = customMode();
        ListView modes = modePage(host);
        GtDbHelper db = GtDbHelper.getInstance(host.app);
        // customMode() starts with two custom modes, "Custom" and "50-60", and "Custom" is the one
        // applied.
        assertEquals(2, db.getCustomConfigList().size());

        // Deleting the applied mode shows a toast and asks for no confirmation, so both modes
        // remain.
        modeRow(modes, "Custom").findViewById(R.id.ll_delete).performClick();
        idle();
        assertEquals(host.app.getString(R.string.msg_cannot_delete_active_custom_mode),
                ShadowToast.getTextOfLatestToast());

        modeRow(modes, "50-60").findViewById(R.id.ll_delete).performClick();
        idle();
        confirm();
        assertEquals(1, db.getCustomConfigList().size());
        assertEquals("Custom", db.getCustomConfigList().values().iterator().next().name);
    }

    @Test
    public void aDeletionConfirmedAfterTheScreenIsRecreatedRemovesTheChosenMode() throws Exception {
        GameTunerHost host = customMode();
        ListView modes = modePage(host);
        // The delete dialog is opened and the activity is recreated before the user confirms. The
        // choice of "50-60" has to survive the recreation, or the wrong mode (or none) would be
        // removed.
        modeRow(modes, "50-60").findViewById(R.id.ll_delete).performClick();
        idle();
        ((Activity) modes.getContext()).recreate();
        idle();
        confirm();
        GtDbHelper db = GtDbHelper.getInstance(host.app);
        assertEquals(1, db.getCustomConfigList().size());
        assertEquals("Custom", db.getCustomConfigList().values().iterator().next().name);
    }

    @Test
    public void olderTabbedPageListsTheGamesAndAppliesAPresetMode() throws Exception {
        GameTunerHost host = customMode();
        Main20Fragment page = new Main20Fragment();
        Activity main = mainScreenShowing(host, page);
        // The games tab fills its list in the background, so that work is drained before the first
        // child fragment's list is searched.
        drainBackground();
        Fragment games = page.getChildFragmentManager().getFragments().get(0);
        row(games.getView().findViewById(R.id.lv_games), R.id.tv_title, "Road Racer");

        // The second tab adds the modes fragment as the page's second child fragment. Its apply
        // control sets the service's mode to 0 for High.
        main.findViewById(R.id.tab_2nd).performClick();
        idle();
        Fragment modesTab = page.getChildFragmentManager().getFragments().get(1);
        ListView modes = modesTab.getView().findViewById(R.id.lv_modes);
        modeRow(modes, host.app.getString(R.string.mode_high)).findViewById(R.id.tv_apply).performClick();
        idle();
        confirm();
        assertEquals(0, host.service.mode);
    }

    @Test
    public void olderPagesStoreTheResolutionTheyShow() throws Exception {
        GameTunerHost host = customMode();
        GtDbHelper db = GtDbHelper.getInstance(host.app);
        for (Fragment page : new Fragment[]{new NewCustomFragment2_0(), new NewCustomFragment4_0()}) {
            mainScreenShowing(host, page);
            ((EditText) page.getView().findViewById(R.id.editText_configuration_name)).setText(page.toString());
            ((SeekBar) page.getView().findViewById(R.id.seekBar_res)).setProgress(10);
            page.getView().findViewById(R.id.rl_save).performClick();
            // The new mode is read at the key equal to the list's size after the save. This relies
            // on the new row's id being that size.
            GtDbHelper.CustomConfigInfo saved = db.getCustomConfigList().get(db.getCustomConfigList().size());
            assertEquals(page.toString(), saved.name);
            assertEquals(shownResolution(page.getView()), saved.dss);
        }

        // Adds the racer to local mode 1 and records its dss first, to show that a save from the
        // older page leaves dss alone.
        db.addGamesForThisConfig(1, Collections.singletonList("com.example.racer"));
        GtDbHelper.GameSetting before = db.getCustomGameSetting(1, "com.example.racer");
        GameSettingFragment2_0 page = new GameSettingFragment2_0();
        gamePage(host, page, "com.example.racer", 1);
        ((SeekBar) page.getView().findViewById(R.id.seekBar_fps)).setProgress(3);
        page.getView().findViewById(R.id.tv_save).performClick();
        idle();
        confirm();
        assertEquals(before.dss, db.getCustomGameSetting(1, "com.example.racer").dss);
        // Setting the fps bar to 3 and saving stores 30 fps, while dss keeps its earlier value.
        assertEquals(30f, db.getCustomGameSetting(1, "com.example.racer").fps, 0f);
    }

    @Test
    public void customModesGameSettingIsSavedHereInTheServicesCopyAndAppliedToTheGame() throws Exception {
        GameTunerHost host = customMode();
        GtDbHelper db = GtDbHelper.getInstance(host.app);
        db.addGamesForThisConfig(1, Collections.singletonList("com.example.racer"));
        GameSettingFragment4_0 page = new GameSettingFragment4_0();
        Activity main = gamePage(host, page, "com.example.racer", 1);

        ((SeekBar) page.getView().findViewById(R.id.seekBar_res)).setProgress(2);
        // The share button, followed by a pause and resume, must not reset the resolution bar,
        // which stays at 2.
        page.getView().findViewById(R.id.btn_share).performClick();
        page.onPause();
        page.onResume();
        assertEquals(2, ((SeekBar) page.getView().findViewById(R.id.seekBar_res)).getProgress());
        page.getView().findViewById(R.id.tv_save).performClick();
        idle();
        confirm();
        // The value shown after saving has to appear three times: in the local row, in
        // AppListManager under the mapped service id, and in the service's custom_dss_value for
        // the racer.
        int dss = shownResolution(page.getView());
        assertEquals(dss, db.getCustomGameSetting(1, "com.example.racer").dss);
        assertEquals(dss, AppListManager.getInstance(host.app).getCustomGameSettings(db.getIdInGameMode(1)).get("com.example.racer").dss);
        assertEquals(dss, host.service.packages.get("com.example.racer").getInt("custom_dss_value"));
        assertTrue(main.isFinishing());
    }
}
