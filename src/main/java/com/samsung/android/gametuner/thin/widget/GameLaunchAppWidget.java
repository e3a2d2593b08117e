/*
 * A home-screen widget whose single button sends a broadcast with a custom action back to this
 * provider. onUpdate attaches that click intent to every widget id it is given. onReceive catches
 * the action, reports an event and opens the quick-launch activity as a new task.
 */
package com.samsung.android.gametuner.thin.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.activity.V3QuickLaunchActivity;

public class GameLaunchAppWidget extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("show_game_list_popup")) {
			GameTunerLog.debug("GSS GameLaunchAppWidget","SHOW_GAME_LIST_POPUP");
			showGameListPopup(context);
		}
		// Still called for every intent, so the standard widget broadcasts keep reaching onUpdate.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
								 int appWidgetId) {
		GameTunerLog.debug("GSS GameLaunchAppWidget","updateAppWidget(): " + appWidgetId);

		// App Widget Button click..
		Intent buttonIntent = new Intent(context, GameLaunchAppWidget.class);
		buttonIntent.setAction("show_game_list_popup");
		// With request code 0 and FLAG_UPDATE_CURRENT, every widget instance shares one
		// PendingIntent, which is fine because the intent carries no per-widget data.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews updateView = new RemoteViews(context.getPackageName(), R.layout.v3_game_launch_app_widget);
		updateView.setOnClickPendingIntent(R.id.rl_game_launch, pendingIntent);
		appWidgetManager.updateAppWidget(appWidgetId, updateView);
	}

	private void showGameListPopup(Context context) {
		AppListManager.sendReport("GFOP", null);
		Intent intent = new Intent(context, V3QuickLaunchActivity.class);
		// NEW_TASK is required because a receiver's Context is not an activity, and NO_HISTORY
		// keeps the popup out of the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		context.startActivity(intent);
	}
}
