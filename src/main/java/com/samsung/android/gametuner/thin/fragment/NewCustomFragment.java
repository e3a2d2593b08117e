/*
 * Builds a form for creating a custom tuning mode and stores it when the save button is pressed.
 * onCreateView inflates the layout, binds the sliders, check boxes and switches to fields, applies
 * default values, then overwrites some of them from the bundle written by onSaveInstanceState.
 * save() reads the same fields, turns slider positions into setting values through Features,
 * inserts a row with GtDbHelper, mirrors it to the game service through AppListManager when that
 * is available, links the current game list to the new row and closes the host activity. The
 * fields are set only in onCreateView, so onSaveInstanceState and save both depend on it having
 * run.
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
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.controls.DatabaseHelper;
import com.samsung.android.gametuner.thin.data.Features;
import com.samsung.android.gametuner.thin.data.GtDbHelper;
import com.samsung.android.gametuner.thin.widget.V3ModeTogglerAppWidget;

import java.util.List;
import java.util.Locale;

public class NewCustomFragment extends BaseFragment {

    public static final String TAG = "NewCustomFragment";
    public static final String LOG_TAG = "GSS " + NewCustomFragment.class.getSimpleName();

    EditText et_name;
    EditText et_desc;
    SeekBar seekBar_res;
    SeekBar seekBar_fps;
    SeekBar seekBar_texture;
    SeekBar seekBar_performance;
    SeekBar seekBar_brightness;

    private CheckBox checkBox_brightness;
    private CheckBox checkBox_ingame_popup;
    private CheckBox checkBox_flipover_screenOff;
    private Switch sw_odtc;
    private Switch sw_adfs;

    private Switch sw_flipSoundOff;

    /**
     * Bundle keys shared by onSaveInstanceState and the restore block in onCreateView; renaming a
     * key on only one side stops the typed name, description or slider values from coming back.
     */
    private final static String KEY_NAME = "name";
    private final static String KEY_DESC = "desc";
    private final static String KEY_VALUES = "values";





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object alive when the host activity is recreated, so onCreate runs
        // once while onCreateView runs again for each new view hierarchy.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_NAME, et_name.getText().toString());
        outState.putString(KEY_DESC, et_desc.getText().toString());
        // Packs the form into a fixed eight-slot array that onCreateView reads back by index: 0
        // resolution, 1 fps, 2 brightness or -1 when its check box is off, 3 texture, 5 and 6 the
        // two check boxes as 1 or 0, while slots 4 and 7 are written as 0 and never read. For
        // example, an unchecked brightness box with its slider at 200 stores -1 in slot 2, so a
        // restore leaves the box unchecked and the slider at the default set earlier in
        // onCreateView.
        outState.putIntArray(
                KEY_VALUES,
                new int[]{
                        seekBar_res.getProgress(),
                        seekBar_fps.getProgress(),
                        checkBox_brightness.isChecked() ? seekBar_brightness.getProgress() : -1,
                        seekBar_texture.getProgress(),
                        0,
                        checkBox_ingame_popup.isChecked() ? 1 : 0,
                        checkBox_flipover_screenOff.isChecked() ? 1 : 0,
                        0
                }
        );


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.v3_fragment_new_custom, container, false);

        Features.makeController30View(getActivity(), view, getFragmentManager());

        et_name = (EditText) view.findViewById(R.id.editText_configuration_name);
        // Raises the name field to elevation 7 while it holds focus and drops it to 0 otherwise;
        // the test reads the view's own focus state through isFocused instead of the hasFocus
        // argument.
        et_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.isFocused()) {
                    v.setElevation(7);
                } else {
                    v.setElevation(0);
                }
            }
        });

        et_desc = (EditText) view.findViewById(R.id.editText_short_description);
        // Same focus elevation behaviour as the name field, applied to the description field.
        et_desc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.isFocused()) {
                    v.setElevation(7);
                } else {
                    v.setElevation(0);
                }
            }
        });

        seekBar_res = (SeekBar) view.findViewById(R.id.seekBar_res);
        seekBar_fps = (SeekBar) view.findViewById(R.id.seekBar_fps);
        seekBar_brightness = (SeekBar) view.findViewById(R.id.seekBar_brightness);
        seekBar_texture = (SeekBar) view.findViewById(R.id.seekBar_texture);
        seekBar_performance = (SeekBar) view.findViewById(R.id.seekBar_performance);
        checkBox_brightness = (CheckBox) view.findViewById(R.id.checkBox_brightness);
        checkBox_ingame_popup = (CheckBox) view.findViewById(R.id.checkBox_ingame_popup);
        sw_odtc = (Switch) view.findViewById(R.id.switch_auto_texture);
        sw_adfs = (Switch) view.findViewById(R.id.switch_smart_saving);
        checkBox_flipover_screenOff = (CheckBox) view.findViewById(R.id.checkBox_black_screen);
        sw_flipSoundOff = (Switch) view.findViewById(R.id.switch_sound_onoff);

        final TextView tv_fps = (TextView) view.findViewById(R.id.textView_fps);
        final TextView tv_brightness = (TextView) view.findViewById(R.id.textView_brightness);
        final TextView tv_texture = (TextView) view.findViewById(R.id.textView_texture);
        final TextView tv_performance = (TextView) view.findViewById(R.id.textView_performance);

        // Defaults applied before any restore: fps label, brightness off, texture label at 100 %,
        // performance label 0 and its slider at the position Features gives for level 0.
        tv_fps.setText(R.string.mode_fps_60);
        checkBox_brightness.setChecked(false);
        // The brightness row is dimmed and its slider disabled directly here; the restore block
        // below changes only the check box and the slider progress, not this opacity or enabled
        // state.
        view.findViewById(R.id.ll_brightness).setAlpha(0.5f);
        view.findViewById(R.id.ll_brightness).findViewById(R.id.seekBar_brightness).setEnabled(false);

        tv_brightness.setText(R.string.constant_text_100percent);
        // The brightness slider starts at half its maximum, so its max of 255 gives progress 127.
        seekBar_brightness.setProgress(seekBar_brightness.getMax()/2);
        tv_texture.setText(String.format(Locale.ENGLISH, "%d %%", 100));

        tv_performance.setText(String.valueOf(0));

        seekBar_performance.setProgress(Features.getHwPerformanceAsProgress(0));


        checkBox_ingame_popup.setChecked(false);

        checkBox_flipover_screenOff.setChecked(false);

        // The check box was cleared just above, so on this path the else branch runs and the sound
        // switch is drawn at half opacity, unchecked and disabled; the switch ends up unchecked in
        // both branches.
        if(checkBox_flipover_screenOff.isChecked()){
            view.findViewById(R.id.rl_sound_onoff).setAlpha(1);
            sw_flipSoundOff.setChecked(false);
            sw_flipSoundOff.setEnabled(true);
        }else{
            view.findViewById(R.id.rl_sound_onoff).setAlpha(0.5f);
            sw_flipSoundOff.setChecked(false);
            sw_flipSoundOff.setEnabled(false);
        }

        //---------------------------------------------
        // Restore user input contents.
        //
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_NAME)) {
            et_name.setText(savedInstanceState.getString(KEY_NAME));
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DESC)) {
            et_desc.setText(savedInstanceState.getString(KEY_DESC));
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_VALUES)) {
            int[] values = savedInstanceState.getIntArray(KEY_VALUES);
            if (values != null) {
                seekBar_res.setProgress(values[0]);
                seekBar_fps.setProgress(values[1]);
                // -1 in slot 2 is the marker onSaveInstanceState writes for an unchecked
                // brightness box; any other value means the box was checked and is also the slider
                // position.
                if (values[2] == -1) {
                    checkBox_brightness.setChecked(false);
                } else {
                    checkBox_brightness.setChecked(true);
                    seekBar_brightness.setProgress(values[2]);
                }
                seekBar_texture.setProgress(values[3]);
                // Slot 4 is not read; slots 5 and 6 hold 1 for a checked box and 0 otherwise.
                checkBox_ingame_popup.setChecked(values[5] == 1);
                checkBox_flipover_screenOff.setChecked(values[6] == 1);
            }
        }

        //---------------------------------------------

        final View btn_save = view.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        GameTunerLog.debug(LOG_TAG, "onResume()");
        super.onResume();
    }

    /**
     * Validates the name, converts each control into a setting value, writes the mode through
     * GtDbHelper and finishes the activity on success; on a failed insert it shows a toast and
     * leaves the form open.
     */
    private void save() {
        GameTunerLog.debug(LOG_TAG, "save()");

        String name = et_name.getText().toString();
        String desc = et_desc.getText().toString();

        // A name made only of spaces trims to length 0 and is rejected with a toast before
        // anything is written; an accepted name is stored untrimmed.
        if(name.trim().length() < 1){
            Util.showToast(getActivity(), R.string.msg_configuration_name_needed, Toast.LENGTH_SHORT);
        }else {

            // The resolution slider position is used directly as an index into
            // Features.DssValues30, so the slider's maximum must stay below that array's length or
            // this throws ArrayIndexOutOfBoundsException.
            int dss = Features.DssValues30[seekBar_res.getProgress()];
            float fps = Features.getFpsFromProgress(seekBar_fps.getProgress());
            int dts = Features.getDtsFromProgress(seekBar_texture.getProgress());
            // Brightness depends on the check box as well as the slider;
            // Features.getBrightnessFromCheckAndProgress combines the two into the single value
            // that is stored.
            int brightness = Features.getBrightnessFromCheckAndProgress(checkBox_brightness.isChecked(), seekBar_brightness.getProgress());
            int ingamePopup = checkBox_ingame_popup.isChecked() ? 1 : 0;
            int flipOverScreenOff = checkBox_flipover_screenOff.isChecked() ? 1 : 0;
            boolean flipSoundOff = sw_flipSoundOff.isChecked();
            int odtc = sw_odtc.isChecked() ? 1 : 0;
            int adfs = sw_adfs.isChecked() ? 1 : 0;
            int cpuLevel = Features.getHwPerformanceFromProgress(seekBar_performance.getProgress());
            // The GPU level is fixed at 0; only the CPU level comes from the performance slider.
            int gpuLevel = 0;


            GameTunerLog.debug(LOG_TAG, String.format(Locale.ENGLISH, "save()-Saving: %d, %f, %d, %d, %d, %d %d ", dss, fps, dts, brightness, ingamePopup, flipOverScreenOff, odtc));

            GtDbHelper dbHelper = GtDbHelper.getInstance(getActivity());

            // The local insert comes first because its returned row id is both the failure signal
            // and the key for the game service copy and the game list link below.
            long insertedId = dbHelper.saveNewCustomMode(
                    name,
                    desc,
                    dss,
                    fps,
                    brightness,
                    dts,
                    ingamePopup == 1,
                    flipOverScreenOff == 1,
                    flipSoundOff,
                    odtc,
                    adfs == 1,
                    cpuLevel,
                    gpuLevel
            );

            // -1 is treated as a failed insert: a toast is shown, nothing else is written and the
            // activity stays open.
            if (insertedId == -1) {
                GameTunerLog.debug(LOG_TAG, "save()-Failed");
                Util.showToast(getActivity(), R.string.msg_save_custom_failed, Toast.LENGTH_SHORT);
            } else {

                AppListManager alm = AppListManager.getInstance(getActivity());
                // The mode is mirrored to the game service only when AppListManager reports the
                // service bound and holding a custom config store; otherwise it exists only in the
                // local database and setIdInGameMode is not called.
                if (alm.isGameServiceBound() && alm.hasGameModeCustomConfigDb()) {

                    // An empty description becomes a single space only for the copy sent to the
                    // game service; the local row written above keeps the empty string.
                    if(desc.length() == 0){
                        desc = " ";
                    }

                    // The long row id is narrowed to int for CustomConfigInfo and setIdInGameMode,
                    // and the id the service returns is stored on the local row so each row
                    // records its service-side id.
                    int idInGameMode = alm.addCustomConfig(
                            new GtDbHelper.CustomConfigInfo(
                                    (int) insertedId,
                                    name,
                                    desc,
                                    dss,
                                    fps,
                                    brightness,
                                    dts,
                                    ingamePopup == 1,
                                    flipOverScreenOff == 1,
                                    flipSoundOff,
                                    odtc,
                                    adfs == 1,
                                    cpuLevel,
                                    gpuLevel
                            )
                    );
                    dbHelper.setIdInGameMode((int) insertedId, idInGameMode);
                }

                GameTunerLog.debug(LOG_TAG, "save()-Success");

                // The whole list from DatabaseHelper.getGameList is passed, together with the new
                // row id, to addGamesForThisConfig.
                List<String> gameList = DatabaseHelper.getInstance(getActivity()).getGameList();

                GtDbHelper.getInstance(getActivity()).addGamesForThisConfig(insertedId, gameList);

                Util.showToast(getActivity(), R.string.msg_save_custom_success, Toast.LENGTH_SHORT);

                // After the success toast, V3ModeTogglerAppWidget is asked to refresh and the host
                // activity is finished, which closes the form.
                V3ModeTogglerAppWidget.notifyToUpdate(getActivity());
                getActivity().finish();

            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        GameTunerLog.debug(LOG_TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        GameTunerLog.debug(LOG_TAG, "onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }




}
