/*
 * Shows the performance modes, both presets and user-made custom modes, as a list in which a tap
 * only highlights a row and the save button asks, through a yes/no dialog, before applying it.
 * onResume reads per-mode defaults from the "SP_FILE" preferences, builds the list of
 * GameTunerMode entries and fills ModeAdapter. The save button goes to the adapter's setMode or
 * setCustomMode, which check the cached game count and then show the shared termination dialog
 * with cb_presetMode or cb_customMode. On confirmation the callback calls AppListManager.setMode
 * and, on success, notifies Mode listeners, which reach onModeChanged here. Deleting a custom mode
 * runs from its delete button through showDeletePopup, dialog_deletion and cb_deletion to
 * delete().
 */
package com.samsung.android.gametuner.thin.fragment;

import com.samsung.android.gametuner.thin.YesNoDialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.Constants;
import com.samsung.android.gametuner.thin.Mode;
import com.samsung.android.gametuner.thin.Mode.GameTunerMode;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.activity.EditCustomActivity;
import com.samsung.android.gametuner.thin.activity.NewCustomActivity;
import com.samsung.android.gametuner.thin.data.GtDbHelper;
import com.samsung.android.gametuner.thin.YesNoDialogFragment.TYPE;
import com.samsung.android.gametuner.thin.YesNoDialogFragment.YesNoCallback;
import com.samsung.android.gametuner.thin.widget.V3ModeTogglerAppWidget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself with Mode as a listener in onResume and unregisters in onDetach, so a mode
 * applied from any caller of Mode.onModeChanged refreshes the current mode shown here.
 */
public class MainTabModeFragment extends BaseFragment implements Mode.ModeListener {
    public static final String TAG = "MainTabModeFragment";
    private static final String TAG_DELETE_POPUP = "DeletePopup";
    public static final String TAG_TERMINATION_POPUP = "TerminationPopup";
    /**
     * Request code passed to startActivityForResult when the user is sent to the overlay
     * permission settings screen from setCustomMode.
     */
    public static final int REQUEST_CODE_OVERLAY_PERMISSION = 1;

    public static final String LOG_TAG = "GSS " + MainTabModeFragment.class.getSimpleName();

    /**
     * Count of cached games read from SP_FILE; a value below 1 blocks every mode change path in
     * this fragment with the same toast.
     */
    private static final String KEY_CACHED_GAME_COUNT = "key_cached_game_count";

    // for onSaveInstanceState()
    static final String KEY_CUSTOM_ID = "key_custom_id";
    static final String KEY_MODE = "key_mode";
    private static final String KEY_REMOVING_CUSTOM_ID = "key_removing_custom_id";
    private ListView listView;

    /**
     * Resolution default per preset, indexed 0 HIGH, 1 MID, 2 LOW, 3 EXTREME_LOW; -1 means not
     * loaded, and then rows show a resolution string resource instead of a percentage.
     */
    private int[] eachModeDss = new int[]{-1, -1, -1, -1};
    /**
     * Frames per second per preset in the same index order; these defaults are shown until
     * onResume loads stored values.
     */
    private int[] eachModeDfs = new int[]{60, 60, 30, 30};
    private ModeAdapter viewAdapter;
    /**
     * Custom id picked for deletion, set by showDeletePopup before the dialog shows and read by
     * delete(); saved across recreation so a restored dialog still targets it.
     */
    int removingCustomId = -1;
    /**
     * Custom id of the highlighted row; set to -1 when a preset row is tapped, so no custom row
     * matches it.
     */
    int clickedCustomId;
    /**
     * Highlighted mode; stays null if the game service was not bound in onCreate, and the
     * adapter's setMode then does nothing.
     */
    AppListManager.PerformanceMode clickedMode;

    /**
     * One termination dialog shared by preset and custom paths; its callback is swapped before
     * each show, so the callback must match the kind of mode being applied.
     */
    YesNoDialogFragment dialog;
    YesNoDialogFragment dialog_deletion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            SharedPreferences sp = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
            clickedCustomId = sp.getInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID", 1);
            GameTunerLog.debug(LOG_TAG, "onCreate(): clickedCustomId=" + clickedCustomId);
            AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());
            // The current mode is only read while the service is bound; otherwise clickedMode
            // stays null until the user taps a row.
            if (alm.isGameServiceBound()) {
                clickedMode = alm.getPerformanceMode();
                GameTunerLog.debug(LOG_TAG, "onCreate(): clickedMode=" + clickedMode);
            }
        } else {
            clickedCustomId = savedInstanceState.getInt(KEY_CUSTOM_ID, 0);
            // Restores the mode by ordinal, so reordering the PerformanceMode constants would restore the
            // wrong mode. If onSaveInstanceState skipped KEY_MODE because clickedMode was null,
            // this falls back to ordinal 1.
            clickedMode = AppListManager.PerformanceMode.values()[savedInstanceState.getInt(KEY_MODE, 1)];
            removingCustomId = savedInstanceState.getInt(KEY_REMOVING_CUSTOM_ID, -1);
        }

        // Looking the dialog up by tag reuses one the FragmentManager restored after recreation,
        // and the callback is set again so it points at this fragment instance's callbacks.
        dialog = (YesNoDialogFragment) getFragmentManager().findFragmentByTag(TAG_TERMINATION_POPUP);
        if (dialog == null) {
            dialog = YesNoDialogFragment.newInstance(TYPE.YESNO, R.string.msg_set_terminate_new, R.string.action_apply, android.R.string.cancel);
        }
        GameTunerLog.debug(LOG_TAG, "onCreate() dialog: " + dialog);
        // The restored clickedMode picks the callback, so a confirmation still pending at
        // recreation applies the same kind of mode it was opened for.
        if (clickedMode != null && clickedMode == AppListManager.PerformanceMode.CUSTOM) {
            dialog.setCallback(cb_customMode);
        } else {
            dialog.setCallback(cb_presetMode);
        }

        // Same reattach pattern as the termination dialog. removingCustomId is saved and restored
        // above, so a restored dialog still deletes the chosen mode.
        dialog_deletion = (YesNoDialogFragment) getFragmentManager().findFragmentByTag(TAG_DELETE_POPUP);
        if (dialog_deletion == null) {
            dialog_deletion = YesNoDialogFragment.newInstance(TYPE.YESNO, R.string.msg_delete_confirm, R.string.action_ok, android.R.string.cancel);
        }
        GameTunerLog.debug(LOG_TAG, "onCreate() dialog_deletion: " + dialog_deletion);
        dialog_deletion.setCallback(cb_deletion);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CUSTOM_ID, clickedCustomId);
        outState.putInt(KEY_REMOVING_CUSTOM_ID, removingCustomId);
        if (clickedMode != null) {
            outState.putInt(KEY_MODE, clickedMode.ordinal());
        }
    }

    /**
     * Runs when the user confirms the dialog for a preset mode; it checks the game count again,
     * then applies clickedMode with custom id 0.
     */
    YesNoCallback cb_presetMode = new YesNoCallback() {
        @Override
        public void onYes() {
            int cachedGameCount = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE).
                    getInt(KEY_CACHED_GAME_COUNT, 0);
            if (cachedGameCount < 1) {
                Util.showToast(getActivity(), R.string.text_no_game_cannot_change_mode, Toast.LENGTH_LONG);
            } else {
                AppListManager.sendReport("MDSY", null);
                Bundle params = new Bundle();
                params.putString("mode", clickedMode.toString());
                logEvent("Mode_Preset_Yes", params);

                AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());
                // A setMode result above zero counts as success, and only then are Mode listeners
                // notified, this fragment among them through onModeChanged.
                boolean ret = alm.setMode(clickedMode, 0, true) > 0 ? true : false;
                if (ret) {
                    Mode.getInstance().onModeChanged(getActivity());
                }
            }
        }

        @Override
        public void onNo() {
            AppListManager.sendReport("MDSN", null);
            logEvent("Mode_Preset_No", null);
        }

        @Override
        public void onCancel() {
            AppListManager.sendReport("MDSN", null);
            logEvent("Mode_Preset_Cancel", null);
        }
    };
    /**
     * Applies the highlighted custom mode; clickedCustomId goes through GtDbHelper.getIdInGameMode
     * to get the id that setMode takes, and one retry is made after a sync.
     */
    YesNoCallback cb_customMode = new YesNoCallback() {
        @Override
        public void onYes() {
            SharedPreferences sp = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
            int cachedGameCount = sp.getInt(KEY_CACHED_GAME_COUNT, 0);
            if (cachedGameCount < 1) {
                Util.showToast(getActivity(), R.string.text_no_game_cannot_change_mode, Toast.LENGTH_LONG);
            } else {
                AppListManager.sendReport("MDCY", null);
                logEvent("Mode_Custom_Yes", null);

                AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());
                int id = GtDbHelper.getInstance(getActivity()).getIdInGameMode(clickedCustomId);
                boolean ret = alm.setMode(AppListManager.PerformanceMode.CUSTOM, id, true) > 0 ? true : false;
                GameTunerLog.debug(LOG_TAG, "cb_customMode.onYes(): " + ret);
                if (!ret) {
                    // Retry after syncing the custom config DB, which may have linked a new id
                    alm.initAndSyncCustomConfigDb(sp);
                    id = GtDbHelper.getInstance(getActivity()).getIdInGameMode(clickedCustomId);
                    ret = alm.setMode(AppListManager.PerformanceMode.CUSTOM, id, true) > 0 ? true : false;
                    GameTunerLog.debug(LOG_TAG, "cb_customMode.onYes()-retry after sync: " + ret);
                }
                // On success the id is stored both in the adapter and in
                // SP_KEY_LAST_SET_CUSTOM_MODE_ID, which onCreate, onResume and showDeletePopup
                // read to decide the highlight and which custom mode cannot be deleted.
                if (ret) {
                    viewAdapter.setLastSetCustomMode(clickedCustomId);
                    sp.edit().putInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID", clickedCustomId).apply();
                    Mode.getInstance().onModeChanged(getActivity());
                } else {
                    GameTunerLog.error(LOG_TAG, "setCustomMode failed");
                }
            }
        }

        @Override
        public void onNo() {
            AppListManager.sendReport("MDCN", null);
            logEvent("Mode_Custom_No", null);
        }

        @Override
        public void onCancel() {
            AppListManager.sendReport("MDCN", null);
            logEvent("Mode_Custom_Cancel", null);
        }
    };

    /**
     * Builds the list with a header and a footer; the footer icon opens NewCustomActivity, and the
     * save button applies whichever row is highlighted.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.v3_fragment_main_mode, container, false);
        listView = (ListView) view.findViewById(R.id.lv_modes);

        View header = inflater.inflate(R.layout.v3_header_main_mode, listView, false);
        listView.addHeaderView(header);

        View footer = inflater.inflate(R.layout.v3_footer_main_mode, listView, false);
        listView.addFooterView(footer);

        ImageView addIcon = (ImageView)footer.findViewById(R.id.iv_mode_icon);
        addIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppListManager.sendReport("MDNB", null);
                logEvent("Mode_NewCustomClicked", null);
                Intent i = new Intent(getActivity(), NewCustomActivity.class);
                getActivity().startActivity(i);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // Resource 0 is passed because getView inflates its own row layout and never calls the
        // superclass, so ArrayAdapter never inflates from this id.
        viewAdapter = new ModeAdapter(getActivity(), 0);
        listView.setAdapter(viewAdapter);

        View saveModeButton = view.findViewById(R.id.btn_save);
        saveModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If nothing is highlighted yet, clickedMode is null, which is not CUSTOM, so the
                // adapter's setMode receives null and returns without a dialog.
                setMode(clickedMode, clickedCustomId);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        GameTunerLog.debug(TAG, "onResume()");
        AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());
        if (alm.isGameServiceBound()) {
            alm.cacheGlobalDefaultValues();
            SharedPreferences sp = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
            // Index order must match the switch statements in setPresetModeView: 0 HIGH, 1 MID, 2
            // LOW, 3 EXTREME_LOW.
            eachModeDss[0] = sp.getInt("sp_key_default_dss_high", -1);
            eachModeDss[1] = sp.getInt("sp_key_default_dss_mid", -1);
            eachModeDss[2] = sp.getInt("sp_key_default_dss_low", -1);
            eachModeDss[3] = sp.getInt("sp_key_default_dss_ext_low", -1);
            eachModeDfs[0] = sp.getInt("sp_key_default_dfs_high", 60);
            eachModeDfs[1] = sp.getInt("sp_key_default_dfs_mid", 60);
            eachModeDfs[2] = sp.getInt("sp_key_default_dfs_low", 30);
            eachModeDfs[3] = sp.getInt("sp_key_default_dfs_ext_low", 30);

            List<Mode.GameTunerMode> modes = new ArrayList<>();

            // HIGH and LOW are listed only when multi-resolution is available or their resolution
            // or fps differs from MID; e.g. dss -1 and -1 with dfs 60 and 60 for HIGH and MID
            // leaves HIGH out as a duplicate of MID.
            boolean isMultiResAvailable = sp.getBoolean("sp_key_multi_resolution_availability", false);
            // HIGH mode
            if (isMultiResAvailable || eachModeDss[0] != eachModeDss[1] || eachModeDfs[0] != eachModeDfs[1]) {
                modes.add(new Mode.GameTunerMode(AppListManager.PerformanceMode.HIGH));
            }
            // MID mode
            modes.add(new Mode.GameTunerMode(AppListManager.PerformanceMode.MID));

            // LOW mode
            if (isMultiResAvailable || eachModeDss[2] != eachModeDss[1] || eachModeDfs[2] != eachModeDfs[1]) {
                modes.add(new Mode.GameTunerMode(AppListManager.PerformanceMode.LOW));
            }
            // Extreme mode
            modes.add(new Mode.GameTunerMode(AppListManager.PerformanceMode.EXTREME_LOW));

            // SMART mode
            modes.add(new Mode.GameTunerMode(AppListManager.PerformanceMode.SMART));

            // Custom modes
            GtDbHelper gtDbHelper = GtDbHelper.getInstance(getActivity());
            // The order of the config map does not matter, since addAll sorts the whole list after
            // adding.
            Collection<GtDbHelper.CustomConfigInfo> configs = gtDbHelper.getCustomConfigList().values();
            for (GtDbHelper.CustomConfigInfo info : configs) {
                GameTunerMode mode = new GameTunerMode(info.id, info.name, info.description);
                modes.add(mode);
            }

            int lastCustomMode = sp.getInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID", 1);

            // Rebuilds the adapter if it is missing; onCreateView normally creates it first.
            if (viewAdapter == null) {
                viewAdapter = new ModeAdapter(getActivity(), 0);
                listView.setAdapter(viewAdapter);
            }
            // The last-set id and current mode decide which custom row hides its delete button;
            // clear and addAll recount custom rows before the redraw.
            viewAdapter.setLastSetCustomMode(lastCustomMode);
            viewAdapter.setCurrentMode(alm.getPerformanceMode());
            viewAdapter.clear();
            viewAdapter.addAll(modes);
            viewAdapter.notifyDataSetChanged();

            // Keyed by TAG, which onDetach uses to remove the same listener.
            Mode.getInstance().addListener(TAG, this);
        }
    }

    @Override
    public void onModeChanged() {
        GameTunerLog.debug(LOG_TAG, "onModeChanged()");
        AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());
        viewAdapter.setCurrentMode(alm.getPerformanceMode());
        viewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        GameTunerLog.debug(LOG_TAG, "onDetach()");
        Mode.getInstance().removeListener(TAG);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        GameTunerLog.debug(LOG_TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        GameTunerLog.debug(LOG_TAG, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Routes the save button: CUSTOM goes to the adapter's setCustomMode with the highlighted id,
     * anything else to the adapter's setMode.
     */
    private void setMode(AppListManager.PerformanceMode mode, int customId) {
        if (mode == AppListManager.PerformanceMode.CUSTOM) {
            viewAdapter.setCustomMode(customId);
        } else {
            viewAdapter.setMode(mode);
        }
    }

    /**
     * Refuses to delete the custom mode that is applied now, judged by the service mode being
     * CUSTOM and the id equal to the stored last-set id; e.g. with CUSTOM and last set 3, id 3
     * shows a toast while id 5 opens the dialog.
     */
    private void showDeletePopup(int customId) {
        AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());
        AppListManager.PerformanceMode currentMode = alm.getPerformanceMode();
        int lastSetCustomMode = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE).
                getInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID", 1);
        if (currentMode == AppListManager.PerformanceMode.CUSTOM && customId == lastSetCustomMode) {
            Util.showToast(getActivity(), R.string.msg_cannot_delete_active_custom_mode, Toast.LENGTH_SHORT);
        } else {
            // Stored before the dialog shows, because cb_deletion has no argument and delete()
            // reads the id from this field.
            removingCustomId = customId;
            dialog_deletion.show(getFragmentManager(), TAG_DELETE_POPUP);
        }
    }

    /**
     * Holds preset and custom rows in one sorted list; the fragment's clickedMode and
     * clickedCustomId decide the highlight, while currentMode and lastSetCustomModeId decide
     * delete-button visibility.
     */
    private class ModeAdapter extends ArrayAdapter<Mode.GameTunerMode> {
        private AppListManager.PerformanceMode currentMode = null;
        private int lastSetCustomModeId = 0;
        /**
         * Number of non-preset rows, recounted by clear, addAll and removeCustom; below 2 hides
         * every delete button.
         */
        private int countOfCustomMode = 0;

        ModeAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public void clear() {
            super.clear();
            updateCountOfCustomMode();
        }

        @Override
        public void addAll(@NonNull Collection<? extends Mode.GameTunerMode> collection) {
            super.addAll(collection);
            // Sorting ascending after each addAll gives one order whatever order onResume built
            // the list in.
            super.sort(new Mode.GameTunerModeComparator(Mode.GameTunerModeComparator.MODE.ASC));
            updateCountOfCustomMode();
        }

        private void updateCountOfCustomMode() {
            int count = 0;
            for (int i = 0; i < this.getCount(); i++) {
                Mode.GameTunerMode mode = this.getItem(i);
                assert mode != null;
                if (!mode.isPresetMode) {
                    count++;
                }
            }
            this.countOfCustomMode = count;
        }

        int getCountOfCustomMode() {
            return countOfCustomMode;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            // Preset and custom rows share one layout and recycled views, so each row setter sets
            // the visibility and colors that the other kind may have changed.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.v3_listitem_main_mode, null);
            }

            Mode.GameTunerMode mode = getItem(position);
            assert mode != null;
            if (mode.isPresetMode) {
                setPresetModeView(convertView, mode);
            } else {
                setCustomModeView(convertView, mode);
            }

            return convertView;
        }

        /**
         * Highlights the row when its mode equals clickedMode; the custom buttons are made
         * INVISIBLE, keeping their space, and SMART shows only its info text in place of
         * resolution and fps.
         */
        private void setPresetModeView(View convertView, GameTunerMode item) {
            TextView tv_title = convertView.findViewById(R.id.tv_current_mode);
            LinearLayout ll_custom = convertView.findViewById(R.id.ll_custom);
            TextView tv_description = convertView.findViewById(R.id.tv_mode_description);
            TextView tv_smart_info = convertView.findViewById(R.id.tv_smart_info);
            View ll_mode_info = convertView.findViewById(R.id.ll_mode_info);

            TextView tv_resolution = convertView.findViewById(R.id.tv_current_res);
            TextView tv_fps = convertView.findViewById(R.id.tv_current_fps);
            ImageView iv_icon = convertView.findViewById(R.id.iv_mode_icon);
            final AppListManager.PerformanceMode mode = item.mode;
            if (mode.equals(clickedMode)) {
                convertView.setBackgroundResource(R.drawable.primary_gradient);
                iv_icon.setImageResource(Mode.getSelectedModeImageDrawableId(mode));
                tv_title.setTextColor(getResources().getColor(R.color.white, null));
                tv_description.setTextColor(getResources().getColor(R.color.white, null));
                tv_smart_info.setTextColor(getResources().getColor(R.color.white, null));
                tv_resolution.setTextColor(getResources().getColor(R.color.white, null));
                tv_fps.setTextColor(getResources().getColor(R.color.white, null));
            } else {
                convertView.setBackgroundResource(R.color.white);
                iv_icon.setImageResource(Mode.getModeImageDrawableId(mode));
                tv_title.setTextColor(getResources().getColor(R.color.v3_primary_gray_dark, null));
                tv_description.setTextColor(getResources().getColor(R.color.v3_primary_gray, null));
                tv_smart_info.setTextColor(getResources().getColor(R.color.v3_primary_gray, null));
                tv_resolution.setTextColor(getResources().getColor(R.color.v3_primary_gray, null));
                tv_fps.setTextColor(getResources().getColor(R.color.v3_primary_gray, null));
            }

            tv_title.setText(Mode.getModeNameStrId(mode));

            ll_custom.setVisibility(View.INVISIBLE);

            if (mode == AppListManager.PerformanceMode.SMART) {
                tv_description.setVisibility(View.GONE);
                ll_mode_info.setVisibility(View.GONE);
                tv_smart_info.setVisibility(View.VISIBLE);
            } else {
                tv_description.setVisibility(View.VISIBLE);
                ll_mode_info.setVisibility(View.VISIBLE);
                tv_smart_info.setVisibility(View.GONE);

                // Only index 0 is checked to decide whether the stored percentages were loaded;
                // e.g. 100 for HIGH prints "100 %", while -1 falls back to the per-mode resolution
                // string.
                if (eachModeDss[0] > -1) {
                    switch (mode) {
                        case HIGH:
                            // Locale.ENGLISH keeps ASCII digits on any device locale, and "%%"
                            // prints a literal percent sign.
                            tv_resolution.setText(String.format(Locale.ENGLISH, "%d %%", eachModeDss[0]));
                            break;
                        case MID:
                            tv_resolution.setText(String.format(Locale.ENGLISH, "%d %%", eachModeDss[1]));
                            break;
                        case LOW:
                            tv_resolution.setText(String.format(Locale.ENGLISH, "%d %%", eachModeDss[2]));
                            break;
                        case EXTREME_LOW:
                            tv_resolution.setText(String.format(Locale.ENGLISH, "%d %%", eachModeDss[3]));
                            break;
                        default:
                            break;
                    }
                } else {
                    tv_resolution.setText(Mode.getResolutionStrId(mode));
                }

                // Fps always comes from the array, which has defaults, so no resource fallback is
                // needed here.
                switch (mode) {
                    case HIGH:
                        tv_fps.setText(String.format(Locale.ENGLISH, "%d fps", eachModeDfs[0]));
                        break;
                    case MID:
                        tv_fps.setText(String.format(Locale.ENGLISH, "%d fps", eachModeDfs[1]));
                        break;
                    case LOW:
                        tv_fps.setText(String.format(Locale.ENGLISH, "%d fps", eachModeDfs[2]));
                        break;
                    case EXTREME_LOW:
                        tv_fps.setText(String.format(Locale.ENGLISH, "%d fps", eachModeDfs[3]));
                        break;
                    default:
                        break;
                }

                tv_description.setText(Mode.getModeDescriptionStrId(mode));
            }

            // A tap only changes the selection and redraws; -1 clears the custom id so no custom
            // row stays highlighted, and nothing is applied until save.
            View guideLine = convertView.findViewById(R.id.layout_current_mode);
            guideLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickedMode = mode;
                    clickedCustomId = -1;
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Reports and logs the attempt before any check, so blocked attempts are counted too; then
         * it needs cached games, and SMART needs a game service version of 4.8 or higher.
         */
        private void setMode(AppListManager.PerformanceMode mode) {
            if (mode == null) {
                return;
            }
            AppListManager.sendReport("MDSB", null);
            Bundle params = new Bundle();
            params.putString("mode", mode.toString());
            logEvent("Mode_Preset_Apply", params);

            int cachedGameCount = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE).
                    getInt(KEY_CACHED_GAME_COUNT, 0);
            if (cachedGameCount < 1) {
                Util.showToast(getActivity(), R.string.text_no_game_cannot_change_mode, Toast.LENGTH_LONG);
            } else if (AppListManager.
                    getInstance(getActivity().getApplicationContext()).loadGameServiceVersion() < 4.8f &&
                    mode == AppListManager.PerformanceMode.SMART) {
                Util.checkGameServiceVersionAndNotify(getActivity());
                Util.showToast(getActivity(), getResources().
                        getString(R.string.msg_smart_needs_gameservice), Toast.LENGTH_SHORT);
            } else {
                if (mode == AppListManager.PerformanceMode.CUSTOM) {
                    AppListManager.getInstance(getActivity().getApplicationContext()).setMacroMode(true);
                } else {
                    AppListManager.getInstance(getActivity().getApplicationContext()).setMacroMode(false);
                }
                // Stored again before showing, because cb_presetMode.onYes reads clickedMode when
                // the user confirms.
                clickedMode = mode;
                dialog.setCallback(cb_presetMode);
                dialog.show(getFragmentManager(), TAG_TERMINATION_POPUP);
            }
        }

        /**
         * Highlights only when both the mode and the custom id match the selection; shows the
         * stored name and description along with the settings and delete buttons.
         */
        private void setCustomModeView(View convertView, GameTunerMode item) {

            TextView tv_title = convertView.findViewById(R.id.tv_current_mode);
            TextView tv_description = convertView.findViewById(R.id.tv_mode_description);
            View tv_smart_info = convertView.findViewById(R.id.tv_smart_info);
            View ll_mode_info = convertView.findViewById(R.id.ll_mode_info);
            ImageView iv_icon = convertView.findViewById(R.id.iv_mode_icon);
            LinearLayout ll_custom = convertView.findViewById(R.id.ll_custom);
            LinearLayout ll_setting = convertView.findViewById(R.id.ll_setting);
            LinearLayout ll_delete = convertView.findViewById(R.id.ll_delete);

            final AppListManager.PerformanceMode mode = item.mode;
            final int customId = item.customModeId;
            final String name = item.customModeName;
            final String desc = item.customModeDescription;

            if (mode.equals(clickedMode) && customId == clickedCustomId) {
                convertView.setBackgroundResource(R.drawable.primary_gradient);
                iv_icon.setImageResource(Mode.getSelectedModeImageDrawableId(mode));
                tv_title.setTextColor(getResources().getColor(R.color.white, null));
                tv_description.setTextColor(getResources().getColor(R.color.white, null));
            } else {
                convertView.setBackgroundResource(R.color.white);
                iv_icon.setImageResource(Mode.getModeImageDrawableId(mode));
                tv_title.setTextColor(getResources().getColor(R.color.v3_primary_gray_dark, null));
                tv_description.setTextColor(getResources().getColor(R.color.v3_primary_gray, null));
            }
            tv_title.setText(name);

            ll_custom.setVisibility(View.VISIBLE);

            // Captures this row's id, name and description, so the edit screen opens for the row
            // that was tapped even after the view is recycled.
            ll_setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppListManager.sendReport("MDCS", null);
                    logEvent("Mode_Custom_Setting", null);
                    EditCustomActivity.goToEditCustomActivity(getActivity(), customId, name, desc);
                }
            });

            tv_description.setVisibility(View.VISIBLE);
            tv_description.setText(desc);

            ll_mode_info.setVisibility(View.GONE);
            tv_smart_info.setVisibility(View.GONE);

            // Hide delete button if current set custom mode.
            if (currentMode == AppListManager.PerformanceMode.CUSTOM && customId == lastSetCustomModeId) {
                ll_delete.setVisibility(View.GONE);
            } else {
                ll_delete.setVisibility(View.VISIBLE);
            }

            // Hide delete button if there are only one custom mode.
            if (getCountOfCustomMode() < 2) {
                // This runs after the check above and overrides it; e.g. with a single custom mode
                // its delete button is hidden even when it is not the applied one.
                ll_delete.setVisibility(View.GONE);
            }

            View guideLine = convertView.findViewById(R.id.layout_current_mode);
            guideLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickedMode = mode;
                    clickedCustomId = customId;
                    notifyDataSetChanged();
                }
            });

            // Deletion goes through showDeletePopup, which may refuse with a toast instead of
            // asking.
            ll_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppListManager.sendReport("MDDB", null);
                    MainTabModeFragment.this.logEvent("Mode_Custom_Delete", null);
                    showDeletePopup(customId);
                }
            });
        }

        /**
         * Reports and logs first, then checks the game count; on Android M and later with
         * FLAG_INGAME_POPUP, a missing overlay permission leads to a permission prompt, and this
         * call does not go on to the termination dialog.
         */
        private void setCustomMode(int customId) {
            AppListManager.sendReport("MDSC", null);
            logEvent("Mode_Custom_Apply", null);

            int cachedGameCount = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE).
                    getInt(KEY_CACHED_GAME_COUNT, 0);
            if (cachedGameCount < 1) {
                Util.showToast(getActivity(), R.string.text_no_game_cannot_change_mode, Toast.LENGTH_LONG);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Constants.FLAG_INGAME_POPUP) {
                if (!Settings.canDrawOverlays(getActivity().getApplicationContext())) {
                    // A separate local dialog that hides the field of the same name; it is shown
                    // under its own tag, which onCreate does not look up.
                    YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(TYPE.YESNO, R.string.msg_request_overlay_permission,
                            R.string.action_ok, android.R.string.cancel);
                    dialog.setCallback(new YesNoCallback() {
                        @Override
                        public void onYes() {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getActivity().getPackageName()));
                            startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION);
                        }

                        @Override
                        public void onNo() {
                            GameTunerLog.info(TAG, "OVERLAY_PERMISSION not present and ignored");
                        }

                        @Override
                        public void onCancel() {
                            GameTunerLog.info(TAG, "OVERLAY_PERMISSION not present and ignored");
                        }
                    });

                    dialog.show(getFragmentManager(), "YesNoDialogFragment");
                } else {
                    // Selection is recorded and cb_customMode attached before showing, because
                    // onYes reads clickedCustomId to pick the mode to apply.
                    AppListManager.getInstance(getActivity().getApplicationContext()).setMacroMode(true);
                    clickedMode = AppListManager.PerformanceMode.CUSTOM;
                    clickedCustomId = customId;
                    dialog.setCallback(cb_customMode);
                    dialog.show(getFragmentManager(), TAG_TERMINATION_POPUP);
                }
            } else {
                AppListManager.getInstance(getActivity().getApplicationContext()).setMacroMode(true);
                clickedMode = AppListManager.PerformanceMode.CUSTOM;
                clickedCustomId = customId;
                dialog.setCallback(cb_customMode);
                dialog.show(getFragmentManager(), TAG_TERMINATION_POPUP);
            }
        }

        /**
         * Read only by setCustomModeView, so a new value shows after the next
         * notifyDataSetChanged.
         */
        void setCurrentMode(AppListManager.PerformanceMode currentMode) {
            this.currentMode = currentMode;
        }

        void setLastSetCustomMode(int lastSetCustomModeId) {
            this.lastSetCustomModeId = lastSetCustomModeId;
        }

        /**
         * Removes the first custom row with this id and stops; if no row matches, the list and
         * count stay as they are. The recount lets the last remaining custom mode hide its delete
         * button.
         */
        void removeCustom(int customModeId) {
            for (int i = 0; i < this.getCount(); i++) {
                GameTunerMode gtm = this.getItem(i);
                assert gtm != null;
                if (!gtm.isPresetMode && gtm.customModeId == customModeId) {
                    this.remove(gtm);
                    this.notifyDataSetChanged();
                    updateCountOfCustomMode();
                    break;
                }
            }
        }
    }

    /**
     * Only Yes acts; No and Cancel leave removingCustomId set, and the next showDeletePopup
     * overwrites it.
     */
    private final YesNoCallback cb_deletion = new YesNoCallback() {
        @Override
        public void onYes() {
            delete();
        }

        @Override
        public void onNo() {
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * Removes from the database first; only on success are the row removed and the mode toggler
     * widget told to update, so on failure the list still shows the mode.
     */
    private void delete() {
        AppListManager.sendReport("MDDC", null);
        logEvent("Mode_Delete_Confirmed", null);

        GtDbHelper gtDbHelper = GtDbHelper.getInstance(getActivity());
        boolean result = gtDbHelper.removeCustomMode(removingCustomId);
        if (result) {
            Util.showToast(getActivity(), R.string.msg_delete_custom_success, Toast.LENGTH_SHORT);
            viewAdapter.removeCustom(removingCustomId);
            V3ModeTogglerAppWidget.notifyToUpdate(getActivity());
            AppListManager.sendReport("MDDS", null);
            logEvent("Mode_Delete_Success", null);
        } else {
            Util.showToast(getActivity(), R.string.msg_delete_custom_failed, Toast.LENGTH_SHORT);
            AppListManager.sendReport("MDDF", null);
            logEvent("Mode_Delete_Failed", null);
        }
    }
}
