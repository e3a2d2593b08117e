/*
 * Runs a home-screen widget that shows the current performance mode and lets the user pick a new
 * one from a pop-up list. onReceive dispatches on the intent action. updateWidget builds each
 * widget's RemoteViews and wires its clicks back to this receiver: ACTION_MODE_LISTING opens the
 * list, SET_MODE carries the picked row's fill-in extras, and ACTION_WIDGET_CLICK_UPDATE rebinds
 * the service when it is not bound. List rows come from ModeListViewsFactory, which reads the mode
 * and custom id put into the adapter intent. The static listingInProgress and currentMode are
 * shared across receiver instances, and listingInProgress must be set before updateWidget runs
 * because it decides whether the list is shown.
 */
package com.samsung.android.gametuner.thin.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.AppListManager.GameServiceCallback;
import com.samsung.android.gametuner.thin.AppListManager.PerformanceMode;
import com.samsung.android.gametuner.thin.controls.AnalyticsLogger;
import com.samsung.android.gametuner.thin.data.GtDbHelper;
import com.samsung.android.gametuner.thin.data.GtDbHelper.CustomConfigInfo;
import com.samsung.android.gametuner.thin.data.GtDbHelper.GameSetting;
import com.samsung.android.gametuner.thin.Mode;
import com.samsung.android.gametuner.thin.Mode.GameTunerModeComparator;
import com.samsung.android.gametuner.thin.Mode.GameTunerMode;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.GssUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Serves the large widget directly; V3ModeTogglerSmallAppWidget reuses all of it with
 * isSmallWidget set.
 */
public class V3ModeTogglerAppWidget extends AppWidgetProvider implements GameServiceCallback {

	private static final String TAG = "V3ModeTogglerAppWidget";

	/**
	 * Actions and extras for broadcasts this receiver sends to itself. EXTRA_MODE holds a
	 * PerformanceMode ordinal, -1 when the mode is unknown, or -99 from the list's cancel row.
	 */
	public static final String ACTION_WIDGET_UPDATE = "com.samsung.android.gametuner.thin.v3.ACTION_WIDGET_UPDATE";
	public static final String ACTION_WIDGET_CLICK_UPDATE = "com.samsung.android.gametuner.thin.v3.ACTION_WIDGET_CLICK_UPDATE";
	public static final String ACTION_MODE_LISTING = "com.samsung.android.gametuner.thin.v3.ACTION_MODE_LISTING";
	public static final String SET_MODE = "com.samsung.android.gametuner.thin.v3.SET_MODE";
	public static final String EXTRA_MODE = "com.samsung.android.gametuner.thin.v3.EXTRA_MODE";
	public static final String EXTRA_CUSTOM_ID = "com.samsung.android.gametuner.thin.v3.EXTRA_CUSTOM_ID";
	public static final String IS_SMALL_WIDGET = "com.samsung.android.gametuner.thin.v3.IS_SMALL_WIDGET";

	/**
	 * Keys in the private preferences file that this widget shares with the code that writes the
	 * default DSS/DFS values.
	 */
	private static final String SP_FILE = "SP_FILE";
	private static final String SP_KEY_LAST_SET_CUSTOM_MODE_ID = "SP_KEY_LAST_SET_CUSTOM_MODE_ID";
	private static final String SP_KEY_WIDGET_TERMINATION = "SP_KEY_WIDGET_TERMINATION";
	/**
	 * Per-preset defaults read by loadModes to decide whether the HIGH and LOW rows differ enough
	 * from MID to be listed.
	 */
	private static final String SP_KEY_DEFAULT_DSS_HIGH = "sp_key_default_dss_high";
	private static final String SP_KEY_DEFAULT_DSS_MID = "sp_key_default_dss_mid";
	private static final String SP_KEY_DEFAULT_DSS_LOW = "sp_key_default_dss_low";
	private static final String SP_KEY_DEFAULT_DSS_EXT_LOW = "sp_key_default_dss_ext_low";
	private static final String SP_KEY_DEFAULT_DFS_HIGH = "sp_key_default_dfs_high";
	private static final String SP_KEY_DEFAULT_DFS_MID = "sp_key_default_dfs_mid";
	private static final String SP_KEY_DEFAULT_DFS_LOW = "sp_key_default_dfs_low";
	private static final String SP_KEY_DEFAULT_DFS_EXT_LOW = "sp_key_default_dfs_ext_low";

	/**
	 * Set at the start of each onReceive; setMode and onConnected read it, so they only work after
	 * a broadcast has arrived on this instance.
	 */
	private Context appContext;

	/**
	 * Assigned only in onEnabled and onDisabled; the other methods fetch their own local
	 * AppListManager instead of reading this field.
	 */
	private AppListManager modeManager;
	/**
	 * Chooses the layout, the target receiver class for pending intents and the list service; the
	 * small subclass sets it before delegating.
	 */
	protected boolean isSmallWidget = false;

	/**
	 * True only while updateWidget runs for an ACTION_MODE_LISTING click, so just that widget id
	 * is drawn with its list visible.
	 */
	static boolean listingInProgress = false;
	/**
	 * Last mode seen from the service, or null when it is not bound; passed as an ordinal to the
	 * list factory.
	 */
	static PerformanceMode currentMode = null;

	/**
	 * Holds the running custom-mode apply task until onPostExecute clears it.
	 */
	AsyncTask<Void, Void, Void> applyTask;

	/**
	 * Sends ACTION_WIDGET_UPDATE to both providers so large and small widgets refresh together,
	 * whichever of them caused the change.
	 */
	public static void notifyToUpdate(Context context) {
		Intent i = new Intent(context, V3ModeTogglerAppWidget.class);
		i.setAction(ACTION_WIDGET_UPDATE);
		context.sendBroadcast(i);

		// Notify V3ModeTogglerSmallAppWidget as well
		i = new Intent(context, V3ModeTogglerSmallAppWidget.class);
		i.setAction(ACTION_WIDGET_UPDATE);
		context.sendBroadcast(i);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		GameTunerLog.debug(TAG, "onReceive(): " + intent.getAction());

		AnalyticsLogger.initAnalytics(context);

		appContext = context;
		AppListManager modeManager = AppListManager.getInstance(context.getApplicationContext());
		if (modeManager.isGameServiceBound()) {
			currentMode = modeManager.getPerformanceMode();
			if (intent.getAction().equals(ACTION_WIDGET_UPDATE)) {
				GameTunerLog.debug(TAG, "ACTION_UPDATE");
				listingInProgress = false;
				updateAllWidgets(context, AppWidgetManager.getInstance(context));
			}
			else if (intent.getAction().equals(ACTION_MODE_LISTING)) {
				GameTunerLog.debug(TAG, "ACTION_LISTING");
				// The flag is raised only around this single update, so later refreshes draw the
				// list hidden again.
				int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				listingInProgress = true;
				updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
				listingInProgress = false;
			}
			else if (intent.getAction().equals(SET_MODE)) {
				GameTunerLog.debug(TAG, "SET_MODE");

				// The custom id defaults to 1, matching the default used for the saved last custom
				// id.
				int modePosition = intent.getIntExtra(EXTRA_MODE, 0);
				int customPosition = intent.getIntExtra(EXTRA_CUSTOM_ID, 1);
				GameTunerLog.debug(TAG, "SET_MODE modeId: " + modePosition);
				GameTunerLog.debug(TAG, "SET_MODE customId: " + customPosition);
				// Rejects out-of-range positions. For example, the cancel row sends -99, which
				// fails this check, so the code skips setMode and only closes the list through the
				// refresh below.
				if (modePosition >= 0 && PerformanceMode.values().length > modePosition) {
					setMode(PerformanceMode.values()[modePosition], customPosition);
				}
				listingInProgress = false;
				// Refreshes both widget sizes with listingInProgress false, which hides the list
				// and shows the new mode.
				notifyToUpdate(context);
			}
		}
		else {
			GameTunerLog.debug(TAG, "isServiceConnected FAIL. retry to connect to Service.");
			if (intent.getAction().equals(ACTION_WIDGET_UPDATE)) {
				GameTunerLog.debug(TAG, "ACTION_UPDATE");
				listingInProgress = false;
				updateAllWidgets(context, AppWidgetManager.getInstance(context));
			}
			else if (intent.getAction().equals(ACTION_WIDGET_CLICK_UPDATE)) {
				GameTunerLog.debug(TAG, "ACTION_CLICK_UPDATE");
				// Starts a rebind, then redraws so the widgets show the loading icon until a later
				// refresh finds the service bound.
				modeManager.bindGameService();
				GameTunerLog.debug(TAG, "isServiceConnected reBind");
				listingInProgress = false;
				// Update all widgets to change loading icon
				updateAllWidgets(context, AppWidgetManager.getInstance(context));
			}
		}

		super.onReceive(context, intent);
	}

	@Override
	public void onConnected() {
		AppListManager modeManager = AppListManager.getInstance(appContext.getApplicationContext());
		modeManager.unregisterCallback(this);
		currentMode = modeManager.getPerformanceMode();
		GameTunerLog.debug(TAG, "TOGGLE_MODE from AppListManager service connected");
	}

	@Override
	public void onDisconnected() {
		// Do nothing
	}

	@Override
	public void onEnabled(Context context) {
		GameTunerLog.debug(TAG, "onEnabled()");
		modeManager = AppListManager.getInstance(context.getApplicationContext());
	}

	@Override
	public void onDisabled(Context context) {
		GameTunerLog.debug(TAG, "onDisabled()");
		modeManager = null;
	}

	/**
	 * A null manager is replaced with the system one. Only widgets of this provider's own size are
	 * collected, because the component class follows isSmallWidget.
	 */
	private void updateAllWidgets(Context context, AppWidgetManager manager) {
		GameTunerLog.debug(TAG, "updateAll()");
		if(manager == null) {
			manager = AppWidgetManager.getInstance(context);
		}
		ComponentName myComponent = new ComponentName(context,
				(isSmallWidget ? V3ModeTogglerSmallAppWidget.class : V3ModeTogglerAppWidget.class));
		int[] appWidgetIds = manager.getAppWidgetIds(myComponent);
		this.onUpdate(context, manager, appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		GameTunerLog.debug(TAG, "onUpdate()");
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, appWidgetId);
		}
	}

	/**
	 * Builds the full view for one widget id: icon and label, the click action for the current
	 * service state, the mode list adapter, and the list row click template. It then pushes all of
	 * it in a single updateAppWidget call.
	 */
	private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		GameTunerLog.debug(TAG, "updateAppWidget(): " + appWidgetId + "\tisSmallWidget: " + isSmallWidget);

		Intent listingIntent = new Intent(context,
				(isSmallWidget ? V3ModeTogglerSmallAppWidget.class : V3ModeTogglerAppWidget.class));
		listingIntent.setAction(ACTION_MODE_LISTING);
		listingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Intent matching ignores extras, so without distinct data all widgets would share one
		// PendingIntent (request code 0). FLAG_UPDATE_CURRENT would then overwrite the widget id
		// of the others.
		listingIntent.setData(Uri.parse(listingIntent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent pendingListingIntent = PendingIntent.getBroadcast(context, 0, listingIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		int layoutResId = R.layout.v3_mode_widget;
		if (isSmallWidget) {
			layoutResId = R.layout.v3_mode_widget_small;
		}

		GameTunerLog.debug(TAG, "Using layoutId: " + layoutResId);
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutResId);
		final SharedPreferences sharedPref = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
		// Last custom mode id applied from the widget, defaulting to 1; it labels the CUSTOM state
		// and highlights the matching list row.
		int customId = sharedPref.getInt(SP_KEY_LAST_SET_CUSTOM_MODE_ID, 1);

		AppListManager modeManager = AppListManager.getInstance(context.getApplicationContext());
		if (modeManager.isGameServiceBound()) {
			views.setOnClickPendingIntent(R.id.appwidget_icon, pendingListingIntent);

			PerformanceMode myMode = modeManager.getPerformanceMode();

			views.setImageViewResource(R.id.appwidget_icon, getModeIcon(myMode));
			views.setTextViewText(R.id.appwidget_text, context.getText(getModeLabel(myMode)));

			if (myMode == PerformanceMode.CUSTOM) {
				// The custom config entry is looked up by the saved id; when no entry matches, the
				// generic custom label is used.
				CustomConfigInfo entry = GtDbHelper.getInstance(context).getCustomConfigList().get(customId);
				if (entry != null) {
					views.setTextViewText(R.id.appwidget_text, entry.name);
				}
				else {
					views.setTextViewText(R.id.appwidget_text, context.getText(R.string.mode_custom));
				}
			}

			// Update Global state
			currentMode = myMode;
		}
		else {
			// Unbound state: loading icon, unknown label, and a click that asks for a rebind
			// instead of opening the list.
			views.setImageViewResource(R.id.appwidget_icon, R.drawable.v3_widget_loading);
			views.setTextViewText(R.id.appwidget_text, context.getText(R.string.mode_unknown));

			// Update Global state
			currentMode = null;

			Intent updateIntent = new Intent(context,
					(isSmallWidget ? V3ModeTogglerSmallAppWidget.class : V3ModeTogglerAppWidget.class));
			updateIntent.setAction(ACTION_WIDGET_CLICK_UPDATE);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, 0, updateIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.appwidget_icon, pendingUpdateIntent);
		}

		// Only a listing update draws the list visible; every other update hides it.
		views.setViewVisibility(R.id.rl_list, (listingInProgress ? View.VISIBLE : View.GONE));

		Class<? extends RemoteViewsService> service = (isSmallWidget ? ModeListSmallService.class : ModeListService.class);
		Intent svcIntent = new Intent(context, service);
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The factory turns any negative mode into null, so no row is highlighted while the mode
		// is unknown.
		if (currentMode == null) {
			svcIntent.putExtra(EXTRA_MODE, -1);
		}
		else {
			svcIntent.putExtra(EXTRA_MODE, currentMode.ordinal());
		}
		svcIntent.putExtra(EXTRA_CUSTOM_ID, customId);
		// Random extra keeps each adapter intent distinct
		svcIntent.putExtra("random", new Random().nextInt());
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		// List rows are produced by ModeListViewsFactory inside the chosen service, built from the
		// extras above.
		views.setRemoteAdapter(R.id.lv_modes, svcIntent);

		Intent clickIntent = new Intent(context,
				(isSmallWidget ? V3ModeTogglerSmallAppWidget.class : V3ModeTogglerAppWidget.class));
		clickIntent.setAction(SET_MODE);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, clickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Each row's fill-in intent adds EXTRA_MODE and EXTRA_CUSTOM_ID to this SET_MODE
		// broadcast, which onReceive then reads.
		views.setPendingIntentTemplate(R.id.lv_modes, clickPendingIntentTemplate);

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Any mode without a case keeps the custom drawable.
	 */
	private int getModeIcon(PerformanceMode modeType) {
		int iconId = R.drawable.v3_widget_custom;
		switch (modeType) {
		case EXTREME_LOW:
			iconId = R.drawable.v3_widget_mps;
			break;
		case LOW:
			iconId = R.drawable.v3_widget_bps;
			break;
		case MID:
			iconId = R.drawable.v3_widget_bq;
			break;
		case HIGH:
			iconId = R.drawable.v3_widget_mq;
			break;
		case CUSTOM:
			iconId = R.drawable.v3_widget_custom;
			break;
		case SMART:
			iconId = R.drawable.v3_widget_smart;
			break;
		}
		return iconId;
	}

	/**
	 * Any mode without a case gets the unknown label.
	 */
	private int getModeLabel(PerformanceMode modeType) {
		int labelId;
		switch (modeType) {
		case EXTREME_LOW:
			labelId = R.string.mode_ext_low;
			break;
		case LOW:
			labelId = R.string.mode_low;
			break;
		case MID:
			labelId = R.string.mode_mid;
			break;
		case HIGH:
			labelId = R.string.mode_high;
			break;
		case CUSTOM:
			labelId = R.string.mode_custom;
			break;
		case SMART:
			labelId = R.string.mode_smart;
			break;
		default:
			labelId = R.string.mode_unknown;
			break;
		}
		return labelId;
	}

	/**
	 * Marks the intent as coming from the large widget before the factory reads it, so rows use
	 * the large layout.
	 */
	public static class ModeListService extends RemoteViewsService {
		@Override
		public RemoteViewsFactory onGetViewFactory(Intent intent) {
			GameTunerLog.debug(TAG, "ModeListService.onGetViewFactory()");
			intent.putExtra(IS_SMALL_WIDGET, false);
			return new ModeListViewsFactory(this.getApplicationContext(), intent);
		}
	}

	/**
	 * Same as ModeListService but marks the intent as small, so rows use the small layout.
	 */
	public static class ModeListSmallService extends RemoteViewsService {
		@Override
		public RemoteViewsFactory onGetViewFactory(Intent intent) {
			GameTunerLog.debug(TAG, "ModeListSmallService.onGetViewFactory()");
			intent.putExtra(IS_SMALL_WIDGET, true);
			return new ModeListViewsFactory(this.getApplicationContext(), intent);
		}
	}

	/**
	 * Supplies the list rows. Position 0 is always a cancel row, and position n shows modes[n -
	 * 1], so the list has one more row than there are modes.
	 */
	static class ModeListViewsFactory implements RemoteViewsService.RemoteViewsFactory {

		private List<GameTunerMode> modes = new ArrayList<>();
		private Context context;
		private PerformanceMode currentMode;
		private int customModeId;
		private boolean isSmallWidget;

		/**
		 * Indexed high, mid, low, extreme low; loadModes overwrites them from preferences each
		 * time it runs.
		 */
		private int[] defaultDssValues = { -1, -1, -1, -1 };
		private int[] defaultDfsValues = { 60, 60, 30, 30 };

		public ModeListViewsFactory(Context context, Intent intent) {
			GameTunerLog.debug(TAG, "ModeListViewsFactory()");
			this.context = context;

			isSmallWidget = intent.getBooleanExtra(IS_SMALL_WIDGET, false);
			// A missing extra defaults to 1 and values above 5 are clamped to 5. For example, 7
			// becomes 5 and -1 becomes null.
			int modeIndex = intent.getIntExtra(EXTRA_MODE, 1);
			modeIndex = (modeIndex > 5 ? 5 : modeIndex);
			if (modeIndex < 0) {
				currentMode = null;
			}
			else {
				currentMode = PerformanceMode.values()[modeIndex];
			}
			customModeId = intent.getIntExtra(EXTRA_CUSTOM_ID, 1);

			GameTunerLog.debug(TAG, "currentMode: " + currentMode + ", customModeId: " + customModeId);
		}

		@Override
		public void onCreate() {
			GameTunerLog.debug(TAG, "ModeListViewsFactory.onCreate()");
			loadModes();
		}

		/**
		 * HIGH is listed only if multi-resolution is available or its DSS/DFS defaults differ from
		 * MID, and LOW under the same test. For example, with DSS all -1 and DFS 60, 60, 30, 30,
		 * HIGH is dropped (it matches MID) but LOW stays (30 vs 60). MID, EXTREME_LOW and SMART
		 * are always added.
		 */
		void loadModes() {
			modes.clear();

			final SharedPreferences sharedPref = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);

			defaultDssValues[0] = sharedPref.getInt(SP_KEY_DEFAULT_DSS_HIGH, -1);
			defaultDssValues[1] = sharedPref.getInt(SP_KEY_DEFAULT_DSS_MID, -1);
			defaultDssValues[2] = sharedPref.getInt(SP_KEY_DEFAULT_DSS_LOW, -1);
			defaultDssValues[3] = sharedPref.getInt(SP_KEY_DEFAULT_DSS_EXT_LOW, -1);

			defaultDfsValues[0] = sharedPref.getInt(SP_KEY_DEFAULT_DFS_HIGH, 60);
			defaultDfsValues[1] = sharedPref.getInt(SP_KEY_DEFAULT_DFS_MID, 60);
			defaultDfsValues[2] = sharedPref.getInt(SP_KEY_DEFAULT_DFS_LOW, 30);
			defaultDfsValues[3] = sharedPref.getInt(SP_KEY_DEFAULT_DFS_EXT_LOW, 30);

			boolean isResAvailable = sharedPref.getBoolean("sp_key_multi_resolution_availability", false);

			if (isResAvailable || defaultDssValues[0] != defaultDssValues[1] || defaultDfsValues[0] != defaultDfsValues[1]) {
				modes.add(new GameTunerMode(PerformanceMode.HIGH));
			}
			modes.add(new GameTunerMode(PerformanceMode.MID));
			if (isResAvailable || defaultDssValues[2] != defaultDssValues[1] || defaultDfsValues[2] != defaultDfsValues[1]) {
				modes.add(new GameTunerMode(PerformanceMode.LOW));
			}
			modes.add(new GameTunerMode(PerformanceMode.EXTREME_LOW));
			modes.add(new GameTunerMode(PerformanceMode.SMART));

			// Each saved custom config is added as its own row, carrying its id and name.
			for (CustomConfigInfo entry : GtDbHelper.getInstance(context).getCustomConfigList().values()) {
				modes.add(new GameTunerMode(entry.id, entry.name, entry.description));
			}

			// Presets and custom entries are mixed, then ordered by GameTunerModeComparator in
			// ascending order.
			Collections.sort(modes, new GameTunerModeComparator(GameTunerModeComparator.MODE.ASC));
		}

		@Override
		public void onDataSetChanged() {
			GameTunerLog.debug(TAG, "ModeListViewsFactory.onDataSetChanged()");
			loadModes();
		}

		@Override
		public int getCount() {
			// The extra row is the cancel row at position 0.
			return modes.size() + 1;
		}

		@Override
		public void onDestroy() {
			modes.clear();
		}

		@Override
		@TargetApi(23)
		public RemoteViews getViewAt(int position) {
			GameTunerLog.debug(TAG, "ModeListViewsFactory.getViewAt()" + "\tisSmallWidget: " + isSmallWidget);

			int layoutResId = R.layout.v3_listitem_mode_widget;
			if (isSmallWidget) {
				layoutResId = R.layout.v3_listitem_mode_widget_small;
			}

			GameTunerLog.debug(TAG, "Using layoutId: " + layoutResId);
			RemoteViews row = new RemoteViews(context.getPackageName(), layoutResId);
			if (position == 0) {

				row.setViewVisibility(R.id.iv_cancel, View.VISIBLE);
				row.setViewVisibility(R.id.tv_text, View.GONE);

				// Cancel listing. Make dummy item.
				Bundle extras = new Bundle();
				// -99 is outside the PerformanceMode range, so SET_MODE ignores it and only closes the
				// list.
				extras.putInt(EXTRA_MODE, -99);
				Intent fillInIntent = new Intent();
				fillInIntent.putExtras(extras);
				row.setOnClickFillInIntent(R.id.iv_cancel, fillInIntent);
			}
			else {
				row.setViewVisibility(R.id.iv_cancel, View.GONE);
				row.setViewVisibility(R.id.tv_text, View.VISIBLE);

				// Shifts by one to skip the cancel row.
				GameTunerMode item = modes.get(position - 1);

				if (item.isPresetMode) {
					row.setTextViewText(R.id.tv_text, context.getString(Mode.getModeNameStrId(item.mode)));
				}
				else {
					row.setTextViewText(R.id.tv_text, item.customModeName);
				}

				// Rows are dimmed by default. The current mode's row is white, but for CUSTOM only
				// the row whose custom id matches the last applied one turns white.
				int textColor = context.getColor(R.color.v3_white_50);
				if (currentMode != null && item.mode == currentMode) {
					if (currentMode == PerformanceMode.CUSTOM) {
						if (customModeId == item.customModeId) {
							textColor = context.getColor(R.color.white);
						}
					}
					else {
						textColor = context.getColor(R.color.white);
					}
				}
				row.setTextColor(R.id.tv_text, textColor);

				Bundle extras = new Bundle();
				// SET_MODE indexes PerformanceMode.values() with this ordinal, and custom rows
				// also carry their config id.
				extras.putInt(EXTRA_MODE, item.mode.ordinal());
				extras.putInt(EXTRA_CUSTOM_ID, item.customModeId);
				Intent fillInIntent = new Intent();
				fillInIntent.putExtras(extras);
				row.setOnClickFillInIntent(R.id.tv_text, fillInIntent);
			}

			return row;
		}

		@Override
		public RemoteViews getLoadingView() {
			return (new RemoteViews(context.getPackageName(), R.layout.v3_widget_loading_view));
		}

		@Override
		public int getViewTypeCount() {
			return (1);
		}

		@Override
		public long getItemId(int position) {
			return (position);
		}

		@Override
		public boolean hasStableIds() {
			return (true);
		}
	}

	/**
	 * Saves the id first so the widget label and highlight follow at once. Each package's stored
	 * custom settings are then pushed to the service on a background thread.
	 */
	public void applyCustomModeAsync(final Context context, final AppListManager modeManager, final int customModeId) {
		SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
		sp.edit().putInt(SP_KEY_LAST_SET_CUSTOM_MODE_ID, customModeId).apply();

		applyTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				HashMap<String, GameSetting> customModeSettings = GtDbHelper.getInstance(context).getCustomGameSettings(customModeId);

				// Services at version 4.8 and later take the full per-app settings. Older ones
				// take only resolution, frame rate and brightness.
				if (modeManager.loadGameServiceVersion() >= 4.8F) {
					for (GameSetting modeSettings : customModeSettings.values()) {
						String packageName = modeSettings.pkgName;
						modeManager.setFps(packageName, (int) modeSettings.fps);
						modeManager.setPkgData(packageName, modeSettings.dss, modeSettings.textureQuality, modeSettings.colorFormat,
								modeSettings.blackScreen > 0, modeSettings.soundOff > 0, modeSettings.ingamePopup == 1,
								modeSettings.odtc, modeSettings.adfs, modeSettings.cpuLevel, modeSettings.gpuLevel);
						// Cancellation is checked only after a package is fully applied, so a
						// cancelled run stops at a package boundary.
						if (isCancelled()) {
							GameTunerLog.debug(TAG, "Applying Custom mode canceled");
							break;
						}
					}
				}
				else {
					for (GameSetting modeSettings : customModeSettings.values()) {
						String packageName = modeSettings.pkgName;
						modeManager.setGameValues(packageName, modeSettings.dss, (int) modeSettings.fps, modeSettings.brightness);
						if (isCancelled()) {
							GameTunerLog.debug(TAG, "Applying Custom mode canceled");
							break;
						}
					}
				}

				return null;
			}

			protected void onPostExecute(Void object) {
				super.onPostExecute(object);
				// Clears the field so no finished task stays referenced.
				applyTask = null;
			}
		};
		applyTask.execute();
	}

	/**
	 * Changes mode only when the service reports at least one game; otherwise it only shows a
	 * toast. The termination preference defaults to true and is passed to the service.
	 */
	private void setMode(PerformanceMode newMode, int customModeId) {
		AppListManager modeManager = AppListManager.getInstance(appContext.getApplicationContext());
		List<String> gameList = modeManager.getGameList();
		if (gameList != null && gameList.size() >= 1) {
			SharedPreferences sharedPref = appContext.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
			boolean terminateApps = sharedPref.getBoolean(SP_KEY_WIDGET_TERMINATION, true);
			if (newMode == PerformanceMode.CUSTOM) {
				AnalyticsLogger.logEvent("ModeWidget_Custom", null);
				// When the service is bound and keeps its own custom config store, the widget's id
				// is mapped to the service-side id and applied in one call. Otherwise the code
				// switches to CUSTOM and then pushes the per-app settings asynchronously.
				if (modeManager.isGameServiceBound() && modeManager.hasGameModeCustomConfigDb()) {
					int savedId = GtDbHelper.getInstance(appContext).getIdInGameMode(customModeId);
					// A return above 0 counts as success; the result is only logged.
					boolean result = modeManager.setMode(PerformanceMode.CUSTOM, savedId, terminateApps) > 0;
					GameTunerLog.debug(TAG, "setModeWithJson()-result: " + result);
					sharedPref.edit().putInt(SP_KEY_LAST_SET_CUSTOM_MODE_ID, customModeId).apply();
				}
				else {
					modeManager.setMode(PerformanceMode.CUSTOM, terminateApps);
					applyCustomModeAsync(appContext, modeManager, customModeId);
				}
			}
			else {
				Bundle bundle = new Bundle();
				bundle.putString("mode", newMode.toString());
				AnalyticsLogger.logEvent("ModeWidget_Preset", bundle);
				modeManager.setMode(newMode, terminateApps);
			}
			// Runs after either a preset or a custom change, so mode listeners are told about
			// both.
			Mode.getInstance().onModeChanged(appContext);
		}
		else {
			GssUtil.showToast(appContext, R.string.text_no_game_cannot_change_mode, Toast.LENGTH_LONG);
		}
	}
}
