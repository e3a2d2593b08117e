/*
 * Shows the preset and custom performance modes in a list, marks the one in effect, and lets the
 * user apply or delete a mode. onResume rebuilds the list only while the game service is bound,
 * using per-mode defaults from the "SP_FILE" preferences and the custom configs in the local
 * database. Apply taps in ModeAdapter record clickedMode or clickedCustomId, then open one shared
 * confirmation dialog. That dialog's Yes handler, cb_presetMode or cb_customMode, applies the
 * change through AppListManager and passes it to Mode, where onResume registers this fragment as a
 * listener. Deletion runs showDeletePopup, then dialog_deletion, then delete, then
 * ModeAdapter.removeCustom, with removingCustomId shared between these steps and kept across
 * recreation.
 */
package com.samsung.android.gametuner.thin.fragment;

import com.samsung.android.gametuner.thin.YesNoDialogFragment;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources.Theme;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.AppListManager.PerformanceMode;
import com.samsung.android.gametuner.thin.Constants;
import com.samsung.android.gametuner.thin.Mode;
import com.samsung.android.gametuner.thin.Mode.GameTunerMode;
import com.samsung.android.gametuner.thin.Mode.GameTunerModeComparator;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.Util;
import com.samsung.android.gametuner.thin.activity.EditCustomActivity;
import com.samsung.android.gametuner.thin.activity.NewCustomActivity;
import com.samsung.android.gametuner.thin.data.GtDbHelper;
import com.samsung.android.gametuner.thin.data.GtDbHelper.CustomConfigInfo;
import com.samsung.android.gametuner.thin.data.GtDbHelper.GameSetting;
import com.samsung.android.gametuner.thin.YesNoDialogFragment.TYPE;
import com.samsung.android.gametuner.thin.YesNoDialogFragment.YesNoCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class MainTab2Fragment extends BaseFragment implements Mode.ModeListener {

	public static final String TAG = "MainTab2Fragment";

	public static final String LOG_TAG = "GSS "
			+ MainTab2Fragment.class.getSimpleName();

	/**
	 * Request code passed to startActivityForResult when setCustomMode opens the
	 * overlay-permission settings screen.
	 */
	public static final int REQUEST_CODE_OVERLAY_PERMISSION = 1;

	static final String KEY_CUSTOM_ID = "key_custom_id";

	static final String KEY_MODE = "key_mode";

	/**
	 * Bundle key for removingCustomId, so a delete confirmation restored after recreation still
	 * knows which custom mode it targets.
	 */
	private static final String KEY_REMOVING_CUSTOM_ID = "key_removing_custom_id";

	/**
	 * Preferences key in "SP_FILE". Every apply path reads it with a default of 0 and refuses when
	 * the value is below 1, so a missing key blocks any mode change.
	 */
	private static final String KEY_CACHED_GAME_COUNT = "key_cached_game_count";

	/**
	 * Holds the same text as the literal that onCreate looks up. Both must match, or a dialog
	 * already held by the FragmentManager would not get its callback back.
	 */
	public static final String TAG_TERMINATION_POPUP = "TerminationPopup";

	private ListView listView;

	private ModeAdapter viewAdapter;

	private View headerView;

	/**
	 * The preset or custom mode that the pending confirmation will apply. It is set just before
	 * the shared dialog is shown and read in cb_presetMode.onYes.
	 */
	PerformanceMode clickedMode;

	/**
	 * Local id of the custom mode that cb_customMode applies. The background task there reads it
	 * when it runs, not when the task is created.
	 */
	int clickedCustomId;

	/**
	 * One confirmation dialog shared by preset and custom apply. Each click swaps its callback, so
	 * the callback set last decides what Yes does.
	 */
	YesNoDialogFragment dialog;
	
	YesNoDialogFragment dialog_deletion;
	
	/**
	 * Per-mode values indexed 0 HIGH, 1 MID, 2 LOW, 3 EXTREME_LOW, filled in onResume. -1 means
	 * not loaded, and only index 0 is tested when choosing between percentage text and a string
	 * resource.
	 */
	private int[] eachModeDss = { -1, -1, -1, -1 };

	/**
	 * Frame-rate values with the same indexing as eachModeDss. These defaults stay in use until
	 * onResume reads the preferences while the service is bound.
	 */
	private int[] eachModeDfs = { 60, 60, 30, 30 };

	private static final String TAG_DELETE_POPUP = "DeletePopup";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			clickedCustomId = savedInstanceState.getInt(KEY_CUSTOM_ID, 0);
			removingCustomId = savedInstanceState.getInt(KEY_REMOVING_CUSTOM_ID, -1);
			// The saved ordinal indexes PerformanceMode.values(), so reordering that enum changes which
			// mode is restored; with no saved mode the default ordinal 1 is used.
			clickedMode = PerformanceMode.values()[savedInstanceState.getInt(KEY_MODE, 1)];
		}
		dialog = (YesNoDialogFragment)getFragmentManager().findFragmentByTag("TerminationPopup");
		if (dialog == null) {
			dialog = YesNoDialogFragment.newInstance(TYPE.YESNO,
					R.string.msg_set_terminate_new, R.string.action_apply,
					android.R.string.cancel);
		}
		GameTunerLog.debug(LOG_TAG, "onCreate() dialog: " + dialog);
		// A restored CUSTOM mode gets the custom callback, so Yes on a recreated custom
		// confirmation still runs the custom path. Any other value, or none, gets the preset
		// callback.
		if (clickedMode != null && clickedMode == PerformanceMode.CUSTOM) {
			dialog.setCallback(cb_customMode);
		} else {
			dialog.setCallback(cb_presetMode);
		}
		dialog_deletion = (YesNoDialogFragment)getFragmentManager().findFragmentByTag(TAG_DELETE_POPUP);
		if (dialog_deletion == null) {
			dialog_deletion = YesNoDialogFragment.newInstance(TYPE.YESNO,
					R.string.msg_delete_confirm, R.string.action_ok, android.R.string.cancel);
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		GameTunerLog.debug(LOG_TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.fragment_main_mode, container,
				false);
		listView = (ListView) view.findViewById(R.id.lv_modes);
		headerView = inflater.inflate(R.layout.header_main_mode, listView,
				false);
		listView.addHeaderView(headerView);
		listView.addFooterView(inflater.inflate(R.layout.footer_main_mode,
				listView, false));
		listView.addFooterView(inflater.inflate(R.layout.footer_main_mode,
				listView, false));
		viewAdapter = new ModeAdapter(getActivity(), 0);
		listView.setAdapter(viewAdapter);

		View btn_new_custom = view.findViewById(R.id.btn_new_custom);
		btn_new_custom.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				AppListManager.sendReport("MDNB", null);
				Intent intent = new Intent(getActivity(),
						NewCustomActivity.class);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		});
		return view;
	}

	/**
	 * Runs when the user confirms a preset mode. It refuses when no games are cached, then applies
	 * clickedMode through AppListManager. Only a successful apply is passed to Mode, which leads
	 * back to onModeChanged here.
	 */
	YesNoCallback cb_presetMode = new YesNoCallback() {

		@Override
		public void onYes() {

			int cachedGameCount = getActivity().getSharedPreferences("SP_FILE",
					Context.MODE_PRIVATE).getInt(KEY_CACHED_GAME_COUNT, 0);
			if (cachedGameCount < 1) {
				Util.showToast(getActivity(),
						R.string.text_no_game_cannot_change_mode,
						Toast.LENGTH_LONG);
				return;
			}

			AppListManager.sendReport("MDSY", null);
			// Set user setting preset mode to GSS
			boolean result = AppListManager.getInstance(
					getActivity().getApplicationContext()).setMode(
					clickedMode, true);
			if (result) {
				Mode.getInstance().onModeChanged(getActivity());
			}
		}

		@Override
		public void onNo() {
			AppListManager.sendReport("MDSN", null);
		}

		@Override
		public void onCancel() {
			AppListManager.sendReport("MDSN", null);
		}

	};

	/**
	 * Runs when the user confirms a custom mode. If the service is bound and keeps its own
	 * custom-config database, the local id is mapped to the service id and applied, with one
	 * resync and retry on failure. Otherwise CUSTOM is set and a background task pushes each
	 * game's stored settings one package at a time. Success is recorded before that task finishes.
	 */
	YesNoCallback cb_customMode = new YesNoCallback() {

		@Override
		public void onYes() {

			final SharedPreferences sp = getActivity().getSharedPreferences(
					"SP_FILE", Context.MODE_PRIVATE);
			int cachedGameCount = sp.getInt(KEY_CACHED_GAME_COUNT, 0);
			if (cachedGameCount < 1) {
				Util.showToast(getActivity(),
						R.string.text_no_game_cannot_change_mode,
						Toast.LENGTH_LONG);
				return;
			}

			AppListManager.sendReport("MDCY", null);

			// Starts at true so the later and-assignment in the local branch simply takes
			// setMode's result.
			boolean result = true;
			final AppListManager alm = AppListManager.getInstance(
					getActivity().getApplicationContext());
			if (alm.isGameServiceBound() && alm.hasGameModeCustomConfigDb()) {
				int idInGameMode = GtDbHelper.getInstance(getActivity())
						.getIdInGameMode(clickedCustomId);
				// This setMode overload returns an int, and any value above 0 counts as success.
				result = (alm.setMode(PerformanceMode.CUSTOM, idInGameMode,
						true) > 0) ? true : false;
				GameTunerLog.debug(LOG_TAG, "cb_customMode.onYes(): " + result);
				if (!result) {
					// Resync then one retry: the id is looked up again because the sync may have
					// linked clickedCustomId to a different service id. A second failure falls
					// through to the error log.
					alm.initAndSyncCustomConfigDb(sp);
					// retry after sync, with the id the sync may have linked
					idInGameMode = GtDbHelper.getInstance(getActivity()).getIdInGameMode(clickedCustomId);
					result = (alm.setMode(PerformanceMode.CUSTOM, idInGameMode,
							true) > 0) ? true : false;
					GameTunerLog.debug(LOG_TAG, "cb_customMode.onYes()-retry after sync: "
							+ result);
				}
			} else {
				// apply custom mode settings on local GT Service
				result &= alm.setMode(PerformanceMode.CUSTOM, true);
				GameTunerLog.debug(LOG_TAG, "cb_customMode.onYes(): " + result);

				if (result) {
					AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
						// Application context taken in onPreExecute on the main thread, so the
						// background work does not call getActivity.
						Context context;

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							context = getActivity().getApplicationContext();
						}

						@Override
						protected Void doInBackground(Void... params) {
							GtDbHelper gtDbHelper = GtDbHelper
									.getInstance(context);
							HashMap<String, GameSetting> map = gtDbHelper
									.getCustomGameSettings(clickedCustomId);
							// Services at version 4.8 or later take fps, brightness and the full
							// per-package data. Older ones get only the dss, fps and brightness
							// triple through setGameValues. The same 4.8 threshold gates SMART in
							// setMode.
							if (alm.loadGameServiceVersion() >= 4.8f) {
								for (GameSetting gameSetting : map.values()) {
									String pkgName = gameSetting.pkgName;
									GameTunerLog.debug(LOG_TAG, "Applying Custom mode's "
											+ "values 1: " + pkgName);
									alm.setFps(pkgName, (int) gameSetting.fps);
									alm.setBrightness(pkgName,
											gameSetting.brightness);
									// blackScreen and soundOff become true for any positive value,
									// but ingamePopup only for exactly 1. For example, an
									// ingamePopup of 2 is sent as false.
									alm.setPkgData(pkgName,
											gameSetting.dss,
											gameSetting.textureQuality,
											gameSetting.colorFormat,
											gameSetting.blackScreen > 0,
											gameSetting.soundOff > 0,
											gameSetting.ingamePopup == 1,
											gameSetting.odtc,
											gameSetting.adfs,
											gameSetting.cpuLevel,
											gameSetting.gpuLevel);
								}
							} else {
								for (GameSetting gameSetting : map.values()) {
									String pkgName = gameSetting.pkgName;
									GameTunerLog.debug(LOG_TAG, "Applying Custom mode's "
											+ "values 2: " + pkgName);
									alm.setGameValues(pkgName, gameSetting.dss,
											(int) gameSetting.fps,
											gameSetting.brightness);
								}
							}
							return null;
						}
					};
					asyncTask.execute();
				}
			}

			// On success the custom id goes to the adapter and to SP_KEY_LAST_SET_CUSTOM_MODE_ID.
			// onResume and showDeletePopup read that key back to find the active custom mode.
			if (result) {
				viewAdapter.setLastSetCustomMode(clickedCustomId);
				sp.edit()
						.putInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID",
								clickedCustomId).apply();
				Mode.getInstance().onModeChanged(getActivity());
			} else {
				GameTunerLog.error(LOG_TAG, "setCustomMode failed");
			}
		}

		@Override
		public void onNo() {
			AppListManager.sendReport("MDCN", null);
		}

		@Override
		public void onCancel() {
			AppListManager.sendReport("MDCN", null);
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		GameTunerLog.debug(LOG_TAG, "onResume()");
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		GameTunerLog.debug(LOG_TAG, "density: " + displayMetrics.density);
		GameTunerLog.debug(LOG_TAG, "widthPixels: " + displayMetrics.widthPixels);
		GameTunerLog.debug(LOG_TAG, "heightPixels: " + displayMetrics.heightPixels);
		final AppListManager alm = AppListManager.getInstance(
				getActivity().getApplicationContext());
		if (alm.isGameServiceBound()) {
			alm.cacheGlobalDefaultValues();
			SharedPreferences sp = getActivity().getSharedPreferences(
					"SP_FILE", Context.MODE_PRIVATE);
			eachModeDss[0] = sp.getInt("sp_key_default_dss_high", -1);
			eachModeDss[1] = sp.getInt("sp_key_default_dss_mid", -1);
			eachModeDss[2] = sp.getInt("sp_key_default_dss_low", -1);
			eachModeDss[3] = sp.getInt("sp_key_default_dss_ext_low",
					-1);

			eachModeDfs[0] = sp
					.getInt("sp_key_default_dfs_high", 60);
			eachModeDfs[1] = sp.getInt("sp_key_default_dfs_mid", 60);
			eachModeDfs[2] = sp.getInt("sp_key_default_dfs_low", 30);
			eachModeDfs[3] = sp.getInt("sp_key_default_dfs_ext_low",
					30);

			List<GameTunerMode> list = new ArrayList<>();

			boolean multiResolution = sp
					.getBoolean(
							"sp_key_multi_resolution_availability",
							false);

			// HIGH is listed only when multi-resolution is available or it differs from MID. For
			// example, with dss -1 and -1, dfs 60 and 60, and no multi-resolution, HIGH is hidden
			// and MID alone stands for both.
			if (multiResolution
					|| (eachModeDss[0] != eachModeDss[1] || eachModeDfs[0] != eachModeDfs[1])) {
				list.add(new GameTunerMode(PerformanceMode.HIGH));
			}
			list.add(new GameTunerMode(PerformanceMode.MID));
			// LOW follows the same rule against MID. For example, dfs 30 against MID's 60 lists
			// LOW even when both dss values match.
			if (multiResolution
					|| (eachModeDss[2] != eachModeDss[1] || eachModeDfs[2] != eachModeDfs[1])) {
				list.add(new GameTunerMode(PerformanceMode.LOW));
			}
			// EXTREME_LOW and SMART are always listed. The final order comes from the adapter's
			// sort in addAll, not from this insertion order.
			list.add(new GameTunerMode(PerformanceMode.EXTREME_LOW));
			list.add(new GameTunerMode(PerformanceMode.SMART));

			// load custom mode from local db
			GtDbHelper dbHelper = GtDbHelper.getInstance(getActivity());
			// Every custom config in the local database becomes a list entry carrying its id, name
			// and description.
			Collection<CustomConfigInfo> customs = dbHelper
					.getCustomConfigList().values();
			for (CustomConfigInfo info : customs) {
				list.add(new GameTunerMode(info.id, info.name, info.description));
			}

			// Default of 1 when no custom mode has been applied yet. The same default is used in
			// showDeletePopup, so both treat id 1 as active in that case.
			int customModeId = sp.getInt(
					"SP_KEY_LAST_SET_CUSTOM_MODE_ID", 1);
			if (viewAdapter == null) {
				viewAdapter = new ModeAdapter(getActivity(), 0);
				listView.setAdapter(viewAdapter);
			}

			// When the service keeps custom configs, its last applied config id wins over the
			// stored preference. For example, a service id 7 that maps to local id 3 rewrites the
			// preference to 3. A missing or unmapped id (0 or below) falls back to the stored
			// value.
			if (alm.hasGameModeCustomConfigDb()) {
				int lastGameModeCustomId = alm.getLastSetCustomConfigId();
				if (lastGameModeCustomId > 0) {
					int customIdFromGameModeCustomId = dbHelper
							.getCustomIdFromGameModeCustomId(lastGameModeCustomId);
					if (customIdFromGameModeCustomId > 0) {
						sp.edit()
								.putInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID",
										customIdFromGameModeCustomId).apply();
						viewAdapter
								.setLastSetCustomMode(customIdFromGameModeCustomId);
					} else {
						viewAdapter.setLastSetCustomMode(customModeId);
					}
				} else {
					viewAdapter.setLastSetCustomMode(customModeId);
				}
			} else {
				viewAdapter.setLastSetCustomMode(customModeId);
			}

			// The current mode is set before clear and addAll, so the rows drawn after
			// notifyDataSetChanged already show the applied marker. clear and addAll also recount
			// the custom modes that control the delete buttons.
			viewAdapter.setCurrentMode(alm.getPerformanceMode());
			viewAdapter.clear();
			viewAdapter.addAll(list);
			viewAdapter.notifyDataSetChanged();
			// Registered under the key "MainTab2Fragment" on every resume. onDetach removes it
			// with the same key.
			Mode.getInstance().addListener("MainTab2Fragment", this);
		}
	}

	@Override
	public void onModeChanged() {
		GameTunerLog.debug(LOG_TAG, "onModeChanged()");
		final AppListManager alm = AppListManager.getInstance(
				getActivity().getApplicationContext());
		viewAdapter.setCurrentMode(alm.getPerformanceMode());
		viewAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDetach() {
		GameTunerLog.debug(LOG_TAG, "onDetach()");
		// The key must match the one used by addListener in onResume.
		Mode.getInstance().removeListener("MainTab2Fragment");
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
	 * Adapter for the mode rows. Besides its items it tracks the applied preset or custom mode and
	 * a cached count of custom entries. That count is recomputed only in clear, addAll and
	 * removeCustom, so other ways of changing the items would leave it stale.
	 */
	private class ModeAdapter extends ArrayAdapter<Mode.GameTunerMode> {

		private PerformanceMode currentMode = null;

		private int lastSetCustomModeId = 0;

		/**
		 * Number of non-preset items. setCustomModeView hides every delete button when it is below
		 * 2, so the last custom mode cannot be deleted from the list.
		 */
		private int countOfCustomMode = 0;

		public ModeAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public void clear() {
			super.clear();
			updateCountOfCustomMode();
		}

		/**
		 * Adds all items and sorts them in ascending order.
		 */
		@Override
		public void addAll(Collection<? extends GameTunerMode> collection) {
			// The sort runs after every addAll, so items appear in the order defined by
			// GameTunerModeComparator ascending, whatever order the caller used.
			super.addAll(collection);
			super.sort(new GameTunerModeComparator(GameTunerModeComparator.MODE.ASC)); 
			updateCountOfCustomMode();
		}

		/**
		 * Counts the items whose isPresetMode is false. For example, five presets and two customs
		 * give 2.
		 */
		private void updateCountOfCustomMode() {
			int count = 0;
			for (int i = 0; i < this.getCount(); i++) {
				GameTunerMode item = this.getItem(i);
				if (!item.isPresetMode) {
					count++;
				}
			}
			countOfCustomMode = count;
		}

		public int getCountOfCustomMode() {
			return countOfCustomMode;
		}

		@SuppressLint("inflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.listitem_main_mode, null);
			}
			final GameTunerMode item = getItem(position);

			TextView tv_apply = (TextView) convertView
					.findViewById(R.id.tv_apply);
			TextView tv_applied = (TextView) convertView
					.findViewById(R.id.tv_applied);
			tv_apply.setVisibility(View.GONE);
			tv_applied.setVisibility(View.INVISIBLE);

			if (item.isPresetMode) {
				setPresetModeView(convertView, item);
			} else {
				setCustomModeView(convertView, item);
			}
			return convertView;
		}

		/**
		 * Fills a preset row with its title, header color, icon and either the SMART info block or
		 * the resolution and fps values. The settings and delete controls are hidden.
		 */
		private void setPresetModeView(View convertView, final GameTunerMode item) {
			TextView tv_title = (TextView) convertView
					.findViewById(R.id.tv_current_mode);
			ImageView iv_setting = (ImageView) convertView
					.findViewById(R.id.iv_setting);
			TextView tv_description = (TextView) convertView
					.findViewById(R.id.tv_mode_description);
			View ll_smart_info = convertView.findViewById(R.id.ll_smart_info);
			View ll_mode_info = convertView.findViewById(R.id.ll_mode_info);

			TextView tv_resolution = (TextView) convertView
					.findViewById(R.id.tv_current_res);
			TextView tv_fps = (TextView) convertView
					.findViewById(R.id.tv_current_fps);

			View border = convertView.findViewById(R.id.rl_border);

			ImageView iv_icon = (ImageView) convertView
					.findViewById(R.id.iv_mode_icon);

			TextView tv_apply = (TextView) convertView
					.findViewById(R.id.tv_apply);
			TextView tv_applied = (TextView) convertView
					.findViewById(R.id.tv_applied);

			TextView tv_delete = (TextView) convertView
					.findViewById(R.id.tv_delete);

			// title
			final PerformanceMode mode = item.mode;
			tv_title.setText(Mode.getModeNameStrId(mode));
			setModeHeaderColor(tv_title, mode);

			// icon
			iv_icon.setImageResource(Mode.getIconDrawableId(mode));

			// game settings
			iv_setting.setVisibility(View.GONE);

			// delete button
			tv_delete.setVisibility(View.GONE);

			// description info
			if (mode == PerformanceMode.SMART) {
				tv_description.setVisibility(View.GONE);
				ll_mode_info.setVisibility(View.GONE);
				ll_smart_info.setVisibility(View.VISIBLE);
			} else {
				tv_description.setVisibility(View.VISIBLE);
				ll_mode_info.setVisibility(View.VISIBLE);
				ll_smart_info.setVisibility(View.GONE);

				// With loaded defaults, resolution is shown as a percentage, for example 75
				// becomes "75 %". With -1 it comes from Mode's string resource instead. SMART
				// never reaches this point, and modes not listed leave the recycled text.
				if (eachModeDss[0] > -1) {
					switch (mode) {
					case HIGH:
						tv_resolution.setText(eachModeDss[0] + " %");
						break;
					case MID:
						tv_resolution.setText(eachModeDss[1] + " %");
						break;
					case LOW:
						tv_resolution.setText(eachModeDss[2] + " %");
						break;
					case EXTREME_LOW:
						tv_resolution.setText(eachModeDss[3] + " %");
						break;
					default:
						break;
					}
				} else {
					tv_resolution.setText(Mode.getResolutionStrId(mode));
				}

				// fps text always comes from eachModeDfs, for example MID with 60 shows "60 fps".
				switch (mode) {
				case HIGH:
					tv_fps.setText(eachModeDfs[0] + " fps");
					break;
				case MID:
					tv_fps.setText(eachModeDfs[1] + " fps");
					break;
				case LOW:
					tv_fps.setText(eachModeDfs[2] + " fps");
					break;
				case EXTREME_LOW:
					tv_fps.setText(eachModeDfs[3] + " fps");
					break;
				default:
					break;
				}
				tv_description.setText(Mode.getModeDescriptionStrId(mode));

			}

			// The applied row shows the applied label and a border in the mode's color, and every
			// other row shows the apply button with a white border. With currentMode null, neither
			// the indicators nor the border is changed here.
			if (currentMode != null) {
				if (mode == currentMode) {
					tv_apply.setVisibility(View.GONE);
					tv_applied.setVisibility(View.VISIBLE);
					setModeBorderColor(border, mode);
				} else {
					tv_apply.setVisibility(View.VISIBLE);
					tv_applied.setVisibility(View.GONE);
					initModeBorderColor(border);
				}
			}

			// apply button
			tv_apply.setOnClickListener(new OnClickListener() {
				// A new listener is set on each bind, so a recycled row applies the mode it
				// currently shows.
				@Override
				public void onClick(View v) {
					AppListManager.sendReport("MDSB", null);
					setMode(mode);
				}
			});
		}

		/**
		 * Checks before confirming a preset: at least one cached game, and a game service version
		 * of 4.8 or later for SMART. Macro mode is turned off before the dialog appears, so that
		 * happens even if the user then cancels.
		 */
		private void setMode(final PerformanceMode mode) {
			int cachedGameCount = getActivity().getSharedPreferences("SP_FILE",
					Context.MODE_PRIVATE).getInt(KEY_CACHED_GAME_COUNT, 0);
			if (cachedGameCount < 1) {
				Util.showToast(getActivity(),
						R.string.text_no_game_cannot_change_mode,
						Toast.LENGTH_LONG);
				return;
			}

			if (AppListManager.getInstance(
					getActivity().getApplicationContext()).loadGameServiceVersion() < 4.8f
					&& mode == PerformanceMode.SMART) {
				Util.checkGameServiceVersionAndNotify(getActivity());
				Util.showToast(
						getActivity(),
						getResources().getString(
								R.string.msg_smart_needs_gameservice),
						Toast.LENGTH_SHORT);
				return;
			}

			AppListManager.getInstance(
					getActivity().getApplicationContext()).setMacroMode(false);

			clickedMode = mode;
			// The custom path may have left cb_customMode on the shared dialog, so the preset
			// callback is set again on every click.
			dialog.setCallback(cb_presetMode);
			
			dialog.show(getFragmentManager(), TAG_TERMINATION_POPUP);
		}

		/**
		 * Fills a custom row with its stored name and description. The settings icon opens
		 * EditCustomActivity for this id. The row counts as applied only when the current mode is
		 * CUSTOM and its id equals lastSetCustomModeId; the applied row never shows delete.
		 */
		private void setCustomModeView(View convertView,
				final GameTunerMode item) {
			TextView tv_title = (TextView) convertView
					.findViewById(R.id.tv_current_mode);
			ImageView iv_setting = (ImageView) convertView
					.findViewById(R.id.iv_setting);
			TextView tv_description = (TextView) convertView
					.findViewById(R.id.tv_mode_description);
			View ll_smart_info = convertView.findViewById(R.id.ll_smart_info);
			View ll_mode_info = convertView.findViewById(R.id.ll_mode_info);
			View border = convertView.findViewById(R.id.rl_border);

			ImageView iv_icon = (ImageView) convertView
					.findViewById(R.id.iv_mode_icon);

			TextView tv_apply = (TextView) convertView
					.findViewById(R.id.tv_apply);
			TextView tv_applied = (TextView) convertView
					.findViewById(R.id.tv_applied);
			TextView tv_delete = (TextView) convertView
					.findViewById(R.id.tv_delete);

			final int customId = item.customModeId;
			final String name = item.customModeName;
			final String desc = item.customModeDescription;

			// title
			tv_title.setText(name);
			setModeHeaderColor(tv_title, PerformanceMode.CUSTOM);

			// icon
			iv_icon.setImageResource(Mode.getIconDrawableId(PerformanceMode.CUSTOM));

			// game settings
			iv_setting.setVisibility(View.VISIBLE);
			iv_setting.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AppListManager.sendReport("MDCS", null);
					EditCustomActivity.goToEditCustomActivity(getActivity(),
							customId, name, desc);
				}
			});

			// description info
			tv_description.setVisibility(View.VISIBLE);
			tv_description.setText(desc);
			ll_mode_info.setVisibility(View.GONE);
			ll_smart_info.setVisibility(View.GONE);

			if (currentMode == PerformanceMode.CUSTOM
					&& customId == lastSetCustomModeId) {
				tv_apply.setVisibility(View.GONE);
				tv_applied.setVisibility(View.VISIBLE);
				tv_delete.setVisibility(View.GONE);
				setModeBorderColor(border, PerformanceMode.CUSTOM);
			} else {
				tv_apply.setVisibility(View.VISIBLE);
				tv_applied.setVisibility(View.GONE);
				initModeBorderColor(border);
				tv_delete.setVisibility(View.VISIBLE);
			}

			// Overrides the branch above. With a single custom mode, its delete button is hidden
			// even when that mode is not applied.
			if (getCountOfCustomMode() < 2) {
				tv_delete.setVisibility(View.GONE);
			}

			// apply button
			tv_apply.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AppListManager.sendReport("MDSC", null);
					setCustomMode(customId);
				}
			});

			// delete button
			tv_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AppListManager.sendReport("MDDB", null);
					showDeletePopup(customId);
				}
			});
		}

		/**
		 * Checks before confirming a custom mode. On Android M and later with FLAG_INGAME_POPUP
		 * set, missing overlay permission shows a separate dialog offering the settings screen and
		 * returns without applying, so the user must tap apply again afterwards. Otherwise macro
		 * mode is turned on and the shared dialog is shown with the custom callback.
		 */
		private void setCustomMode(final int customId) {
			final int cachedGameCount = getActivity().getSharedPreferences(
					"SP_FILE", Context.MODE_PRIVATE).getInt(
					KEY_CACHED_GAME_COUNT, 0);
			if (cachedGameCount < 1) {
				Util.showToast(getActivity(),
						R.string.text_no_game_cannot_change_mode,
						Toast.LENGTH_LONG);
				return;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& Constants.FLAG_INGAME_POPUP
					&& !Settings.canDrawOverlays(getActivity()
							.getApplicationContext())) {
				// A new local dialog that hides the shared dialog field inside this block. It is
				// shown under its own tag, separate from TAG_TERMINATION_POPUP.
				YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(
						TYPE.YESNO,
						R.string.msg_request_overlay_permission,
						R.string.action_ok, android.R.string.cancel);
				dialog.setCallback(new YesNoCallback() {

					@Override
					public void onYes() {
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
										.parse("package:"
												+ getActivity()
														.getPackageName()));
						startActivityForResult(intent,
								REQUEST_CODE_OVERLAY_PERMISSION);
					}

					@Override
					public void onNo() {
						GameTunerLog.info(TAG,
								"OVERLAY_PERMISSION not present and ignored");
					}

					@Override
					public void onCancel() {
						GameTunerLog.info(TAG,
								"OVERLAY_PERMISSION not present and ignored");
					}
				});
				dialog.show(getFragmentManager(), "YesNoDialogFragment");
				return;
			}

			AppListManager.getInstance(
					getActivity().getApplicationContext()).setMacroMode(true);

			// Both fields must be set before showing, because cb_customMode reads them only when
			// Yes is pressed.
			clickedMode = PerformanceMode.CUSTOM;
			clickedCustomId = customId;
			dialog.setCallback(cb_customMode);

			dialog.show(getFragmentManager(), TAG_TERMINATION_POPUP);
		}

		/**
		 * Stores the value only. Callers follow with notifyDataSetChanged to redraw.
		 */
		public void setCurrentMode(PerformanceMode currentMode) {
			this.currentMode = currentMode;
		}

		public void setLastSetCustomMode(int customModeId) {
			lastSetCustomModeId = customModeId;
		}

		/**
		 * Loads the header background for the current theme and tints it with the mode's color.
		 * Only ShapeDrawable and GradientDrawable are recolored; any other type leaves the view's
		 * background unchanged. It does nothing while the fragment is detached.
		 */
		private void setModeHeaderColor(View v, PerformanceMode currentMode) {
			if (getActivity() != null) {
				Theme currTheme = getActivity().getTheme();
				Drawable bg = getResources().getDrawable(
						R.drawable.bg_mode_header_mq, currTheme);

				if (bg instanceof ShapeDrawable) {
					ShapeDrawable sd = (ShapeDrawable) bg;
					sd.getPaint()
							.setColor(
									getResources().getColor(
											Mode.getColorId(currentMode)));
					v.setBackground(sd);
				} else if (bg instanceof GradientDrawable) {
					GradientDrawable gd = (GradientDrawable) bg;
					gd.setColor(getResources().getColor(
							Mode.getColorId(currentMode)));
					v.setBackground(gd);
				}
			}
		}

		/**
		 * Same tinting as setModeHeaderColor but on the border drawable, marking the applied row
		 * in the mode's color.
		 */
		private void setModeBorderColor(View border, PerformanceMode currentMode) {
			if (getActivity() != null) {
				Theme currTheme = getActivity().getTheme();
				Drawable bg = getResources().getDrawable(
						R.drawable.bg_mode_footer, currTheme);

				if (bg instanceof ShapeDrawable) {
					ShapeDrawable sd = (ShapeDrawable) bg;
					sd.getPaint()
							.setColor(
									getResources().getColor(
											Mode.getColorId(currentMode)));
					border.setBackground(sd);
				} else if (bg instanceof GradientDrawable) {
					GradientDrawable gd = (GradientDrawable) bg;
					gd.setColor(getResources().getColor(
							Mode.getColorId(currentMode)));
					border.setBackground(gd);
				}
			}
		}

		/**
		 * Resets the border drawable to white for rows that are not applied.
		 */
		private void initModeBorderColor(View border) {
			if (getActivity() != null) {
				Theme currTheme = getActivity().getTheme();
				Drawable bg = getResources().getDrawable(
						R.drawable.bg_mode_footer, currTheme);

				if (bg instanceof ShapeDrawable) {
					ShapeDrawable sd = (ShapeDrawable) bg;
					sd.getPaint().setColor(
							getResources().getColor(R.color.white));
					border.setBackground(sd);
				} else if (bg instanceof GradientDrawable) {
					GradientDrawable gd = (GradientDrawable) bg;
					gd.setColor(getResources().getColor(R.color.white));
					border.setBackground(gd);
				}
			}
		}

		/**
		 * Removes the first custom item with the given id, redraws, and recounts the custom modes
		 * so delete buttons hide when only one remains. If no item matches, nothing changes.
		 */
		public void removeCustom(int removingCustomId) {
			for (int i = 0; i < this.getCount(); i++) {
				Mode.GameTunerMode mode = this.getItem(i);
				if (!mode.isPresetMode && mode.customModeId == removingCustomId) {
					this.remove(mode);
					this.notifyDataSetChanged();
					updateCountOfCustomMode();
					break;
				}
			}
		}

	}

	// delete custom mode callback
	private YesNoCallback cb_deletion = new YesNoCallback() {

		// Only Yes deletes. No and Cancel leave the list and the database untouched.
		@Override
		public void onYes() {
			delete();
		}

		@Override
		public void onNo() {
			// no-op
		}

		@Override
		public void onCancel() {
			// no-op
		}
	};

	/**
	 * Id of the custom mode awaiting delete confirmation, with -1 meaning none. It is saved in
	 * onSaveInstanceState so a restored dialog targets the same row.
	 */
	int removingCustomId = -1;

	/**
	 * Refuses to delete the active custom mode. For example, with mode CUSTOM and stored id 3,
	 * deleting id 3 only shows a toast, while id 4 opens the confirmation.
	 */
	private void showDeletePopup(int customId) {
		PerformanceMode mode = AppListManager.getInstance(
				getActivity().getApplicationContext()).getPerformanceMode();
		int lastSetCustomId = getActivity()
				.getSharedPreferences("SP_FILE",
						Context.MODE_PRIVATE).getInt(
						"SP_KEY_LAST_SET_CUSTOM_MODE_ID", 1);
		if (mode == PerformanceMode.CUSTOM && customId == lastSetCustomId) {
			Util.showToast(getActivity(),
					R.string.msg_cannot_delete_active_custom_mode,
					Toast.LENGTH_SHORT);
			return;
		}

		removingCustomId = customId;
		dialog_deletion.show(getFragmentManager(), TAG_DELETE_POPUP);
	}

	/**
	 * Reads the service-side id while the local row still exists, then removes the local row. Only
	 * when that succeeds does it remove the linked service config (when bound and supported) and
	 * drop the list item. The service result is only logged, so its failure does not change the
	 * success toast.
	 */
	private void delete() {
		AppListManager.sendReport("MDDC", null);
		GtDbHelper gtDbHelper = GtDbHelper.getInstance(getActivity());
		int idInGameMode = gtDbHelper.getIdInGameMode(removingCustomId);
		
		boolean result = gtDbHelper.removeCustomMode(removingCustomId);
		if (result) {
			final AppListManager alm = AppListManager.getInstance(
					getActivity());
			if (alm.isGameServiceBound() && alm.hasGameModeCustomConfigDb()) {
				boolean result2 = alm.removeCustomConfig(idInGameMode);
				GameTunerLog.debug(LOG_TAG, "delete()-removeCustomConfig(): " + result2);
			}
			Util.showToast(getActivity(), R.string.msg_delete_custom_success,
					Toast.LENGTH_SHORT);
			viewAdapter.removeCustom(removingCustomId);
			AppListManager.sendReport("MDDS", null);
		} else {
			Util.showToast(getActivity(), R.string.msg_delete_custom_failed,
					Toast.LENGTH_SHORT);
			AppListManager.sendReport("MDDF", null);
		}
	}

}
