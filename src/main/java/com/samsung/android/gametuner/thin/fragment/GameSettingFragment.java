/*
 * Shows a list of the games known to the game service next to a settings panel for the selected
 * game, and lets the user apply new values. On resume the list is rebuilt and the selected
 * package's values are read into gameSetting, which fillInValues then pushes into the widgets.
 * Tapping another row goes through changeSelectedGame, which repeats that path for the new
 * package. The save button opens a confirmation dialog whose confirm callback copies the widgets
 * back into gameSetting, stores the in-game controller value, sends the rest to the service and
 * kills the game. Because the instance is retained, packageName, gameSetting and needsGameReload
 * survive view recreation.
 */
package com.samsung.android.gametuner.thin.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.samsung.android.gametuner.thin.AppArrayAdapter;
import com.samsung.android.gametuner.thin.AppEntry;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.GameAppInfo;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.GssUtil;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.controls.AnalyticsLogger;
import com.samsung.android.gametuner.thin.controls.Controller30View;
import com.samsung.android.gametuner.thin.controls.DatabaseHelper;
import com.samsung.android.gametuner.thin.controls.DatabaseHelper.CustomSetting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GameSettingFragment extends BaseFragment
{
	// region variables
	public static final String TAG = GameSettingFragment.class.getSimpleName();
	ListView gameListView;
	View headerView, footerView;

	private GameListAdapter gameListAdapter;

	TextView gameTitleText;
	RoundedImageView selectedIconView;
	View resolutionLayout, blackScreenLayout, performanceLayout;

	SeekBar resolutionSeekBar;
	SeekBar fpsSeekBar;
	SeekBar performanceSeekBar;
	CheckBox performanceCheckBox;
	private CheckBox ingamePopupCheckBox, blackScreenCheckBox;
	Switch soundSwitch;
	TextView resolutionText;
	TextView fpsText;
	TextView performanceText;
	TextView recommendedValueText;
	TextView unsupportedListText;
	/**
	 * Working copy of the selected game's settings. It is filled by readGameSetting, overwritten
	 * from the widgets on save and on state saving, and read back into the widgets by
	 * fillInValues.
	 */
	CustomSetting gameSetting;
	/**
	 * loadGameSettings rereads from the database and service only while this is true and then
	 * clears it, so a rebuilt view of the retained fragment reuses the edited gameSetting.
	 */
	private boolean needsGameReload = false;

	YesNoDialogFragment terminationPopup;

	/**
	 * Confirm saves first, and applies to the service and kills the game only when the database
	 * write succeeded. Discard and cancel only log, so the widgets keep their edits.
	 */
	YesNoDialogFragment.ConfirmListener terminationListener = new YesNoDialogFragment.ConfirmListener()
	{
		@Override
		public void onConfirm()
		{
			GameTunerLog.debug(TAG, "onYes()");
			if (!saveSettings())
			{
				GssUtil.showToast(getActivity(), R.string.msg_couldnt_save_game_data, Toast.LENGTH_SHORT);
			}
			else
			{
				applyToGameService();
				String toastMessage = gameTitleText.getText() +" : "+getString(R.string.msg_save_custom_success);
				GssUtil.showToast(getActivity(), toastMessage, Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void onDiscard()
		{
			GameTunerLog.debug(TAG, "onNo()");
		}

		@Override
		public void onCancel()
		{
			GameTunerLog.debug(TAG, "onCancel()");
		}
	};

	/**
	 * Runs only when the checked state actually changes. Checking moves the seek bar to the
	 * recommended level and shows it signed: 2 gives "+2", while 0 and -1 show as "0" and "-1".
	 * Unchecking dims the row and shows "-".
	 */
	CompoundButton.OnCheckedChangeListener performanceCheckedListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (isChecked)
			{
				performanceLayout.setAlpha(1.0f);
				performanceSeekBar.setEnabled(true);
				performanceSeekBar.setProgress(Controller30View.cpuLevelToIndex(recommendedPerformance));
				performanceText.setText(recommendedPerformance > 0 ? "+" + recommendedPerformance : String.valueOf(recommendedPerformance));
			}
			else
			{
				performanceLayout.setAlpha(0.5f);
				performanceSeekBar.setEnabled(false);
				performanceText.setText("-");
			}
		}
	};

	/**
	 * The checkbox is already checked when this dialog opens, so approving keeps it checked and
	 * stores the opt-out choice, while cancel or dismissal unchecks it again.
	 */
	HeatWarningDialogFragment.HeatWarningCallback warningHeatListener = new HeatWarningDialogFragment.HeatWarningCallback(){
		@Override
		public void onApproved(boolean checkedDialogOff)
		{
			GameTunerLog.debug(TAG, "cb_warningHeat:onYes() - isCheckedDialogOff=" + checkedDialogOff);
			// The activity can be gone if the dialog resolves while the fragment is detached; the
			// preference write is then skipped but the checkbox still updates.
			if(getActivity() != null)
			{
				SharedPreferences sp = getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
				sp.edit().putBoolean("sp_key_hw_performance_popup_guide_nsa", checkedDialogOff).apply();
			}
			performanceCheckBox.setChecked(true);
		}

		@Override
		public void onCancelClicked()
		{
			GameTunerLog.debug(TAG, "cb_warningHeat:onNo()");
			performanceCheckBox.setChecked(false);
		}

		@Override
		public void onDismissed()
		{
			GameTunerLog.debug(TAG, "cb_warningHeat:onCancel()");
			performanceCheckBox.setChecked(false);
		}
	};
	HeatWarningDialogFragment warningHeatPopup;


	/**
	 * "none" means no package has been chosen yet. onCreateView reads the argument only while it
	 * holds this value, so a game picked from the list is kept when the retained fragment's view
	 * is rebuilt.
	 */
	private String packageName = "none";

	/**
	 * Holds 0 until readGameSetting receives package data; loadGameSettings tests its bits to
	 * decide whether black screen is offered.
	 */
	long featureFlags;
	int recommendedPerformance;
	// endregion

	// region activity lifecycles
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		GameTunerLog.debug(TAG, "onSaveInstanceState()");
		// The order is fixed: resolution index, fps index, performance index or -1 when unchecked,
		// then popup, black screen and sound as 0 or 1. onCreateView reads the array back by the
		// same positions.
		outState.putIntArray("values", new int[]{
				resolutionSeekBar.getProgress(),
				fpsSeekBar.getProgress(),
				performanceCheckBox.isChecked() ? performanceSeekBar.getProgress() : -1,
				ingamePopupCheckBox.isChecked() ? 1 : 0,
				blackScreenCheckBox.isChecked() ? 1 : 0,
				soundSwitch.isChecked() ? 1 : 0,
		});

		// gameSetting is kept by the retained instance, so storing the widget values here lets a
		// recreated view be filled from them instead of from a fresh read.
		if (gameSetting != null)
		{
			gameSetting.resolution = Controller30View.resolutionSteps[resolutionSeekBar.getProgress()];
			gameSetting.fps = Controller30View.indexToFps(fpsSeekBar.getProgress());
			gameSetting.cpuLevel = Controller30View.selectCpuLevel((performanceCheckBox.isChecked() ? performanceSeekBar.getProgress() : -1) != -1, performanceCheckBox.isChecked() ? performanceSeekBar.getProgress() : -1);
			gameSetting.ingameController = ingamePopupCheckBox.isChecked() ? 1 : 0;
			gameSetting.blackScreen = blackScreenCheckBox.isChecked() ? 1 : 0;
			gameSetting.soundOff = soundSwitch.isChecked() ? 1 : 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GameTunerLog.debug(TAG, "onCreate()");
		// A retained fragment skips onCreate on configuration changes, so needsGameReload is set
		// here only on first creation.
		setRetainInstance(true);
		needsGameReload = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		GameTunerLog.debug(TAG, "onCreateView()");
		Bundle args = getArguments();
		if(args != null && packageName.equals("none"))
		{
			packageName = args.getString("KEY_package_name");
		}
		// A dialog that the fragment manager restored after recreation is reused instead of
		// creating a second one, and its callback is set again to this fragment's listener.
		terminationPopup = (YesNoDialogFragment) getFragmentManager().findFragmentByTag("tag_termination_popup");
		if(terminationPopup == null)
		{
			terminationPopup = YesNoDialogFragment.newInstance(YesNoDialogFragment.DialogType.YESNO, R.string.msg_set_terminate_new_one_game, R.string.action_apply, android.R.string.cancel);
		}
		terminationPopup.setCallback(terminationListener);

		warningHeatPopup = (HeatWarningDialogFragment)getFragmentManager().findFragmentByTag("tag_warningheat_popup");
		if(warningHeatPopup == null)
		{
			warningHeatPopup = HeatWarningDialogFragment.newInstance();
		}
		warningHeatPopup.setListener(warningHeatListener);

		View v = inflater.inflate(R.layout.v3_fragment_game_setting, container, false);
		Controller30View.makeController30View(v, getFragmentManager());

		selectedIconView = (RoundedImageView)v.findViewById(R.id.iv_selected_icon);
		gameTitleText = (TextView) v.findViewById(R.id.game_title);

		resolutionSeekBar = (SeekBar) v.findViewById(R.id.seekBar_res);
		fpsSeekBar = (SeekBar) v.findViewById(R.id.seekBar_fps);
		performanceSeekBar = (SeekBar) v.findViewById(R.id.seekBar_performance);
		performanceCheckBox = (CheckBox) v.findViewById(R.id.checkBox_performance);
		performanceCheckBox.setOnCheckedChangeListener(performanceCheckedListener);
		ingamePopupCheckBox = (CheckBox) v.findViewById(R.id.checkBox_ingame_popup);
		blackScreenCheckBox = (CheckBox) v.findViewById(R.id.checkBox_black_screen);
		soundSwitch = (Switch) v.findViewById(R.id.switch_sound_onoff);

		resolutionText = (TextView) v.findViewById(R.id.textView_res);
		fpsText = (TextView) v.findViewById(R.id.textView_fps);
		performanceText = (TextView) v.findViewById(R.id.textView_performance);
		recommendedValueText = (TextView) v.findViewById(R.id.textView_recommended_value);
		resolutionLayout = v.findViewById(R.id.rl_resolution);
		blackScreenLayout = v.findViewById(R.id.rl_black_screen);
		performanceLayout = v.findViewById(R.id.ll_performance);
		unsupportedListText = (TextView)v.findViewById(R.id.tv_unsupported_list);



		// The restored values go into gameSetting, which this fragment holds across recreation.
		// They reach the widgets later, when loadGameSettings calls fillInValues.
		if (savedInstanceState != null && savedInstanceState.containsKey("values"))
		{
			int[] values = savedInstanceState.getIntArray("values");
			if (values != null && gameSetting != null)
			{
				gameSetting.resolution = Controller30View.resolutionSteps[values[0]];
				gameSetting.fps = Controller30View.indexToFps(values[1]);
				gameSetting.cpuLevel = Controller30View.selectCpuLevel(values[2] != -1, values[2]);
				gameSetting.ingameController = values[3];
				gameSetting.blackScreen = values[4];
				gameSetting.soundOff = values[5];
			}
		}

		// show the heat warning when high performance is turned on, unless the user opted out
		performanceCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				// onClick runs after the checkbox has toggled, so isChecked is already the new
				// state.
				if(((CheckBox) clickedView).isChecked())
				{
					if(!getActivity().getSharedPreferences("SP_FILE", Context.MODE_PRIVATE).getBoolean("sp_key_hw_performance_popup_guide_nsa", false))
					{
						// isAdded prevents showing the same dialog instance twice on quick
						// repeated taps, which the fragment manager would reject.
						if(!warningHeatPopup.isAdded())
						{
							warningHeatPopup.show(getFragmentManager(), "tag_warningheat_popup");
						}
					}
				}
			}
		});
		v.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				if (!terminationPopup.isAdded())
				{
					terminationPopup.show(getFragmentManager(), "tag_termination_popup");
				}
			}
		});

		// list of games
		gameListView = (ListView) v.findViewById(R.id.lv_games);

		// The header takes list positions ahead of the games, which is why onResume adds
		// getHeaderViewsCount to the adapter position.
		headerView = inflater.inflate(R.layout.v3_header_edit_game_setting, gameListView, false);
		gameListView.addHeaderView(headerView);
		footerView = inflater.inflate(R.layout.v3_footer_dummy, gameListView, false);
		gameListView.addFooterView(footerView);
		gameListAdapter = new GameListAdapter(getActivity());
		gameListView.setAdapter(gameListAdapter);

		return v;
	}

	/**
	 * setChecked on the performance box runs before setProgress, so if the checkbox listener fires
	 * and jumps to the recommended level, the stored level overwrites it afterwards. A cpuLevel of
	 * -1000 means performance is off: the row is dimmed and the seek bar disabled, though still
	 * positioned from that value.
	 */
	private void fillInValues(View view, CustomSetting values)
	{
		if (view == null)
		{
			GameTunerLog.error(TAG, "fillInValues()-view null");
			return;
		}

		GameTunerLog.debug(TAG, "fillInValues()");

		// For example, resolution 75 gives "75 %" and fps 60.0 gives "60 fps"; Locale.ENGLISH
		// keeps ASCII digits.
		resolutionText.setText(String.format(Locale.ENGLISH, "%d %%", values.resolution));
		GameTunerLog.debug(TAG, "fillInValues()-tv_res.setText(" + values.resolution + "%)");
		resolutionSeekBar.setProgress(Controller30View.resolutionToIndex(values.resolution));
		fpsText.setText(String.format(Locale.ENGLISH, "%d fps", (int) values.fps));
		fpsSeekBar.setProgress(Controller30View.fpsToIndex(values.fps));


		boolean cpuEnabled = values.cpuLevel != -1000;
		performanceCheckBox.setChecked(cpuEnabled);
		GameTunerLog.debug(TAG, "fillInValues()-gameSetting.cpuLevel=" + values.cpuLevel);
		if (cpuEnabled)
		{
			view.findViewById(R.id.ll_performance).setAlpha(1.0f);
			performanceSeekBar.setEnabled(true);
			performanceSeekBar.setProgress(Controller30View.cpuLevelToIndex(values.cpuLevel));
		}
		else
		{
			view.findViewById(R.id.ll_performance).setAlpha(0.5f);
			performanceSeekBar.setEnabled(false);
			performanceSeekBar.setProgress(Controller30View.cpuLevelToIndex(values.cpuLevel));
			performanceText.setText("-");
		}

		ingamePopupCheckBox.setChecked(values.ingameController == 1);
		blackScreenCheckBox.setChecked(values.blackScreen == 1);

		// The sound switch is live only while black screen is on; otherwise it is forced off and
		// disabled, so a later save stores soundOff as 0.
		if(blackScreenCheckBox.isChecked())
		{
			view.findViewById(R.id.rl_sound_onoff).setAlpha(1.0f);
			soundSwitch.setChecked(values.soundOff == 1);
			soundSwitch.setEnabled(true);
		}
		else
		{
			view.findViewById(R.id.rl_sound_onoff).setAlpha(0.5f);
			soundSwitch.setChecked(false);
			soundSwitch.setEnabled(false);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		GameTunerLog.debug(TAG, "onResume()");
		// Runs on every resume, so returning to the screen rebuilds the list and reloads settings.
		// If the game was uninstalled in the meantime, the activity closes.
		if (GssUtil.isAppInstalled(getActivity().getApplicationContext(), packageName))
		{
			GameItem selected = populateGameList(packageName);
			if(selected != null)
			{
				// For example, the third game (adapter position 2) with one header is list
				// position 3.
				int position = gameListAdapter.getPosition(selected) + gameListView.getHeaderViewsCount();
				gameListView.setSelection(position);
			}

			loadGameSettings(packageName);
		}
		else
		{
			GameTunerLog.debug(TAG, "onResume(): isAppInstalled false:" + packageName);
			GssUtil.showToast(getActivity(), R.string.msg_couldnt_get_game_data, Toast.LENGTH_SHORT);
			getActivity().finish();
		}
	}

	private void loadGameSettings(String packageName)
	{
		AppListManager aM = AppListManager.getInstance(getActivity().getApplicationContext());
		// With no bound service nothing is read or filled, and needsGameReload stays set so a
		// later call can still load.
		if (!aM.isGameServiceBound()) return;

		View v = getView();
		if (needsGameReload)
		{
			gameSetting = readGameSetting(packageName);
		}
		// Cleared even when the view is gone, so the next call reuses gameSetting instead of
		// querying again.
		needsGameReload = false;

		if (v != null && gameSetting != null)
		{
			fillInValues(v, gameSetting);
		}

		recommendedValueText.setText(recommendedPerformance > 0 ? "+" + recommendedPerformance : String.valueOf(recommendedPerformance));

		// Feature Flag Policy
		String unSupportStr = unsupportedListText.getText().toString();

		String featureFlagHex = String.format("%x", featureFlags);
		GameTunerLog.debug(TAG, packageName + " - server allowed feature flag: " + featureFlagHex);
		GameTunerLog.debug(TAG, "FeatureFlagPkgPolicy:BlackScreen2: " + ((featureFlags & 0x100000000000L) != 0));
		GameTunerLog.debug(TAG, "FeatureFlagPkgPolicy:AUDIO_MUTE2: " + ((featureFlags & 0x200000000000L) != 0));
		GameTunerLog.debug(TAG, "FeatureFlagPkgPolicy:CPU_GPU: " + ((featureFlags & 0x200000000L) != 0));
		GameTunerLog.debug(TAG, "FeatureFlagPkgPolicy:SIOP: " + ((featureFlags & 0x80000000L) != 0));

		if(v != null)
		{
			// Black screen is offered when the unsupported text already lists the flip-over
			// option, when featureFlags is -1, or when bit 0x100000000000L (logged as
			// BlackScreen2) is set. Otherwise the disabled row is shown instead.
			if(!unSupportStr.contains(getString(R.string.text_flip_over_screen_off)) && featureFlags != -1 && (featureFlags & 0x100000000000L) == 0)
			{
				v.findViewById(R.id.ll_black_screen_enable).setVisibility(View.GONE);
				v.findViewById(R.id.ll_black_screen_disable).setVisibility(View.VISIBLE);
				blackScreenCheckBox.setEnabled(false);
			}
			else
			{
				v.findViewById(R.id.ll_black_screen_enable).setVisibility(View.VISIBLE);
				v.findViewById(R.id.ll_black_screen_disable).setVisibility(View.GONE);
				blackScreenCheckBox.setEnabled(true);
			}
		}
	}

	/**
	 * Returns null when the service is unbound or the target package is not among the games. An
	 * unbound service leaves the old rows in place.
	 */
	private GameItem populateGameList(String targetPackageName)
	{
		GameItem selected = null;
		AppListManager aM = AppListManager.getInstance(getActivity().getApplicationContext());
		if (aM.isGameServiceBound())
		{
			List<GameItem> gameItemList = new ArrayList<>();

			for (AppEntry appData : GssUtil.toAppDataList(getActivity(), aM.getGameList()))
			{
				GameItem gameItem = new GameItem(appData);
				gameItemList.add(gameItem);
				if(gameItem.packageName.equals(targetPackageName))
				{
					selected = gameItem;
				}
			}
			// clear and addAll replace the rows, and the adapter's addAll also sorts them by
			// label.
			gameListAdapter.clear();
			gameListAdapter.addAll(gameItemList);
			gameListAdapter.notifyDataSetChanged();
		}
		return selected;
	}

	/**
	 * Starts from the database record, which supplies ingameController, and overwrites the rest
	 * with defaults: 75, 60 fps, -1000 (performance off), black screen and sound 0, and
	 * recommended level 2. These defaults remain when the service is not bound.
	 */
	private CustomSetting readGameSetting(String packageName)
	{
		DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
		CustomSetting gameSetting = db.getCustomSetting(packageName);
		gameSetting.resolution = 75;
		gameSetting.fps = 60f;
		gameSetting.cpuLevel = -1000;
		gameSetting.blackScreen = 0;
		gameSetting.soundOff = 0;
		recommendedPerformance = 2;

		AppListManager aM = AppListManager.getInstance(getContext());
		if (aM.isGameServiceBound())
		{
			// featureFlags and recommendedPerformance are updated only when this lookup returns
			// data.
			GameAppInfo appInfo = aM.getPackageData(getActivity(), packageName);
			if (appInfo != null)
			{
				gameSetting.resolution = (int)appInfo.getCpuUsage();
				gameSetting.fps = appInfo.getGpuUsage();
				gameSetting.cpuLevel = appInfo.getCurrentCpuLevel();
				gameSetting.blackScreen = appInfo.isBlackScreenEnabled() ? 1 : 0;
				gameSetting.soundOff = appInfo.isWarningEnabled() ? 1 : 0;
				recommendedPerformance = appInfo.getDefaultCpuLevel();
				featureFlags = appInfo.getAllowedFlag();
			}
			else
			{
				// Missing package data closes the activity, but the defaults are still returned to
				// the caller.
				GssUtil.showToast(getActivity(), R.string.msg_couldnt_get_game_data, Toast.LENGTH_SHORT);
				getActivity().finish();
			}
		}

		return gameSetting;
	}

	/**
	 * The list is rebuilt to move the highlight, and needsGameReload forces a fresh read, so
	 * unsaved edits to the previous game are dropped.
	 */
	private void changeSelectedGame(String packageName)
	{
		if (GssUtil.isAppInstalled(getActivity().getApplicationContext(), packageName))
		{
			this.packageName = packageName;

			populateGameList(this.packageName);
			needsGameReload = true;

			loadGameSettings(this.packageName);
		}
		else
		{
			GameTunerLog.debug(TAG, "changeSelectedGame: isAppInstalled false:" + packageName);
			GssUtil.showToast(getActivity(), R.string.msg_couldnt_get_game_data, Toast.LENGTH_SHORT);
			getActivity().finish();
		}
	}

	private boolean saveSettings()
	{
		// The widgets are copied into gameSetting first, so applyToGameService, which runs only
		// after a successful save, sends exactly what was stored.
		gameSetting.resolution = Controller30View.resolutionSteps[resolutionSeekBar.getProgress()];
		gameSetting.fps = Controller30View.indexToFps(fpsSeekBar.getProgress());
		gameSetting.ingameController = ingamePopupCheckBox.isChecked() ? 1 : 0;
		gameSetting.blackScreen = blackScreenCheckBox.isChecked() ? 1 : 0;
		gameSetting.soundOff = soundSwitch.isChecked() ? 1 : 0;
		gameSetting.cpuLevel = Controller30View.selectCpuLevel(performanceCheckBox.isChecked(), performanceSeekBar.getProgress());
		GameTunerLog.debug(TAG, "save()-" + gameSetting.resolution + "/" + gameSetting.fps + "/" + gameSetting.cpuLevel + "/" + gameSetting.ingameController + "/" + gameSetting.blackScreen+ "/" + gameSetting.soundOff);

		DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
		// Only the in-game controller value goes to the database; the other values reach the
		// service through applyToGameService.
		boolean saved = db.pushCustomSetting(packageName, gameSetting.ingameController);

		// Reports go out only after a successful write. The same six values go to both the report
		// and the analytics event, keyed by packageName and item_id respectively.
		if(saved)
		{
			Map<String, String> eventMap = new HashMap<>();
			eventMap.put("packageName", packageName);
			eventMap.put("dss", "" + gameSetting.resolution);
			eventMap.put("fps", "" + gameSetting.fps);
			eventMap.put("cpuLevel", "" + gameSetting.cpuLevel);
			eventMap.put("ingameController", "" + gameSetting.ingameController);
			eventMap.put("blackScreen", "" + gameSetting.blackScreen);
			eventMap.put("soundOff", "" + gameSetting.soundOff);
			AppListManager.sendReport("GSSV", eventMap);

			Bundle bundleAnal = new Bundle();
			bundleAnal.putString("item_id", packageName);
			bundleAnal.putString("dss", "" + gameSetting.resolution);
			bundleAnal.putString("fps", "" + gameSetting.fps);
			bundleAnal.putString("cpuLevel", "" + gameSetting.cpuLevel);
			bundleAnal.putString("ingameController", "" + gameSetting.ingameController);
			bundleAnal.putString("blackScreen", "" + gameSetting.blackScreen);
			bundleAnal.putString("soundOff", "" + gameSetting.soundOff);
			AnalyticsLogger.logEvent("GameSetting_SettingValues", bundleAnal);
		}

		return saved;
	}

	// Save the User Selection to GameService
	private void applyToGameService()
	{
		GameTunerLog.debug(TAG, "applyToGameService()");
		AppListManager aM = AppListManager.getInstance(getActivity().getApplicationContext());
		// fps is truncated to an int, so 59.9 would become 59. Brightness is passed as -1 on every
		// apply.
		aM.setFps(packageName, (int)gameSetting.fps);
		aM.setBrightness(packageName, -1);
		aM.setPkgData(packageName, gameSetting.resolution, (gameSetting.blackScreen > 0), (gameSetting.soundOff > 0), gameSetting.cpuLevel);

		GameTunerLog.debug(TAG, "applyToGameService()-" + gameSetting.resolution + "/" + gameSetting.fps + "/" + gameSetting.cpuLevel + "/--/" + gameSetting.blackScreen + "/" + gameSetting.soundOff);
		// Terminate target game
		List<String> packages = new ArrayList<>();
		packages.add(packageName);
		// The target game is ended only after the service has received the new values.
		GssUtil.killBackgroundApps(packages, getActivity());
	}
	// endregion

	class GameListAdapter extends AppArrayAdapter<GameItem>
	{
		GameListAdapter(Context context){
			super(context, 0);
		}
		@Override
		public void addAll(Collection<? extends GameItem> items)
		{
			// Sorting after each addAll keeps rows in label order whatever order the service
			// returns.
			super.addAll(items);
			this.sort(new AppEntry.AppLabelComparator());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = View.inflate(getActivity(), R.layout.v3_listitem_edit_game_setting, null);

			GameItem item = this.getItem(position);

			RoundedImageView iconView = (RoundedImageView) convertView.findViewById(R.id.iv_icon);
			TextView titleView = (TextView) convertView.findViewById(R.id.tv_title);

			if (item == null)
			{
				// A missing item is shown as the current package labelled "???" so the row still
				// renders.
				item = new GameItem(new AppEntry(packageName, "???"));
			}
			titleView.setText(item.label);

			Drawable icon = loadIcon(item.packageName);
			iconView.setImageDrawable(icon);

			// Binding the selected row also sets the header title and icon, so the title used in
			// the save toast comes from here.
			if (item.packageName.equals(packageName))
			{
				gameTitleText.setText(item.label);
				selectedIconView.setImageDrawable(icon);
				// selected
				iconView.setAlpha(1.0f);
				titleView.setAlpha(1.0f);
				convertView.findViewById(R.id.bg_game_selected).setVisibility(View.VISIBLE);
			}
			else
			{
				// not selected
				iconView.setAlpha(0.1f);
				titleView.setAlpha(0.3f);
				convertView.findViewById(R.id.bg_game_selected).setVisibility(View.GONE);
			}

			// Rows are recycled, so the listener is replaced on each bind and captures the item
			// now shown. Tapping the game that is already selected does nothing.
			final GameItem clicked = item;
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!clicked.packageName.equals(packageName))
					{
						changeSelectedGame(clicked.packageName);
					}
				}
			});

			return convertView;
		}
	}

	static class GameItem extends AppEntry
	{
		GameItem(AppEntry source)
		{
			super(source.packageName, source.label);
		}
	}
}
