/*
 * Robolectric tests of GameSettingActivity, which edits the resolution and frame rate of the game
 * named by the KEY_package_name extra. The screen shows the values held by the host's service. A
 * save passes through a termination confirmation that also stops the game. Ticking the performance
 * checkbox opens a multi-page heat warning in which given words must be typed. Further tests open
 * the feature guide, switch games from the in-screen list, and reach the screen through the
 * SHOW_GAME_PAGE broadcast.
 */
package com.samsung.android.gametuner.thin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.activity.GameSettingActivity;
import com.samsung.android.gametuner.thin.host.GameTunerHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSettingTest extends HostTest {

    /**
     * Only the resolution bar moves, to progress 9, which is expected to save 50. The frame rate
     * stays at the 45 the service held.
     */
    @Test
    public void showsTheServiceValuesAndSavesTheEditedOnes() throws Exception {
        GameTunerHost host = customMode();
        Intent intent = new Intent(host.app, GameSettingActivity.class).putExtra("KEY_package_name", "com.example.racer");
        GameSettingActivity activity = Robolectric.buildActivity(GameSettingActivity.class, intent).setup().get();
        idle();

        assertEquals("70 %", ((TextView) activity.findViewById(R.id.textView_res)).getText().toString());
        assertEquals("45 fps", ((TextView) activity.findViewById(R.id.textView_fps)).getText().toString());

        ((SeekBar) activity.findViewById(R.id.seekBar_res)).setProgress(9);
        activity.findViewById(R.id.btn_save).performClick();
        idle();
        // Saving writes nothing yet; it shows the dialog fragment tagged tag_termination_popup,
        // and only its apply button stores the values and stops the running game.
        DialogFragment confirm = (DialogFragment) activity.getFragmentManager().findFragmentByTag("tag_termination_popup");
        confirm.getDialog().findViewById(R.id.btn_apply).performClick();
        idle();

        JSONObject racer = host.service.packages.get("com.example.racer");
        assertEquals(50, racer.getInt("custom_dss_value"));
        assertEquals(45, racer.getInt("custom_dfs_value"));
        assertTrue(host.service.stopped.contains("com.example.racer"));
    }

    /**
     * Overloads HostTest.open, taking a package name in place of a ready intent.
     */
    private static GameSettingActivity open(GameTunerHost host, String game) {
        Intent intent = new Intent(host.app, GameSettingActivity.class).putExtra("KEY_package_name", game);
        GameSettingActivity activity = Robolectric.buildActivity(GameSettingActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The heat warning's input on the page whose word to type is the given one. */
    private static EditText input(DialogFragment warning, String word) {
        // The pager's pages exist as children only after a measure and layout, so it is sized to
        // 600 by 800 before it is searched.
        ViewPager pager = warning.getView().findViewById(R.id.viewPager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 600, 800);
        // Pages are matched by the hint word they show rather than by child index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            if (word.equals(((TextView) page.findViewById(R.id.tv_hint)).getText().toString())) {
                return page.findViewById(R.id.et_input);
            }
        }
        throw new AssertionError("no page for " + word);
    }

    /**
     * Next stays disabled for PERFORMER and becomes enabled for Performance against the hint
     * performance, so the word is matched ignoring case.
     */
    @Test
    public void heatWarningRefusesAWrongWordApprovesTheTypedOnesAndCancelUnticks() throws Exception {
        GameTunerHost host = GameTunerHost.samsung();
        GameSettingActivity activity = open(host, "com.example.racer");
        CheckBox performance = activity.findViewById(R.id.checkBox_performance);
        performance.performClick();
        idle();
        DialogFragment warning = (DialogFragment) activity.getFragmentManager().findFragmentByTag("tag_warningheat_popup");
        View next = warning.getView().findViewById(R.id.btn_continue2);
        View approve = warning.getView().findViewById(R.id.btn_approval_ok);

        warning.getView().findViewById(R.id.btn_continue1).performClick();
        input(warning, "performance").setText("PERFORMER");
        assertFalse(next.isEnabled());
        input(warning, "performance").setText("Performance");
        assertTrue(next.isEnabled());
        next.performClick();
        input(warning, "heat").setText("heat");
        ((CheckBox) ((View) input(warning, "heat").getParent().getParent()).findViewById(R.id.cb_nsa)).setChecked(true);
        // Approving with cb_nsa ticked keeps the performance box checked and records
        // sp_key_hw_performance_popup_guide_nsa as true.
        approve.performClick();
        idle();
        assertTrue(performance.isChecked());
        assertTrue(host.app.getSharedPreferences("SP_FILE", 0).getBoolean("sp_key_hw_performance_popup_guide_nsa", false));

        // Clearing the flag lets the warning appear again. The two clicks untick and then re-tick
        // the box, and cancel on the new warning must leave it unticked.
        host.app.getSharedPreferences("SP_FILE", 0).edit().putBoolean("sp_key_hw_performance_popup_guide_nsa", false).apply();
        performance.performClick();
        performance.performClick();
        idle();
        warning.getView().findViewById(R.id.btn_cancel).performClick();
        assertFalse(performance.isChecked());
    }

    /**
     * The rows of lv_games exist only after a forced layout, so the list is sized first. Picking
     * Block Puzzle must reload the screen with that game's 60 % and 30 fps.
     */
    @Test
    public void helpShowsTheGuideAndAGamePickedFromTheListIsEdited() throws Exception {
        GameTunerHost host = GameTunerHost.samsung();
        GameSettingActivity activity = open(host, "com.example.racer");
        activity.findViewById(R.id.rl_help).performClick();
        idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("tag_feature_guide"));

        ListView games = activity.findViewById(R.id.lv_games);
        games.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        games.layout(0, 0, 720, 2000);
        for (int i = 0; i < games.getChildCount(); i++) {
            TextView title = games.getChildAt(i).findViewById(R.id.tv_title);
            // Children without a tv_title view are skipped by the null check.
            if (title != null && "Block Puzzle".equals(title.getText().toString())) {
                games.getChildAt(i).performClick();
            }
        }
        idle();
        assertEquals("Block Puzzle", ((TextView) activity.findViewById(R.id.game_title)).getText().toString());
        assertEquals("60 %", ((TextView) activity.findViewById(R.id.textView_res)).getText().toString());
        assertEquals("30 fps", ((TextView) activity.findViewById(R.id.textView_fps)).getText().toString());
    }

    /**
     * The broadcast is limited to the app's own package, and its receiver is expected to start
     * GameSettingActivity with the same package extra.
     */
    @Test
    public void theShowGamePageBroadcastOpensTheGamesSettings() throws Exception {
        GameTunerHost host = GameTunerHost.samsung();
        host.app.sendBroadcast(new Intent("gametuner.action.SHOW_GAME_PAGE")
                .setPackage(host.app.getPackageName()).putExtra("KEY_package_name", "com.example.puzzle"));
        idle();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(GameSettingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.puzzle", started.getStringExtra("KEY_package_name"));
    }
}
