/*
 * Collects a new custom mode from a form with a name, a description, resolution and frame-rate
 * seek bars, and a brightness bar gated by a checkbox. The form state is packed into the
 * saved-state bundle and unpacked in onCreateView after the defaults are set, so saved values
 * override them. Saving checks the name, converts the bar positions to values through Features,
 * and inserts the mode with GtDbHelper. It then links every game in DatabaseHelper's list to the
 * new mode's id and finishes the activity.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.controls.DatabaseHelper;
import com.samsung.android.gametuner.thin.data.Features;
import com.samsung.android.gametuner.thin.data.GtDbHelper;

import java.util.List;

public class NewCustomFragment2_0 extends BaseFragment {

    public static final String TAG = "NewCustomFragment2_0";
    public static final String LOG_TAG = "GSS " + NewCustomFragment2_0.class.getSimpleName();

    /**
     * Bundle keys for the form state; each one is checked separately on restore.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_DESC = "desc";
    private static final String KEY_VALUES = "values";

    /**
     * Assigned in onCreateView; onSaveInstanceState reads them without a null check, so it relies
     * on the view having been created.
     */
    EditText et_name, et_desc;
    SeekBar seekBar_res, seekBar_fps, seekBar_brightness;
    CheckBox checkBox_brightness;
    TextView tv_res, tv_fps, tv_brightness;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment object is kept across activity re-creation, but its view is still rebuilt,
        // so onCreateView runs again and re-reads the saved bundle.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_NAME, et_name.getText().toString());
        outState.putString(KEY_DESC, et_desc.getText().toString());

        // Layout of the array: index 0 is the resolution progress, index 1 the frame-rate
        // progress, and index 2 the brightness progress or -1.
        int[] values = new int[3];
        values[0] = seekBar_res.getProgress();
        values[1] = seekBar_fps.getProgress();
        values[2] = checkBox_brightness.isChecked() ? seekBar_brightness.getProgress() : -1;    // '-1' means dimming OFF.

        outState.putIntArray(KEY_VALUES, values);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_new_custom, container, false);
        // Features sets up the controls on this root view first; the defaults and restored values
        // below are applied after it.
        Features.makeController30View(getActivity(), rootView, getFragmentManager());

        et_name = (EditText) rootView.findViewById(R.id.editText_configuration_name);
        et_desc = (EditText) rootView.findViewById(R.id.editText_short_description);
        seekBar_res = (SeekBar) rootView.findViewById(R.id.seekBar_res);
        seekBar_fps = (SeekBar) rootView.findViewById(R.id.seekBar_fps);
        seekBar_brightness = (SeekBar) rootView.findViewById(R.id.seekBar_brightness);
        checkBox_brightness = (CheckBox) rootView.findViewById(R.id.checkBox_brightness);
        tv_res = (TextView) rootView.findViewById(R.id.textView_res);
        tv_fps = (TextView) rootView.findViewById(R.id.textView_fps);
        tv_brightness = (TextView) rootView.findViewById(R.id.textView_brightness);

        tv_res.setText(Features.RESOLUTION_MODE_NAMES_FOR_PROGRESS[Features.shiftResolutionModeAndProgress(1)]);
        tv_fps.setText(R.string.mode_fps_60);

        // Brightness starts unchecked and its row hidden; a restored value can check the box again
        // below.
        checkBox_brightness.setChecked(false);
        rootView.findViewById(R.id.ll_brightness).setVisibility(View.GONE);
        tv_brightness.setText(R.string.constant_text_100percent);
        // Brightness starts at the midpoint, e.g. max 255 gives 127, matching the 100% label shown
        // beside it.
        seekBar_brightness.setProgress(seekBar_brightness.getMax() / 2);

        // The bundle is null on first creation, so the defaults above stay; each key is applied
        // only if present.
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

                // -1 maps back to an unchecked box, and the brightness bar then keeps its midpoint
                // default.
                if (values[2] == -1) {
                    checkBox_brightness.setChecked(false);
                } else {
                    checkBox_brightness.setChecked(true);
                    seekBar_brightness.setProgress(values[2]);
                }
            }
        }

        // Saving is triggered only by this button; nothing is written to the database while the
        // form is edited.
        View btn_save = rootView.findViewById(R.id.rl_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void save() {

        String name = et_name.getText().toString();
        String desc = et_desc.getText().toString();

        // Names made of whitespace alone are rejected, e.g. "  " trims to length 0; the
        // description may be empty.
        if (name.trim().length() < 1) {
            Util.showToast(getActivity(), R.string.msg_configuration_name_needed, Toast.LENGTH_SHORT);
        } else {
            // Seek bar progress is used directly as an index into DssValues30, the table that
            // Features.makeController30View gives the bar.
            int dss = Features.DssValues30[seekBar_res.getProgress()];
            // Frame rate and brightness are converted by Features helpers; brightness also takes
            // the checkbox state into account.
            float fps = Features.getFpsFromProgress(seekBar_fps.getProgress());
            int brightness = Features.getBrightnessFromCheckAndProgress(checkBox_brightness.isChecked(), seekBar_brightness.getProgress());
            GameTunerLog.debug(LOG_TAG, "Values(" + dss + ", " + fps + ", " + brightness + ")");

            // Only the name, description, dss, fps and brightness come from the form; the other
            // arguments are fixed values.
            long returnValue =
                    GtDbHelper.getInstance(getActivity()).saveNewCustomMode(name, desc, dss, fps, brightness, 100, false, false, false, 0, false, 0, 0);

            // A result other than -1 is treated as the id of the new mode and used as the key for
            // linking games.
            if (returnValue != -1) {
                List<String> gameList = DatabaseHelper.getInstance(getActivity()).getGameList();
                // gameList.size() means the list from getGameList must be non-null here.
                GameTunerLog.debug(LOG_TAG, "Games number: " + gameList.size());

                // Add all currently registered games to the newly created custom mode.
                int returnValue2 = GtDbHelper.getInstance(getActivity()).addGamesForThisConfig(returnValue, gameList);
                GameTunerLog.debug(LOG_TAG, "added rows number: " + returnValue2);

                Util.showToast(getActivity(), R.string.msg_save_custom_success, Toast.LENGTH_SHORT);
                // The activity finishes only on success; on failure it stays open with the form
                // intact so the user can try again.
                getActivity().finish();
            } else {
                Util.showToast(getActivity(), R.string.msg_save_custom_failed, Toast.LENGTH_SHORT);
            }
        }
    }
}
