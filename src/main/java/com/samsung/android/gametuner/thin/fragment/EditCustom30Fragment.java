/*
 * Shows a screen for editing one custom configuration's name and description, with a list of
 * installed games and the settings each game gets under that configuration. onCreateView takes the
 * configuration id, name and description from the arguments and builds a RecyclerView. Its adapter
 * puts an editable header first, one row per game next and a dummy footer last. onResume fills the
 * rows from the game service's custom configuration or from the local database, and fills any game
 * with no stored entry from the configuration's own values. Header text the user typed is kept
 * across recreation by onSaveInstanceState and setHeaderView. save writes the name and description
 * locally, copies them to the game service when it can, then closes the activity.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.samsung.android.gametuner.thin.AppAdapter;
import com.samsung.android.gametuner.thin.AppData;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.activity.GameSettingActivity;
import com.samsung.android.gametuner.thin.data.GtDbHelper;
import com.samsung.android.gametuner.thin.widget.V3ModeTogglerAppWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EditCustom30Fragment extends BaseFragment {
    public static final String TAG = "EditCustomFragment";
    public static final String LOG_TAG = "GSS " + EditCustom30Fragment.class.getSimpleName();

    private GameAdapter viewAdapter;

    /**
     * Identifies the configuration being edited: it is passed to getCustomConfigList().get, the
     * local database and GameSettingActivity. It stays 0 when the fragment has no arguments.
     */
    private int customId = 0;

    /**
     * Bundle keys under which onSaveInstanceState stores the header text and setHeaderView reads
     * it back.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_DESC = "desc";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance, and with it customId, survives configuration changes, but
        // onCreateView still runs again and builds a new view and adapter each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GameTunerLog.debug(LOG_TAG, "onCreateView()");
        String name = "";
        String desc = "";
        Bundle b = getArguments();
        if (b != null) {
            // Bundle.getString returns null for a missing key, so name and desc may be null here.
            customId = b.getInt("custom_id");
            name = b.getString("custom_name");
            desc = b.getString("custom_DESC");
        }

        View view = inflater.inflate(R.layout.v3_fragment_edit_custom, container, false);

        View btn_save = view.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_games);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        View rv_header = inflater.inflate(R.layout.v3_header_edit_custom, recyclerView, false);
        View footerView = inflater.inflate(R.layout.v3_footer_dummy, recyclerView, false);
        // The header and footer are inflated once here, and the adapter hands these same views to
        // its holders rather than inflating new ones.
        viewAdapter = new GameAdapter(getActivity(), rv_header, footerView);

        // Must run after the adapter exists, since it sets the name and description on it; values
        // from saved state replace those from the arguments.
        setHeaderView(name, desc, savedInstanceState);
        recyclerView.setAdapter(viewAdapter);
        // Cleared so that the first header bind after this view is built writes the name and
        // description into the new EditTexts.
        isSetDefaultNameDesc = false;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        GameTunerLog.debug(LOG_TAG, "onResume()");
        AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());
        // When the game service is not bound, the adapter keeps whatever data it had, which for a
        // new adapter means only the header and footer rows.
        if (alm.isGameServiceBound()) {
            GtDbHelper gtDbHelper = GtDbHelper.getInstance(getActivity());
            GtDbHelper.CustomConfigInfo info = gtDbHelper.getCustomConfigList().get(customId);
            Map<String, GtDbHelper.GameSetting> map;
            // Per-game settings come from the game service's copy, looked up by the id the local
            // database maps customId to, or else from the local database by customId; both maps
            // are keyed by package name.
            if (alm.hasGameModeCustomConfigDb()) {
                map = alm.getCustomGameSettings(gtDbHelper.getIdInGameMode(customId));
            } else {
                map = gtDbHelper.getCustomGameSettings(customId);
            }
            List<InstalledGameData> list = new ArrayList<>();
            boolean needSyncGameList = false;
            List<AppData> appList = Util.fromPackageListToAppDataList(
                    getActivity(), alm.getGameList());
            for (AppData appData : appList) {
                InstalledGameData data = new InstalledGameData(appData);
                GtDbHelper.GameSetting gameSetting = map.get(appData.pkgName);
                // A game with no stored entry shows the configuration's own values and marks the
                // list for a sync with the service.
                if (gameSetting == null) {
                    // For example a dss of 75 shows as "75 %"; in the next line any fractional
                    // part of fps is dropped by the int cast.
                    data.resolution = info.dss + " %";
                    data.fps = (int) info.fps + " fps";
                    data.textureQuality = info.textureQuality + " %";
                    data.brightness = setBrightnessText(info.brightness);
                    data.hwPerformance = String.valueOf(info.cpuLevel);
                    needSyncGameList = true;
                } else {
                    data.resolution = gameSetting.dss + " %";
                    data.fps = (int) gameSetting.fps + " fps";
                    data.textureQuality = gameSetting.textureQuality + " %";
                    data.brightness = setBrightnessText(gameSetting.brightness);
                    data.hwPerformance = String.valueOf(gameSetting.cpuLevel);
                }
                list.add(data);
            }

            viewAdapter.setData(list);
            viewAdapter.notifyDataSetChanged();
            // Called at most once per resume, after the adapter already shows the values, however
            // many games were missing from the map.
            if (needSyncGameList) {
                alm.syncGameList();
            }
        }
    }

    /**
     * Turns a 0–255 brightness into a whole percentage using integer arithmetic: 128 gives 12800 /
     * 255 = 50, so "50 %", and 255 gives "100 %". Any negative value shows "-".
     */
    private String setBrightnessText(int brightness) {
        String brightnessText;
        if (brightness < 0) {
            brightnessText = "-";
        } else {
            brightnessText = brightness * 100 / 255 + " %";
        }
        return brightnessText;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        GameTunerLog.debug(LOG_TAG, "onSaveInstanceState() " + this);
        // The adapter is null only if no view was ever created; when the header has been bound,
        // the live EditText text is saved, otherwise the stored value.
        if (viewAdapter != null) {
            outState.putString(KEY_NAME, viewAdapter.getCustomName());
        }
        if (viewAdapter != null) {
            outState.putString(KEY_DESC, viewAdapter.getCustomDesc());
        }
    }

    /**
     * Adapter positions are laid out as header at 0, games at 1 to n (data index position - 1) and
     * footer at n + 1.
     */
    class GameAdapter extends AppAdapter {
        /**
         * Row types returned by getItemViewType; game rows use 0.
         */
        private static final int VIEW_TYPE_HEADER = 100;
        private static final int VIEW_TYPE_FOOTER = 101;

        private final List<InstalledGameData> data;

        private String name;
        private String desc;
        private EditText et_name;
        private EditText et_desc;
        View headerView;
        View footerView;
        String avail_perform;
        long availableFeatureFlag;

        GameAdapter(Context context, @NonNull View headerView, @NonNull View footerView) {
            super(context);
            this.headerView = headerView;
            this.footerView = footerView;
            this.data = new ArrayList<>();

            // Read once when the adapter is built, so a later change to these preferences is seen
            // only after the next onCreateView builds a new adapter.
            SharedPreferences sp = EditCustom30Fragment.this.getContext().getSharedPreferences("SP_FILE", Context
                    .MODE_PRIVATE);
            this.avail_perform = sp.getString("sp_key_available_hw_performance", "");
            this.availableFeatureFlag = sp.getLong("sp_key_available_feature_flag",0);
        }

        void setData(List<InstalledGameData> list) {
            data.clear();
            data.addAll(list);
            // The adapter keeps its own list, replaced on each call and sorted by game name
            // ascending.
            Collections.sort(data, new AppData.AppDataComparator(AppData.AppDataComparator.MODE.NAME_ASC));
        }

        void setName(String name) {
            this.name = name;
        }

        void setDescription(String desc) {
            this.desc = desc;
        }

        /**
         * et_name is null until the header has been bound at least once; until then the value
         * passed to setName is returned.
         */
        String getCustomName() {
            return et_name != null ? et_name.getText().toString() : name;
        }

        String getCustomDesc() {
            return et_desc != null ? et_desc.getText().toString() : desc;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == VIEW_TYPE_HEADER) {
                // Header and footer holders wrap the single views given to the constructor, so
                // each of those views appears in only one position.
                final View view = headerView;
                holder = new RecyclerView.ViewHolder(view){};
            } else if (viewType == VIEW_TYPE_FOOTER) {
                final View view = footerView;
                holder = new RecyclerView.ViewHolder(view){};
            } else { // NORMAL
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.v3_listitem_custom_game, parent, false);
                holder = new GameViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (isFooter(position)) {
                return;
            }
            if (isHeader(position)) {
                // These references are kept so getCustomName and getCustomDesc can read what the
                // user typed.
                et_name = (EditText) holder.itemView.findViewById(R.id.editText_configuration_name);
                et_desc = (EditText) holder.itemView.findViewById(R.id.editText_short_description);
                // The focused field is raised to elevation 7 and dropped back to 0 when it loses
                // focus.
                et_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        GameTunerLog.debug("AppAdapter", "name onFocusChange()-" + hasFocus);
                        if (view.isFocused()) {
                            view.setElevation(7.0f);
                        } else {
                            view.setElevation(0f);
                        }
                    }
                });
                et_desc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        GameTunerLog.debug("AppAdapter", "desc onFocusChange()-" + hasFocus);
                        if (view.isFocused()) {
                            view.setElevation(7.0f);
                        } else {
                            view.setElevation(0f);
                        }
                    }
                });

                // Only the first header bind after onCreateView writes the stored text, so later
                // rebinds, such as the one after notifyDataSetChanged in onResume, do not
                // overwrite the user's edits.
                if (!isSetDefaultNameDesc) {
                    et_name.setText(name);
                    et_desc.setText(desc);
                    isSetDefaultNameDesc = true;
                }

                TextView tv_game_count = (TextView) holder.itemView.findViewById(R.id.tv_game_count);
                // Header and footer are left out of the count: with 5 games getItemCount is 7 and
                // the header shows " (5)". Locale.ENGLISH keeps the digits ASCII.
                tv_game_count.setText(String.format(Locale.ENGLISH, " (%d)", getItemCount() - 2));
            } else {
                GameViewHolder gameViewHolder = (GameViewHolder) holder;
                // Subtracting 1 skips the header at position 0.
                final InstalledGameData item = data.get(position - 1);
                // hide the performance row when the CPU/GPU level feature is unavailable
                if ("".equals(avail_perform) || (availableFeatureFlag & 0x200000000L) == 0) {
                    gameViewHolder.ll_performance.setVisibility(View.GONE);
                }

                Drawable icon = getIcon(item.pkgName);
                // Without an icon the view is cleared, so a recycled row shows no other game's
                // drawable.
                gameViewHolder.iv_icon.setImageDrawable(icon);

                // Tapping the row or its settings strip opens the per-game settings screen for
                // this game under the current configuration.
                gameViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GameSettingActivity.start(EditCustom30Fragment.this.getActivity(),
                                item.pkgName, customId);
                    }
                });
                gameViewHolder.hsv_current_list.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GameSettingActivity.start(EditCustom30Fragment.this.getActivity(),
                                item.pkgName, customId);
                    }
                });
                gameViewHolder.tv_title.setText(item.name);
                gameViewHolder.tv_res.setText(item.resolution);
                gameViewHolder.tv_fps.setText(item.fps);
                gameViewHolder.tv_texture.setText(item.textureQuality);
                gameViewHolder.tv_brightness.setText(item.brightness);
                gameViewHolder.tv_performance.setText(item.hwPerformance);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The header test comes first, so position 0 is always the header, and the last
            // position is the footer.
            return isHeader(position) ? VIEW_TYPE_HEADER : isFooter(position) ? VIEW_TYPE_FOOTER : 0;
        }

        @Override
        public int getItemCount() {
            // The two extra items are the header and footer, so an empty game list still gives 2.
            return data.size() + 2;
        }

        boolean isHeader(int position) {
            return position == 0;
        }

        boolean isFooter(int position) {
            // Depends on getItemCount, so the footer position moves with each setData.
            return getItemCount() - 1 == position;
        }
    }

    /**
     * Holds the subviews of one game row, looked up once when the row is inflated.
     */
    class GameViewHolder extends RecyclerView.ViewHolder {
        public RoundedImageView iv_icon;
        public TextView tv_title;
        public TextView tv_res;
        public TextView tv_fps;
        public TextView tv_texture;
        public TextView tv_brightness;
        public TextView tv_performance;
        public View hsv_current_list;
        public View ll_performance;

        public GameViewHolder(View itemView) {
            super(itemView);
            iv_icon = (RoundedImageView) itemView.findViewById(R.id.iv_icon);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_res = (TextView) itemView.findViewById(R.id.tv_current_res);
            tv_fps = (TextView) itemView.findViewById(R.id.tv_current_fps);
            tv_texture = (TextView) itemView.findViewById(R.id.tv_current_texture_quality);
            tv_brightness = (TextView) itemView.findViewById(R.id.tv_current_brightness);
            tv_performance = (TextView) itemView.findViewById(R.id.tv_current_hwPerformance);
            hsv_current_list = itemView.findViewById(R.id.ll_current_setting_list);
            ll_performance = itemView.findViewById(R.id.ll_performance);
        }
    }

    /**
     * Shared between the fragment and its adapter: onCreateView clears it and the adapter's first
     * header bind sets it.
     */
    private boolean isSetDefaultNameDesc = false;

    /**
     * The name and description are first set from the arguments, then replaced by any values found
     * in savedInstanceState; the adapter shows them on its next header bind.
     */
    private void setHeaderView(String name, String desc, Bundle savedInstanceState) {
        viewAdapter.setName(name);
        viewAdapter.setDescription(desc);
        if (savedInstanceState == null) {
            GameTunerLog.debug(LOG_TAG, "savedInstanceState null! " + this);
        } else {
            if (savedInstanceState.containsKey(KEY_NAME)) {
                viewAdapter.setName(savedInstanceState.getString(KEY_NAME));
            }
            if (savedInstanceState.containsKey(KEY_DESC)) {
                viewAdapter.setDescription(savedInstanceState.getString(KEY_DESC));
            }
        }
    }


    /**
     * An empty name shows a toast and saves nothing. When the local update succeeds, the game
     * service copy is updated if it is bound and has a custom config database; its result is only
     * logged, so the success path runs either way.
     */
    private void save() {
        GameTunerLog.debug(LOG_TAG, "save()");
        String name = viewAdapter.getCustomName();
        String desc = viewAdapter.getCustomDesc();

        if (name.length() < 1) {
            Util.showToast(getActivity(), R.string.msg_configuration_name_needed, Toast.LENGTH_SHORT);
        } else {
            boolean result = GtDbHelper.getInstance(getActivity()).updateCustomModeInfo(customId, name, desc);
            if (result) {
                AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());
                if (alm.isGameServiceBound()) {
                    if (alm.hasGameModeCustomConfigDb()) {
                        boolean result2 = alm.updateCustomConfig(
                                GtDbHelper.getInstance(getActivity()).getIdInGameMode(customId), name, desc);
                        GameTunerLog.debug(LOG_TAG, "save(): saving to GameMode: " + result2);
                    }
                }
                Util.showToast(getActivity(), R.string.msg_save_custom_success, Toast.LENGTH_SHORT);
                // The widget is told to refresh before the activity is closed, so it shows the new
                // name.
                V3ModeTogglerAppWidget.notifyToUpdate(getActivity());
                getActivity().finish();
            } else {
                Util.showToast(getActivity(), R.string.msg_save_custom_failed, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * One game row's display values, already formatted as text; only the package name and name are
     * taken from the given AppData.
     */
    static class InstalledGameData extends AppData {
        public String resolution;
        public String fps;
        public String textureQuality;
        public String brightness;
        public String hwPerformance;

        public InstalledGameData(AppData appData) {
            super(appData.pkgName, appData.name);
        }
    }
}
