/*
 * Edits one custom performance configuration: a header lets the user change its name and
 * description, and the list below shows each installed game with the resolution, frame-rate and
 * texture values that configuration holds for it. onCreateView reads the configuration id and text
 * from the arguments and builds the list with an editable header and a footer. onResume fills the
 * rows only while the game service is bound, taking per-game settings from the game-mode store
 * when it exists and from the local database otherwise. Saving writes the name and description
 * locally first, then refreshes the widgets, mirrors the text to the game service when it can, and
 * closes the activity.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.AppArrayAdapter;
import com.samsung.android.gametuner.thin.AppData;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.activity.GameSettingActivity;
import com.samsung.android.gametuner.thin.data.GtDbHelper;
import com.samsung.android.gametuner.thin.widget.ModeTogglerAppWidget;
import com.samsung.android.gametuner.thin.widget.V3ModeTogglerAppWidget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EditCustomFragment extends BaseFragment {
    private static final String KEY_DESC = "desc";
    private static final String KEY_NAME = "name";
    public static final String TAG = "EditCustomFragment";
    public static final String LOG_TAG = "GSS " + EditCustomFragment.class.getSimpleName();
    /**
     * Id of the configuration being edited; it stays 0 without arguments and serves as the local
     * key and, through getIdInGameMode, as the key into the game-mode store.
     */
    private int customId = 0;
    private GameAdapter viewAdapter;
    EditText et_name;
    EditText et_desc;
    private ListView listView;
    private View headerView;
    private View footerView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and customId across configuration changes; the views are still
        // rebuilt through onCreateView.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // get arguments
        Bundle args = getArguments();
        // Defaults for when the fragment was started without arguments.
        String name = "";
        String desc = "";
        if (args != null) {
            customId = args.getInt("custom_id");
            name = args.getString("custom_name");
            desc = args.getString("custom_DESC");
        }

        // initialize view
        View view = inflater.inflate(R.layout.fragment_main_game, container, false);
        listView = (ListView) view.findViewById(R.id.lv_games);
        // Header and footer are added before setAdapter, since older platforms throw if a header
        // is added after the adapter is set.
        headerView = inflater.inflate(R.layout.header_edit_custom, listView, false);
        listView.addHeaderView(headerView);
        // Must follow the headerView assignment, because setHeaderView looks up its fields inside
        // it.
        setHeaderView(name, desc, savedInstanceState);

        footerView = inflater.inflate(R.layout.header_nongame, listView, false);
        listView.addFooterView(footerView);

        // Resource id 0 is passed because getView inflates its own row layout.
        viewAdapter = new GameAdapter(getActivity(), 0);
        listView.setAdapter(viewAdapter);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());
        // While the service is unbound nothing is loaded, so the list keeps its previous contents,
        // which are empty on first show.
        if (alm.isGameServiceBound()) {
            GtDbHelper gtDbHelper = GtDbHelper.getInstance(getActivity());
            // The configuration's own values act as defaults for games that have no per-game
            // entry.
            GtDbHelper.CustomConfigInfo info = gtDbHelper.getCustomConfigList().get(customId);
            Map<String, GtDbHelper.GameSetting> map;
            if (alm.hasGameModeCustomConfigDb()) {
                map = alm.getCustomGameSettings(gtDbHelper.getIdInGameMode(customId));
            } else {
                map = gtDbHelper.getCustomGameSettings(customId);
            }
            List<InstalledGameData> list = new ArrayList<>();
            boolean needSyncGameList = false;
            for (AppData appData : Util.fromPackageListToAppDataList(getActivity(), alm.getGameList())) {
                InstalledGameData data = new InstalledGameData(appData);
                GtDbHelper.GameSetting gameSetting = map.get(appData.pkgName);
                // A game missing from the map shows the configuration defaults and flags a sync;
                // for example, dss 75 and fps 59.9 display as "75 %" and "59 fps", because the int
                // cast truncates.
                if (gameSetting == null) {
                    data.resolution = info.dss + " %";
                    data.fps = ((int) info.fps) + " fps";
                    data.textureQuality = info.textureQuality + " %";
                    needSyncGameList = true;
                } else {
                    data.resolution = gameSetting.dss + " %";
                    data.fps = ((int) gameSetting.fps) + " fps";
                    data.textureQuality = gameSetting.textureQuality + " %";
                }

                list.add(data);
            }

            TextView tv_game_count = (TextView) headerView.findViewById(R.id.tv_game_count);
            // Locale.ENGLISH keeps the count in ASCII digits whatever the device locale; for 12
            // games the header shows " (12)".
            tv_game_count.setText(String.format(Locale.ENGLISH, " (%d)", list.size()));

            // Clearing before addAll avoids duplicate rows on repeated resumes, and the overridden
            // addAll sorts the new contents.
            viewAdapter.clear();
            viewAdapter.addAll(list);
            viewAdapter.notifyDataSetChanged();

            // Sync runs at most once per resume, after the list is already shown, however many
            // games lacked settings.
            if (needSyncGameList) {
                alm.syncGameList();
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        GameTunerLog.debug(LOG_TAG, "onSaveInstanceState() " + this);
        // The fields are null if state is saved before onCreateView has run.
        if (et_name != null) {
            outState.putString(KEY_NAME, et_name.getText().toString());
        }
        if (et_desc != null) {
            outState.putString(KEY_DESC, et_desc.getText().toString());
        }
    }


    private void setHeaderView(String name, String desc, Bundle savedInstanceState) {
        et_name = (EditText) headerView.findViewById(R.id.editText_configuration_name);
        et_desc = (EditText) headerView.findViewById(R.id.editText_short_description);

        TextView tv_save = (TextView) headerView.findViewById(R.id.btn_save);
        TextView tv_cancel = (TextView) headerView.findViewById(R.id.btn_cancel);

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Argument values are set first so that saved values below override them, keeping the
        // user's edits after recreation.
        et_name.setText(name);
        et_desc.setText(desc);

        // if there is a saved instance state then restore from it.
        if (savedInstanceState == null) {
            GameTunerLog.debug(LOG_TAG, "savedInstanceState null! " + this);
        } else {
            // edit name & desc
            if (savedInstanceState.containsKey(KEY_NAME)) {
                et_name.setText(savedInstanceState.getString(KEY_NAME));
            }
            if (savedInstanceState.containsKey(KEY_DESC)) {
                et_desc.setText(savedInstanceState.getString(KEY_DESC));
            }
        }
    }


    private void save() {
        EditText et_name = (EditText) headerView.findViewById(R.id.editText_configuration_name);
        EditText et_desc = (EditText) headerView.findViewById(R.id.editText_short_description);
        String name = et_name.getText().toString();
        String desc = et_desc.getText().toString();

        // An empty name is rejected; an empty description is accepted.
        if (name.length() < 1) {
            Util.showToast(getActivity(), R.string.msg_configuration_name_needed, Toast.LENGTH_SHORT);
        } else {
            boolean result = GtDbHelper.getInstance(getActivity()).updateCustomModeInfo(customId, name, desc);

            // Widgets and the game service are updated only after the local write succeeds.
            if (result) {
                // notify to update
                ModeTogglerAppWidget.notifyToUpdate(getActivity());
                V3ModeTogglerAppWidget.notifyToUpdate(getActivity());

                AppListManager alm = AppListManager.getInstance(getActivity().getApplicationContext());
                // The game-mode copy is written only when the service is bound and has its own
                // store; its result is just logged, so a failure there still shows success and
                // closes.
                if (alm.isGameServiceBound() && alm.hasGameModeCustomConfigDb()) {
                    boolean isSavedToGameMode = alm.updateCustomConfig(GtDbHelper.getInstance(getActivity()).getIdInGameMode(customId), name, desc);
                    GameTunerLog.debug(LOG_TAG, "save(): saving to GameMode: " + isSavedToGameMode);
                }

                Util.showToast(getActivity(), R.string.msg_save_custom_success, Toast.LENGTH_SHORT);
                getActivity().finish();
            } else {
                // On failure the activity stays open so the user can retry.
                Util.showToast(getActivity(), R.string.msg_save_custom_failed, Toast.LENGTH_SHORT);
            }
        }
    }

    /*
     * game adapter
     */
    class GameAdapter extends AppArrayAdapter<InstalledGameData> {

        public GameAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public void addAll(Collection<? extends InstalledGameData> collection) {
            // Sorting after each bulk add means onResume's single clear-and-addAll always yields
            // rows in ascending name order.
            super.addAll(collection);
            sort(new AppData.AppDataComparator(AppData.AppDataComparator.MODE.NAME_ASC));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are; every field below is set again so no value
            // from a previous game remains.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.listitem_custom_game, null);
            }

            final InstalledGameData item = getItem(position);

            ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            ImageView iv_setting = (ImageView) convertView.findViewById(R.id.iv_setting);
            TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            TextView tv_res = (TextView) convertView.findViewById(R.id.tv_current_res);
            TextView tv_fps = (TextView) convertView.findViewById(R.id.tv_current_fps);
            TextView tv_texture = (TextView) convertView.findViewById(R.id.tv_current_texture_quality);

            // init status
            Drawable icon = loadIcon(item.pkgName);
            // When no icon is found, the icon is cleared so a recycled row shows no stale icon.
            iv_icon.setImageDrawable(icon);

            // The listener is replaced on each bind so the click opens the game now shown in this
            // row, under this fragment's configuration.
            iv_setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GameSettingActivity.start(getActivity(), item.pkgName, customId);
                }
            });

            // set values
            tv_title.setText(item.name);
            tv_res.setText(item.resolution);
            tv_fps.setText(item.fps);
            tv_texture.setText(item.textureQuality);

            return convertView;
        }

    }

    /*
     * game data
    */
    static class InstalledGameData extends AppData {
        /**
         * Display strings, already formatted by onResume, e.g. "75 %" or "60 fps".
         */
        public String resolution;
        public String fps;
        public String textureQuality;

        /**
         * Only the package name and label are copied; the three display fields stay null until
         * onResume fills them.
         */
        public InstalledGameData(AppData appData) {
            super(appData.pkgName, appData.name);
        }
    }

}
