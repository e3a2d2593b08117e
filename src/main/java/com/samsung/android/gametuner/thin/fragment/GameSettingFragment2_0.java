/*
 * Edits one game's settings inside a custom configuration: resolution scale, frame rate and an
 * optional brightness override. onCreateView reads the package and configuration id from its
 * arguments, loads the stored setting from the local database, and puts it on the sliders that
 * Features.makeController30View prepares; if no setting exists it closes the activity and resyncs
 * the game list. onResume works out whether this configuration is the mode in use. If it is, Save
 * asks for confirmation through a retained yes/no dialog and then both saves and pushes the values
 * to the game service; otherwise Save only writes the database. Share sends a text summary through
 * a chooser.
 */
package com.samsung.android.gametuner.thin.fragment;

import com.samsung.android.gametuner.thin.YesNoDialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.data.Features;
import com.samsung.android.gametuner.thin.data.GtDbHelper;

public class GameSettingFragment2_0 extends Fragment {
    public static final String TAG = "GameSettingFragment2_0";
    public static final String LOG_TAG = "GSS " + GameSettingFragment2_0.class.getSimpleName();
    private int customId;
    private String pkgName;
    boolean isCurrentMode; // whether this custom mode is the one currently applied

    SeekBar seekBar_res;
    SeekBar seekBar_fps;
    SeekBar seekBar_brightness;
    CheckBox checkBox_brightness;
    TextView tv_res;
    TextView tv_fps;
    TextView tv_brightness;
    GtDbHelper.GameSetting gameSetting;

    public static final String TAG_TERMINATION_POPUP = "tag_termination_popup";
    YesNoDialogFragment dialog;
    /**
     * On yes the order matters: save copies the slider values into gameSetting, which
     * applyToGameService then sends. No and cancel just dismiss without saving.
     */
    YesNoDialogFragment.YesNoCallback cb_saveGameSetting = new YesNoDialogFragment.YesNoCallback() {
        @Override
        public void onYes() {
            if (!save()) {
                Util.showToast(getActivity(), R.string.msg_couldnt_save_game_data, Toast.LENGTH_SHORT);
            } else {
                applyToGameService();
                getActivity().finish();
            }
        }

        @Override
        public void onNo() {
        }

        @Override
        public void onCancel() {
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // After recreation the FragmentManager may already hold the dialog under this tag; reusing
        // it and setting the callback each time routes its buttons to this fragment.
        dialog = (YesNoDialogFragment) getFragmentManager().findFragmentByTag(TAG_TERMINATION_POPUP);
        if (dialog == null) {
            dialog = YesNoDialogFragment.newInstance(YesNoDialogFragment.TYPE.YESNO, R.string.msg_set_terminate_new_one_game, R.string.action_apply, android.R.string.cancel);
        }
        dialog.setCallback(cb_saveGameSetting);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // get arguments
        Bundle args = getArguments();
        if (args != null) {
            pkgName = args.getString("KEY_package_name");
            customId = args.getInt("KEY_customId");
        }

        // init view
        View view = inflater.inflate(R.layout.fragment_game_setting, container, false);

        // Must run before the sliders are read, since save indexes DssValues30 with the resolution
        // slider's progress.
        Features.makeController30View(getActivity(), view, getFragmentManager());

        // init each layout views
        seekBar_res = (SeekBar) view.findViewById(R.id.seekBar_res);
        seekBar_fps = (SeekBar) view.findViewById(R.id.seekBar_fps);
        seekBar_brightness = (SeekBar) view.findViewById(R.id.seekBar_brightness);
        checkBox_brightness = (CheckBox) view.findViewById(R.id.checkBox_brightness);
        tv_res = (TextView) view.findViewById(R.id.textView_res);
        tv_fps = (TextView) view.findViewById(R.id.textView_fps);
        tv_brightness = (TextView) view.findViewById(R.id.textView_brightness);

        // get current setting for the pkgName & show to user
        GtDbHelper gtDbHelper = GtDbHelper.getInstance(getActivity());
        gameSetting = gtDbHelper.getCustomGameSetting(customId, pkgName);
        // The views below are wired even on this path, but the activity is already finishing.
        if (gameSetting == null) {
            // no data for this game, maybe removed from the device, so resync the game list.
            Util.showToast(getActivity(), R.string.msg_couldnt_get_game_data, Toast.LENGTH_SHORT);
            getActivity().finish();
            AppListManager.getInstance(getActivity().getApplicationContext()).syncGameList();
        } else {
            tv_res.setText(gameSetting.dss + " %");
            seekBar_res.setProgress(Features.getProgressFromDss(gameSetting.dss));

            tv_fps.setText(((int) gameSetting.fps) + " fps");
            seekBar_fps.setProgress(Features.getFpsAsProgress(gameSetting.fps));

            // A negative stored brightness means no override. The 0–255 value is shown as a
            // percentage using integer division, so 128 displays as 128*100/255 = 50 %.
            boolean isBrightnessOn = (gameSetting.brightness >= 0);
            checkBox_brightness.setChecked(isBrightnessOn);
            if (isBrightnessOn) {
                view.findViewById(R.id.ll_brightness).setVisibility(View.VISIBLE);
                tv_brightness.setText((gameSetting.brightness * 100 / 255) + " %");
                seekBar_brightness.setProgress(gameSetting.brightness);
            } else {
                view.findViewById(R.id.ll_brightness).setVisibility(View.GONE);
            }
        }

        // event handler
        View btn_save = view.findViewById(R.id.tv_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isCurrentMode is only set in onResume while the service is bound; otherwise it
                // stays false and Save writes without asking or applying.
                if (isCurrentMode) {
                    showSavePopup();
                } else {
                    if (!save()) {
                        Util.showToast(getActivity(), R.string.msg_couldnt_save_game_data, Toast.LENGTH_SHORT);
                    } else {
                        getActivity().finish();
                    }
                }
            }
        });
        View btn_cancel = view.findViewById(R.id.tv_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        View btn_share = view.findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sp = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());
        if (alm.isGameServiceBound()) {
            // Falls back to id 1 when nothing has been stored, and counts as current only when the
            // performance mode is also CUSTOM.
            int lastSetCustomId = sp.getInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID", 1);
            isCurrentMode = (lastSetCustomId == customId && alm.getPerformanceMode() == AppListManager.PerformanceMode.CUSTOM);
        }
    }


    private void share() {
        Context context = getActivity();

        PackageManager pm = context.getPackageManager();
        String appName = "";
        // If the package is not found, appName stays empty and the message carries an empty name.
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
            appName = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Resolution and frame rate come from the text views, while the texture line is always
        // reported as 100 %.
        String msg = String.format(context.getString(R.string.text_my_setting_for_xx), appName)
                + "\n" + context.getString(R.string.text_resolution_ratio) + ": " + tv_res.getText().toString()
                + "\n" + context.getString(R.string.text_framerate) + ": " + tv_fps.getText().toString()
                + "\n" + context.getString(R.string.text_texture) + ": 100 %"
                + "\n#gametuner\n";
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        sendIntent.setType("text/plain");
        // A null title leaves the chooser with the platform's default heading.
        context.startActivity(Intent.createChooser(sendIntent, null));
    }


    private void showSavePopup() {
        dialog.show(getFragmentManager(), TAG_TERMINATION_POPUP);
    }


    private boolean save() {
        // The slider progress indexes DssValues30 directly, the table that
        // Features.makeController30View gives the slider.
        gameSetting.dss = Features.DssValues30[seekBar_res.getProgress()];
        gameSetting.fps = Features.getFpsFromProgress(seekBar_fps.getProgress());
        // The checkbox and slider are combined into the one stored value that onCreateView reads
        // back, where a negative value means off.
        gameSetting.brightness = Features.getBrightnessFromCheckAndProgress(checkBox_brightness.isChecked(), seekBar_brightness.getProgress());

        GtDbHelper gtDbHelper = GtDbHelper.getInstance(getActivity());
        // The database result is returned, and callers show a toast instead of closing when it is
        // false.
        return gtDbHelper.updateCustomGameSetting(customId, pkgName, gameSetting);
    }


    private void applyToGameService() {
        // current custom mode
        AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());
        // The frame rate is truncated to int for the service, so 59.9 is sent as 59.
        alm.setGameValues(pkgName, gameSetting.dss, (int) gameSetting.fps, gameSetting.brightness);
    }
}
