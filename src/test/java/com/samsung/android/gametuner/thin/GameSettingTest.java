package com.samsung.android.gametuner.thin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.activity.GameSettingActivity;
import com.samsung.android.gametuner.thin.controls.DatabaseHelper;
import com.samsung.android.gametuner.thin.host.GameTunerHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameSettingTest {

    @After
    public void forgetSingletons() {
        ReflectionHelpers.setStaticField(AppListManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    }

    @Test
    public void showsTheServiceValuesAndSavesTheEditedOnes() throws Exception {
        GameTunerHost host = GameTunerHost.samsung();
        host.service.mode = 4;
        Intent intent = new Intent(host.app, GameSettingActivity.class).putExtra("KEY_package_name", "com.example.racer");
        GameSettingActivity activity = Robolectric.buildActivity(GameSettingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("70 %", ((TextView) activity.findViewById(R.id.textView_res)).getText().toString());
        assertEquals("45 fps", ((TextView) activity.findViewById(R.id.textView_fps)).getText().toString());

        ((SeekBar) activity.findViewById(R.id.seekBar_res)).setProgress(9);
        activity.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) activity.getFragmentManager().findFragmentByTag("tag_termination_popup");
        confirm.getDialog().findViewById(R.id.btn_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject racer = host.service.packages.get("com.example.racer");
        assertEquals(50, racer.getInt("custom_dss_value"));
        assertEquals(45, racer.getInt("custom_dfs_value"));
        assertTrue(host.service.stopped.contains("com.example.racer"));
    }
}
