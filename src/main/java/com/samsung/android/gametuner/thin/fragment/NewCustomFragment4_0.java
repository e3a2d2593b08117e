/*
 * Shows a form for a new custom game configuration and saves it. The form holds a name, a
 * description, seek bars for resolution, frame rate, brightness and texture, and several
 * checkboxes. onCreateView inflates the layout, applies default values, then restores any values
 * that onSaveInstanceState packed into an eight-slot int array, so the two methods must agree on
 * slot order. The save button calls save(), which checks the name, converts bar positions through
 * Features and writes a row with GtDbHelper. When a game service is bound, save() also registers
 * the configuration there, then links it to the game list and closes the activity.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.controls.DatabaseHelper;
import com.samsung.android.gametuner.thin.data.Features;
import com.samsung.android.gametuner.thin.data.GtDbHelper;

import java.util.List;
import java.util.Locale;

/**
 * The instance is retained across activity recreation, but onCreateView rebinds every widget field
 * each time a new view is built.
 */
public class NewCustomFragment4_0 extends BaseFragment {
    public static final String TAG = "NewCustomFragment4_0";
    public static final String LOG_TAG = "GSS " + NewCustomFragment4_0.class.getSimpleName();

    private static final String KEY_NAME = "name";
    private static final String KEY_DESC = "desc";
    /**
     * Slot layout of the saved array: 0 resolution, 1 fps, 2 brightness or -1, 3 texture, 4
     * written as 0, 5 in-game popup, 6 flip-over screen off, 7 odtc.
     */
    private static final String KEY_VALUES = "values";

    private TextView tv_res, tv_fps, tv_brightness, tv_texture;
    private CheckBox checkBox_ingame_popup, checkBox_flipover_screenOff;
    EditText et_name, et_desc;
    SeekBar seekBar_res, seekBar_fps, seekBar_brightness, seekBar_texture;
    private CheckBox checkBox_brightness;
    private CheckBox cb_odtc;
    private CheckBox cb_adfs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object alive when the activity is recreated, while widget values
        // still travel through the state bundle below.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_NAME, et_name.getText().toString());
        outState.putString(KEY_DESC, et_desc.getText().toString());
        // Brightness uses -1 as a marker for "override off". For example, a checked box with
        // progress 80 stores 80, while an unchecked box stores -1 whatever the bar shows.
        int[] values = new int[] {
                seekBar_res.getProgress(), seekBar_fps.getProgress(),
                (checkBox_brightness.isChecked() ? seekBar_brightness.getProgress() : -1),
                seekBar_texture.getProgress(), 0,
                checkBox_ingame_popup.isChecked() ? 1 : 0,
                checkBox_flipover_screenOff.isChecked() ? 1 : 0,
                cb_odtc.isChecked() ? 1 : 0
        };
        outState.putIntArray(KEY_VALUES, values);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_custom, container, false);

        // Lets Features prepare the controls inside the freshly inflated view. The field lookups,
        // defaults and restored values below all run after it.
        Features.makeController30View(getActivity(), v, getFragmentManager());


        et_name = (EditText) v.findViewById(R.id.editText_configuration_name);
        et_desc = (EditText) v.findViewById(R.id.editText_short_description);
        seekBar_res = (SeekBar) v.findViewById(R.id.seekBar_res);
        seekBar_fps = (SeekBar) v.findViewById(R.id.seekBar_fps);
        seekBar_brightness = (SeekBar) v.findViewById(R.id.seekBar_brightness);
        seekBar_texture = (SeekBar) v.findViewById(R.id.seekBar_texture);

        checkBox_brightness = (CheckBox) v.findViewById(R.id.checkBox_brightness);
        checkBox_ingame_popup = (CheckBox) v.findViewById(R.id.checkBox_ingame_popup);
        checkBox_flipover_screenOff = (CheckBox) v.findViewById(R.id.checkBox_black_screen);
        cb_odtc = (CheckBox) v.findViewById(R.id.cb_odtc);
        cb_adfs = (CheckBox) v.findViewById(R.id.cb_adfs);

        tv_res = (TextView) v.findViewById(R.id.textView_res);
        tv_fps = (TextView) v.findViewById(R.id.textView_fps);
        tv_brightness = (TextView) v.findViewById(R.id.textView_brightness);
        tv_texture = (TextView) v.findViewById(R.id.textView_texture);

        // set default configuration
        tv_fps.setText(R.string.mode_fps_60);

        checkBox_brightness.setChecked(false);
        // The brightness row starts hidden with its checkbox cleared, so a new form has no
        // brightness override.
        v.findViewById(R.id.ll_brightness).setVisibility(View.GONE);
        tv_brightness.setText(R.string.constant_text_100percent);
        // The brightness bar starts at its midpoint, e.g. 127 for a max of 255, matching the "100
        // percent" label set just above.
        seekBar_brightness.setProgress(seekBar_brightness.getMax() / 2);

        tv_texture.setText("100 %");

        checkBox_ingame_popup.setChecked(false);

        checkBox_flipover_screenOff.setChecked(false);

        // Each key is checked on its own. On first creation the bundle is null, so the defaults
        // set above remain.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_NAME)) {
            et_name.setText(savedInstanceState.getString(KEY_NAME));
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DESC)) {
            et_desc.setText(savedInstanceState.getString(KEY_DESC));
        }
        // Slots are read by fixed index, so the array must have at least eight entries. A -1 in
        // slot 2 leaves the bar at the midpoint set earlier.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_VALUES)) {
            int[] values = savedInstanceState.getIntArray(KEY_VALUES);
            seekBar_res.setProgress(values[0]);
            seekBar_fps.setProgress(values[1]);
            if (values[2] == -1) {
                checkBox_brightness.setChecked(false);
            } else {
                checkBox_brightness.setChecked(true);
                seekBar_brightness.setProgress(values[2]);
            }
            seekBar_texture.setProgress(values[3]);
            checkBox_ingame_popup.setChecked(values[5] == 1);
            checkBox_flipover_screenOff.setChecked(values[6] == 1);
            cb_odtc.setChecked(values[7] == 1);
        }

        View btn_save = v.findViewById(R.id.rl_save);
        // The listener is attached to the whole save row view rather than to a button widget.
        btn_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void save() {
        GameTunerLog.debug(LOG_TAG, "save()");

        String name = et_name.getText().toString();
        String desc = et_desc.getText().toString();

        // The name is trimmed before the length check, so a name of only spaces is rejected too.
        // The toast is shown and the form stays open.
        if (name.trim().length() < 1) {
            Util.showToast(getActivity(), R.string.msg_configuration_name_needed, Toast.LENGTH_SHORT);
        } else {
            // The resolution progress indexes DssValues30 directly, the table that
            // Features.makeController30View gives the bar.
            int ru_divider = Features.DssValues30[seekBar_res.getProgress()];
            // Frame rate, texture and brightness are converted by Features helpers. Brightness
            // depends on both the checkbox and the bar, which lets the helper fold "override off"
            // into one value.
            float gpu_target_fps = Features.getFpsFromProgress(seekBar_fps.getProgress());
            int dts = Features.getDtsFromProgress(seekBar_texture.getProgress());
            int commonBrightness = Features.getBrightnessFromCheckAndProgress(checkBox_brightness.isChecked(),
                    seekBar_brightness.getProgress());
            // The color format is fixed, and the CPU and GPU levels below are fixed at 0, since
            // the form has no controls for them.
            String colorFormat = "RGBA8888";
            int displayTimeout = checkBox_ingame_popup.isChecked() ? 1 : 0;
            int flipOverScreenOff = checkBox_flipover_screenOff.isChecked() ? 1 : 0;
            int obtc = cb_odtc.isChecked() ? 1 : 0;
            int adfs = cb_adfs.isChecked() ? 1 : 0;
            int cpuLevel = 0;
            int gpuLevel = 0;

            GameTunerLog.debug(LOG_TAG, String.format(Locale.ENGLISH, "save()-Saving: %d, %f, %d, %d, %s, %d, %d, %d, %d, %d %d ",
                    ru_divider, gpu_target_fps, dts, commonBrightness, colorFormat, displayTimeout, flipOverScreenOff,
                    obtc, adfs, cpuLevel, gpuLevel));


            GtDbHelper dbHelper = GtDbHelper.getInstance(getActivity());
            // Returns the new local row id, where -1 means the insert failed. That decides between
            // the success path and the failure path below.
            long configIdInSelfDatabase = dbHelper.saveNewCustomMode(name, desc, ru_divider, gpu_target_fps, commonBrightness, dts, displayTimeout == 1, flipOverScreenOff == 1, false, obtc, adfs == 1, cpuLevel, gpuLevel);

            if (configIdInSelfDatabase != -1) {
                AppListManager alm = AppListManager.getInstance(getActivity());
                // The configuration is only pushed to the game service when the service is bound
                // and supports custom configs. Otherwise it is kept only in the local database.
                if (alm.isGameServiceBound() && alm.hasGameModeCustomConfigDb()) {
                    // an empty description is replaced by a single space
                    if (desc.length() == 0) {
                        desc = " ";
                    }

                    // Mirrors the same values passed to saveNewCustomMode, keyed by the local row
                    // id narrowed to int.
                    GtDbHelper.CustomConfigInfo cci = new GtDbHelper.CustomConfigInfo((int) configIdInSelfDatabase,
                            name, desc,
                            ru_divider,
                            gpu_target_fps,
                            commonBrightness,
                            dts,
                            displayTimeout == 1,
                            flipOverScreenOff == 1,
                            false,
                            obtc,
                            adfs == 1,
                            cpuLevel,
                            gpuLevel
                    );

                    int idInGameMode = alm.addCustomConfig(cci);
                    // Records the id assigned by the game service against the local row, which
                    // links the two records.
                    dbHelper.setIdInGameMode((int) configIdInSelfDatabase, idInGameMode);
                }
                GameTunerLog.debug(LOG_TAG, "save()-Success");
                // Runs whether or not the service step ran, attaching the new configuration to
                // every game that DatabaseHelper lists.
                List<String> gameList = DatabaseHelper.getInstance(getActivity()).getGameList();
                GtDbHelper.getInstance(getActivity()).addGamesForThisConfig(configIdInSelfDatabase, gameList);
                Util.showToast(getActivity(), R.string.msg_save_custom_success, Toast.LENGTH_SHORT);

                // Closes the host activity only after a successful save. On failure the form stays
                // open so the user can retry.
                getActivity().finish();
            } else {
                GameTunerLog.debug(LOG_TAG, "save()-Failed");
                Util.showToast(getActivity(), R.string.msg_save_custom_failed, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The menu hooks only delegate to BaseFragment, and this fragment handles no items of its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
