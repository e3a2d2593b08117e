/*
 * Edits one game's custom tuning setting, identified by the package name and custom mode id passed
 * in the arguments. onCreateView loads the record from GtDbHelper and fills the sliders and
 * checkboxes. onResume, when the game service is bound, can swap in the game mode's own copy once,
 * and it applies server feature locks. Save writes the controls back to the local DB and, if
 * available, to the game mode's config. When this custom mode is the active one, a confirmation
 * dialog comes first; confirming also pushes the values to the game service and terminates the
 * game.
 */
package com.samsung.android.gametuner.thin.fragment;

import com.samsung.android.gametuner.thin.YesNoDialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.samsung.android.gametuner.thin.PkgData;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.data.Features;
import com.samsung.android.gametuner.thin.data.GtDbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GameSettingFragment4_0 extends Fragment {
    public static final String LOG_TAG = "GSS " + GameSettingFragment4_0.class.getSimpleName();

    public static final String TAG = "GameSettingFragment4_0";
    /**
     * Shared confirmation dialog. It is either a new instance or the one the fragment manager
     * still holds under TAG_TERMINATION_POPUP.
     */
    YesNoDialogFragment dialog;
    public static final String TAG_TERMINATION_POPUP = "tag_termination_popup";
    SeekBar seekBar_res, seekBar_fps, seekBar_texture, seekBar_brightness;
    TextView tv_res, tv_fps, tv_brightness, tv_texture;
    CheckBox checkBox_brightness, checkBox_ingame_popup;
    private CheckBox checkBox_flipover_screenOff;
    private CheckBox cb_odtc;
    private CheckBox cb_adfs;
    GtDbHelper.GameSetting gameSetting;
    /**
     * Set in onResume when the resolution slider no longer matches the stored dss. In that case
     * the label is not reset.
     */
    boolean isDssDirty = false;
    /**
     * Guards the one-time replacement of gameSetting with the game mode's copy. It is reset to
     * false on each new view.
     */
    boolean isGameModeSettingShown;

    // feature lock covers
    View cover_resolution, cover_texture, cover_color, cover_blackscreen;

    // feature lock flag from server
    long flag_server_allowed_features;

    // Variables obtained from outside
    private String pkgName;
    private int customId;
    /**
     * True only while this custom id is the last one applied and the performance mode is CUSTOM.
     * It is recomputed in onResume only when the service is bound.
     */
    boolean isCurrentMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameTunerLog.debug(LOG_TAG, "onCreate()");
        // Retaining the instance keeps gameSetting, the dialog and the flags across configuration
        // changes.
        setRetainInstance(true);

        // In case a dialog is currently shown at orientation change
        dialog = (YesNoDialogFragment)getFragmentManager().findFragmentByTag(TAG_TERMINATION_POPUP);
        // A dialog is not currently shown, create one.
        if(dialog == null)
            dialog = YesNoDialogFragment.newInstance(YesNoDialogFragment.TYPE.YESNO,
                R.string.msg_set_terminate_new_one_game, R.string.action_apply, android.R.string.cancel);
        // The callback is attached to a reused dialog as well, so a dialog restored after rotation
        // still calls back into this fragment's save logic.
        dialog.setCallback(cb_saveGameSetting);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onCreateView()");

        //////////////////////////////////////////////////////////
        // Get variables from arguments
        Bundle args = getArguments();
        // Without arguments, pkgName stays null and customId keeps its default of 0.
        if(args != null) {
            pkgName = args.getString("KEY_package_name");
            customId = args.getInt("KEY_customId");
        }

        View view = inflater.inflate(R.layout.fragment_game_setting, container, false);

        // Builds the controller views, including the slider ranges, before the fields below are
        // looked up and filled.
        Features.makeController30View(getActivity(), view, getFragmentManager());

        seekBar_res = view.findViewById(R.id.seekBar_res);
        seekBar_fps = view.findViewById(R.id.seekBar_fps);
        seekBar_brightness = view.findViewById(R.id.seekBar_brightness);
        seekBar_texture = view.findViewById(R.id.seekBar_texture);
        checkBox_brightness = view.findViewById(R.id.checkBox_brightness);
        checkBox_ingame_popup = view.findViewById(R.id.checkBox_ingame_popup);
        checkBox_flipover_screenOff = view.findViewById(R.id.checkBox_black_screen);
        cb_odtc = view.findViewById(R.id.cb_odtc);
        cb_adfs = view.findViewById(R.id.cb_adfs);
        tv_res = view.findViewById(R.id.textView_res);
        tv_fps = view.findViewById(R.id.textView_fps);
        tv_brightness = view.findViewById(R.id.textView_brightness);
        tv_texture = view.findViewById(R.id.textView_texture);

        cover_resolution = view.findViewById(R.id.cover_res);
        cover_texture = view.findViewById(R.id.cover_texture);
        cover_color = view.findViewById(R.id.cover_color_format);
        cover_blackscreen = view.findViewById(R.id.cover_black_screen);

        GtDbHelper dbHelper = GtDbHelper.getInstance(getActivity());

        isGameModeSettingShown = false;
        // A missing record triggers one game-list sync and a retry. If the retry also fails, the
        // activity is finished and the controls are never filled.
        gameSetting = dbHelper.getCustomGameSetting(customId, pkgName);

        if (gameSetting == null) {
            GameTunerLog.info(LOG_TAG, "failed to get GameSetting data. Maybe a new game. Sync game list...");
            AppListManager.getInstance(getActivity().getApplicationContext()).syncGameList();
            gameSetting = dbHelper.getCustomGameSetting(customId, pkgName);
            if(gameSetting == null) {
                GameTunerLog.error(LOG_TAG, "failed again to get GameSetting data");
                Util.showToast(getActivity(), R.string.msg_couldnt_get_game_data, Toast.LENGTH_SHORT);
                getActivity().finish();
            } else {
                setCurrentValues(view);
            }
        } else {
            setCurrentValues(view);
        }


        view.findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The active mode needs confirmation because applying it terminates the running
                // game. An inactive mode is only saved to the DB, and the screen closes on
                // success.
                if(isCurrentMode)
                    showSavePopup();
                else {
                    if (!save())
                        Util.showToast(getActivity(), R.string.msg_couldnt_save_game_data, Toast.LENGTH_SHORT);
                    else
                        getActivity().finish();
                }
            }
        });
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        return view;
    }

    /**
     * Maps each stored field to its control through the Features conversions. The view is passed
     * in because onResume calls this with getView().
     */
    private void setCurrentValues(View view) {
        ////////////////////////////////////////////////
        // Set current values from obtained DB data
        GameTunerLog.debug(LOG_TAG, "Set current values");
        {
            tv_res.setText(gameSetting.dss + " %");
            GameTunerLog.debug(LOG_TAG, "onCreateView()-tv_res.setText(" + gameSetting.dss + "%)");
            seekBar_res.setProgress(Features.getProgressFromDss(gameSetting.dss));
        }
        {
            tv_fps.setText((int) gameSetting.fps + " fps");
            seekBar_fps.setProgress(Features.getFpsAsProgress(gameSetting.fps));
        }
        {
            tv_texture.setText(gameSetting.textureQuality + " %");
            seekBar_texture.setProgress(Features.getDtsAsProgress(gameSetting.textureQuality));
        }

        {
            // A negative brightness means the override is off. In that case the brightness row is
            // hidden and the slider keeps its old progress.
            boolean isBrightnessOn = gameSetting.brightness >= 0 ? true : false;
            checkBox_brightness.setChecked(isBrightnessOn);

            if (isBrightnessOn) {
                view.findViewById(R.id.ll_brightness).setVisibility(View.VISIBLE);
                // Converts the 0–255 value to a percentage with integer division, for example
                // 128*100/255 = 50.
                tv_brightness.setText((gameSetting.brightness *100/255) + " %");
                seekBar_brightness.setProgress(gameSetting.brightness);
            } else {
                view.findViewById(R.id.ll_brightness).setVisibility(View.GONE);
            }
        }
        {
            // Any positive odtc value checks the box and shows cover_odtc. Zero or a negative
            // value hides the cover.
            boolean isOdtc = gameSetting.odtc > 0 ? true : false;
            cb_odtc.setChecked(isOdtc);
            if(isOdtc)
                view.findViewById(R.id.cover_odtc).setVisibility(View.VISIBLE);
            else
                view.findViewById(R.id.cover_odtc).setVisibility(View.GONE);
        }
        {
            cb_adfs.setChecked(gameSetting.adfs > 0);
            GameTunerLog.debug(LOG_TAG, "setCurrentViews-ADFS: " + (gameSetting.adfs > 0));
        }
        // Only the exact value 1 counts as checked for these two flags.
        checkBox_ingame_popup.setChecked(gameSetting.ingamePopup == 1);
        checkBox_flipover_screenOff.setChecked(gameSetting.blackScreen == 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        GameTunerLog.debug(LOG_TAG, "onResume()");

        SharedPreferences sp = getActivity().getSharedPreferences("SP_FILE", getActivity().MODE_PRIVATE);
        AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());
        if(alm.isGameServiceBound()) {
            // If the key is missing, the last applied id defaults to 1.
            int lastSetCustomId = sp.getInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID", 1);
            isCurrentMode = lastSetCustomId == customId && alm.getPerformanceMode() == AppListManager.PerformanceMode.CUSTOM;
            // Prefer the settings stored in the game mode's custom config. They are shown once per
            // view, so a later resume keeps the user's unsaved edits.
            if(!isGameModeSettingShown && alm.hasGameModeCustomConfigDb()) {
                Map<String, GtDbHelper.GameSetting> gameSettingMap =
                    alm.getCustomGameSettings(GtDbHelper.getInstance(getActivity()).getIdInGameMode(customId));
                // The game mode's map is keyed by package name and uses the id translated by
                // getIdInGameMode.
                GtDbHelper.GameSetting gameModesGameSetting = gameSettingMap.get(gameSetting.pkgName);
                // When the package is missing from the game mode's map, the custom config DB is
                // re-initialised and the lookup is run again. If it is still missing, the locally
                // stored setting stays.
                if(gameModesGameSetting == null) {
                    alm.initAndSyncCustomConfigDb(sp);
                    gameSettingMap =
                        alm.getCustomGameSettings(GtDbHelper.getInstance(getActivity()).getIdInGameMode(customId));
                    gameModesGameSetting = gameSettingMap.get(gameSetting.pkgName);
                }
                if(gameModesGameSetting != null) {
                    // Keep the locally stored in-game popup value.
                    gameModesGameSetting.ingamePopup = gameSetting.ingamePopup;
                    if(gameModesGameSetting.odtc < 0) {
                        gameModesGameSetting.odtc = gameSetting.odtc;
                    }
                    gameSetting = gameModesGameSetting;

                    GameTunerLog.debug(LOG_TAG, String.format(Locale.ENGLISH,"gameModesGameSetting: %s (%d, %f, %d, %d, %s, %d, %d, %d, %d, %d, %d)",
                        pkgName, gameSetting.dss, gameSetting.fps, gameSetting.textureQuality, gameSetting.brightness, gameSetting.colorFormat,
                        gameSetting.ingamePopup, gameSetting.blackScreen, gameSetting.odtc, gameSetting.adfs, gameSetting.cpuLevel,
                        gameSetting.gpuLevel));
                    // The controls are refilled from the replaced record. The flag is set only on
                    // success, so a later resume retries if the lookup failed.
                    setCurrentValues(getView());
                    isGameModeSettingShown = true;
                }
            }

            PkgData pkgData = alm.getPkgData(getActivity(), pkgName);
            // Without package data the feature flags can't be read, so the screen is closed.
            if(pkgData == null) {
                Util.showToast(getActivity(), R.string.msg_couldnt_get_game_data, Toast.LENGTH_SHORT);
                getActivity().finish();
            } else {
                // Compares the slider's current progress with the progress the stored dss maps to.
                // This keeps an unsaved resolution choice from having its label overwritten on
                // resume.
                isDssDirty = seekBar_res.getProgress() != Features.getProgressFromDss(gameSetting.dss);
                if (!isDssDirty) {
                    tv_res.setText(gameSetting.dss + " %");
                    GameTunerLog.debug(LOG_TAG, "onResume()-tv_res.setText(" + gameSetting.dss + "%)");
                }
                flag_server_allowed_features = pkgData.getServer_allowed_feature_flag();
                // Logged as hex, so the default -1 prints as sixteen f digits.
                String flagString = String.format("%x", flag_server_allowed_features);
                GameTunerLog.debug(LOG_TAG, pkgName + " - server allowed feature flag: " + flagString);

                // Texture and color covers are only changed when not already visible, so an
                // existing lock and its text are left alone. Bit 8 controls texture and bit 3
                // controls color format.
                if(cover_texture.getVisibility() != View.VISIBLE) {
                    // if server allowed feature flag is -1 (default), don't lock the features
                    if(flag_server_allowed_features != -1 && (flag_server_allowed_features&(1<<8)) == 0) {
                        cover_texture.setVisibility(View.VISIBLE);
                        ((TextView)cover_texture).setText(R.string.text_unavailable_for_this_game);
                    }
                }
                if(cover_color.getVisibility() != View.VISIBLE) {
                    // if server allowed feature flag is -1 (default), don't lock the features
                    if(flag_server_allowed_features != -1 && (flag_server_allowed_features&(1<<3)) == 0) {
                        cover_color.setVisibility(View.VISIBLE);
                        ((TextView)cover_color).setText(R.string.text_unavailable_for_this_game);
                    }
                }
                // The long literal 1l is required. With an int, a shift by 44 wraps to 12 and
                // would test the wrong bit. The black-screen cover has no visibility pre-check.
                if(flag_server_allowed_features != -1 && (flag_server_allowed_features&(1l<<44)) == 0) {
                    cover_blackscreen.setVisibility(View.VISIBLE);
                    ((TextView) cover_blackscreen).setText(R.string.text_unavailable_for_this_game);
                }
            }
        }
    }

    /**
     * Sends a plain-text summary through the system chooser. The text is built from the current
     * label texts, not from gameSetting.
     */
    private void share() {
        Context context = getActivity();
        PackageManager pm = context.getPackageManager();
        String appName = "";
        try {
            // If the package is not installed, appName stays empty and the message is still sent.
            appName = pm.getApplicationLabel(pm.getApplicationInfo(pkgName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        String msg =
            String.format(context.getString(R.string.text_my_setting_for_xx), appName) + "\n" +
            context.getString(R.string.text_resolution_ratio) + ": " + tv_res.getText().toString() + "\n" +
            context.getString(R.string.text_framerate) + ": " + tv_fps.getText().toString() + "\n" +
            context.getString(R.string.text_texture) + ": " + tv_texture.getText().toString() + "\n" +
            "#gametuner" + "\n";

        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, null));
    }

    private void showSavePopup() {
        // The tag lets onCreate find this same dialog again after a configuration change.
        dialog.show(getFragmentManager(), TAG_TERMINATION_POPUP);
    }

    YesNoDialogFragment.YesNoCallback cb_saveGameSetting = new YesNoDialogFragment.YesNoCallback() {
        @Override
        public void onYes() {
            // The game service is touched only after a successful DB save. On failure, a toast is
            // shown and the screen stays open.
            if(!save())
                Util.showToast(getActivity(), R.string.msg_couldnt_save_game_data, Toast.LENGTH_SHORT);
            else {
                // apply to game service immediately
                applyToGameService();
                getActivity().finish();
            }
        }
        // Declining or cancelling leaves the edits unsaved but keeps the screen open.
        @Override
        public void onNo() {}
        @Override
        public void onCancel() {}
    };

    /**
     * Copies every control into gameSetting, then updates the DB. The return value reflects only
     * the local DB update.
     */
    private boolean save() {
        // The resolution slider's progress indexes DssValues30 directly, the table that
        // Features.makeController30View gives the slider.
        gameSetting.dss = Features.DssValues30[seekBar_res.getProgress()];
        gameSetting.fps = Features.getFpsFromProgress(seekBar_fps.getProgress());
        gameSetting.textureQuality = Features.getDtsFromProgress(seekBar_texture.getProgress());
        gameSetting.brightness =
            Features.getBrightnessFromCheckAndProgress(
                checkBox_brightness.isChecked(), seekBar_brightness.getProgress());
        // Color format is always written as RGBA8888, whatever the stored value was.
        gameSetting.colorFormat = "RGBA8888";
        gameSetting.ingamePopup = checkBox_ingame_popup.isChecked()? 1: 0;
        gameSetting.blackScreen = checkBox_flipover_screenOff.isChecked()? 1: 0;
        // Checkboxes become 1 or 0. This overwrites any other positive or negative value loaded
        // earlier.
        gameSetting.odtc = cb_odtc.isChecked()? 1: 0;
        gameSetting.adfs = cb_adfs.isChecked()? 1: 0;

        GtDbHelper dbHelper = GtDbHelper.getInstance(getActivity());
        boolean result = dbHelper.updateCustomGameSetting(customId, pkgName, gameSetting);

        // The report and the game mode write happen only after a successful local update.
        if(result) {
            HashMap<String, String> map = new HashMap<>();
            map.put("packageName", pkgName);
            map.put("dss", gameSetting.dss + "");
            map.put("fps", gameSetting.fps + "");
            map.put("colorFormat", gameSetting.colorFormat + "");
            map.put("textureQuality", gameSetting.textureQuality + "");
            map.put("brightness", gameSetting.brightness + "");
            map.put("odtc", gameSetting.odtc + "");
            map.put("adfs", gameSetting.adfs + "");
            AppListManager.sendReport("GSSV", map);

            AppListManager alm = AppListManager.getInstance(getActivity());
            // The game mode copy is written only when the service is bound and the config DB
            // exists. Its result is logged but does not change the return value.
            if(alm.isGameServiceBound() && alm.hasGameModeCustomConfigDb()) {
                boolean savedToGameMode = alm.setCustomGameSetting(
                    dbHelper.getIdInGameMode(customId), gameSetting.pkgName, gameSetting);
                GameTunerLog.debug(LOG_TAG, "save(): saving to GameMode: " + savedToGameMode);
            }
        }
        return result;
    }

    /**
     * Reads from gameSetting, so it must run after save() has copied the controls into it.
     */
    private void applyToGameService() {
        GameTunerLog.debug(LOG_TAG, "applyToGameService()");
        AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());
        // The int cast drops any fractional part of fps.
        alm.setFps(pkgName, (int)gameSetting.fps);
        alm.setBrightness(pkgName, gameSetting.brightness);

        // soundOff, cpuLevel and gpuLevel are passed as loaded because save() does not change
        // them. Black screen is on for any positive value, and the popup only for exactly 1.
        alm.setPkgData(pkgName, gameSetting.dss, gameSetting.textureQuality,
            gameSetting.colorFormat, (gameSetting.blackScreen > 0), (gameSetting.soundOff > 0),
            (gameSetting.ingamePopup == 1), gameSetting.odtc, gameSetting.adfs,
            gameSetting.cpuLevel, gameSetting.gpuLevel);

        // Terminate the game so the new settings take effect on next launch
        List<String> list = new ArrayList<String>();
        list.add(pkgName);
        // The game is terminated so the new values are in force when it next starts.
        Util.terminateApps(list, getActivity());
    }
}
