/*
 * A home-screen widget that shows the current performance mode and opens a mode-picking screen
 * when its icon is tapped. updateAppWidget builds each widget's view with two broadcast
 * PendingIntents that target this same provider, one for toggle and one for refresh, and onReceive
 * dispatches on those actions. The static currentMode is written by onReceive, onConnected and
 * updateAppWidget, and the popup opens only while it is non-null. If the game service is not bound
 * when a toggle arrives, the provider registers itself as a callback so onConnected can open the
 * popup later. Other code calls notifyToUpdate to force a redraw.
 */
package com.samsung.android.gametuner.thin.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.samsung.android.gametuner.thin.AppListManager;
import com.samsung.android.gametuner.thin.R;
import com.samsung.android.gametuner.thin.GameTunerLog;
import com.samsung.android.gametuner.thin.activity.SetCustomModeActivity;
import com.samsung.android.gametuner.thin.data.GtDbHelper;

/**
 * Implementation of App Widget functionality.
 */
public class ModeTogglerAppWidget extends AppWidgetProvider implements AppListManager.GameServiceCallback {
    public static final String LOG_TAG = "GSS ModeTogglerAppWidget";

    private static final String ACTION_TOGGLE_GAME_MODE = "com.samsung.android.gametuner.thin.ACTION_TOGGLE_GAME_MODE";
    private static final String ACTION_WIDGET_UPDATE = "com.samsung.android.gametuner.thin.ACTION_WIDGET_UPDATE";

    /**
     * Static so the value outlives a single provider instance, since each broadcast may reach a
     * fresh receiver object. Null means the mode is unknown because the service was not bound at
     * the last read.
     */
    static AppListManager.PerformanceMode currentMode = null;

    static final int LIMIT = 10;

    /**
     * Saved in onReceive because onConnected gets no Context of its own but still needs one to
     * reach AppListManager and start the popup.
     */
    private Context context;
    /**
     * Assigned in onEnabled and cleared in onDisabled.
     */
    private AppListManager appListManager;

    /**
     * Sends an explicit broadcast to this provider with the update action, which onReceive turns
     * into a redraw of every placed widget through updateAll.
     */
    public static void notifyToUpdate(Context context) {
        Intent toggleIntent = new Intent(context, ModeTogglerAppWidget.class);
        toggleIntent.setAction(ACTION_WIDGET_UPDATE);
        context.sendBroadcast(toggleIntent);
    }

    /**
     * To handle broadcasted messages
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        GameTunerLog.debug(LOG_TAG, "onReceive()");

        this.context = context;

        AppListManager alm = AppListManager.getInstance(context.getApplicationContext());
        // When the service is bound, the cached mode is refreshed before the action is handled, so
        // a toggle acts on the current value.
        if (alm.isGameServiceBound()) {
            currentMode = alm.getPerformanceMode();
        } else {
            // A toggle that arrives while the service is unbound is deferred: onConnected will run
            // once the service connects.
            if (intent.getAction().equals(ACTION_TOGGLE_GAME_MODE)) {
                // show the popup once the service is connected
                alm.registerCallback(this);
            }
        }

        if (intent.getAction().equals(ACTION_TOGGLE_GAME_MODE)) {
            GameTunerLog.debug(LOG_TAG, "TOGGLE_MODE");

            // No popup opens while the mode is unknown.
            if (currentMode != null) {
                showModeSelectingPopupActivity(context);
            }
        } else if (intent.getAction().equals(ACTION_WIDGET_UPDATE)) {
            GameTunerLog.debug(LOG_TAG, "WIDGET_UPDATE");
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            updateAll(context, mgr);
        }

        // The base class turns the standard widget broadcasts into calls to onUpdate, onEnabled
        // and onDisabled. The two custom actions pass through it with no further effect.
        super.onReceive(context, intent);
    }

    @Override
    public void onConnected() {
        AppListManager alm = AppListManager.getInstance(context.getApplicationContext());
        // Unregistering first makes each registration produce at most one popup, even if the
        // service reconnects later.
        alm.unregisterCallback(this);

        currentMode = alm.getPerformanceMode();

        // the main intent was 'toggle'
        GameTunerLog.debug(LOG_TAG, "TOGGLE_MODE from AppListManager service connected");

        if (currentMode != null) {
            showModeSelectingPopupActivity(context);
        }
    }

    @Override
    public void onDisconnected() {

    }

    private void showModeSelectingPopupActivity(Context context) {
        Intent intent = new Intent(context, SetCustomModeActivity.class);
        // NEW_TASK is needed because the start comes from a receiver or callback, not from an
        // activity. NO_HISTORY drops the popup once the user leaves it, and MULTIPLE_TASK combined
        // with NEW_TASK starts it in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }

    /**
     * A null manager is replaced with the system one. The ids are then looked up for this provider
     * class, so every widget instance on screen is redrawn, not only one.
     */
    private void updateAll(Context context, AppWidgetManager mgr) {
        if (mgr == null) {
            mgr = AppWidgetManager.getInstance(context);
        }
        ComponentName name = new ComponentName(context, ModeTogglerAppWidget.class);
        int[] appWidgetIds = mgr.getAppWidgetIds(name);
        onUpdate(context, mgr, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;
        // An empty id array leaves every widget untouched.
        for (int i = 0; i < N; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        appListManager = AppListManager.getInstance(context.getApplicationContext());
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        appListManager = null;
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        GameTunerLog.debug(LOG_TAG, "updateAppWidget(): " + appWidgetId);

        // Construct the RemoteViews object
        Intent toggleIntent = new Intent(context, ModeTogglerAppWidget.class);
        toggleIntent.setAction(ACTION_TOGGLE_GAME_MODE);

        // Both PendingIntents use request code 0, but their actions differ, so the system keeps
        // them as two separate intents. FLAG_UPDATE_CURRENT reuses an existing matching
        // PendingIntent and refreshes its extras instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent refreshIntent = new Intent(context, ModeTogglerAppWidget.class);
        refreshIntent.setAction(ACTION_WIDGET_UPDATE);

        PendingIntent pendingIntent_refresh = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mode_toggler_app_widget);
        views.setOnClickPendingIntent(R.id.appwidget_icon, pendingIntent);
        views.setOnClickPendingIntent(R.id.appwidget_refresh, pendingIntent_refresh);

        AppListManager alm = AppListManager.getInstance(context.getApplicationContext());
        // The mode is queried only while the service is bound. Otherwise the branch below draws
        // the grey "unknown" state.
        if (alm.isGameServiceBound()) {
            AppListManager.PerformanceMode allMode = alm.getPerformanceMode();

            // Each known mode maps to its own icon, label and text colour. A mode that matches
            // none of these branches leaves the layout's default icon and text in place.
            if (allMode == AppListManager.PerformanceMode.HIGH) {
                views.setImageViewResource(R.id.appwidget_icon, R.drawable.widget_max_perf);
                views.setTextViewText(R.id.appwidget_text, context.getText(R.string.mode_high));
                views.setTextColor(R.id.appwidget_text, Color.parseColor("#1b8ecc"));
            } else if (allMode == AppListManager.PerformanceMode.MID) {
                views.setImageViewResource(R.id.appwidget_icon, R.drawable.widget_balance);
                views.setTextViewText(R.id.appwidget_text, context.getText(R.string.mode_mid));
                views.setTextColor(R.id.appwidget_text, Color.parseColor("#56a845"));
            } else if (allMode == AppListManager.PerformanceMode.LOW) {
                views.setImageViewResource(R.id.appwidget_icon, R.drawable.widget_savemode);
                views.setTextViewText(R.id.appwidget_text, context.getText(R.string.mode_low));
                views.setTextColor(R.id.appwidget_text, Color.parseColor("#f2bf33"));
            } else if (allMode == AppListManager.PerformanceMode.EXTREME_LOW) {
                views.setImageViewResource(R.id.appwidget_icon, R.drawable.widget_savemode_extreme);
                views.setTextViewText(R.id.appwidget_text, context.getText(R.string.mode_ext_low));
                views.setTextColor(R.id.appwidget_text, Color.parseColor("#e06628"));
            } else if (allMode == AppListManager.PerformanceMode.SMART) {
                views.setImageViewResource(R.id.appwidget_icon, R.drawable.widget_smart);
                views.setTextViewText(R.id.appwidget_text, context.getText(R.string.mode_smart));
                views.setTextColor(R.id.appwidget_text, Color.parseColor("#607d8b"));
            } else if (allMode == AppListManager.PerformanceMode.CUSTOM) {
                views.setImageViewResource(R.id.appwidget_icon, R.drawable.widget_custom);

                SharedPreferences sharedPrefs = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
                // If no custom mode was ever saved, id 1 is used.
                int lastSetCustomId = sharedPrefs.getInt("SP_KEY_LAST_SET_CUSTOM_MODE_ID", 1);

                GtDbHelper gtDbHelper = GtDbHelper.getInstance(context);
                // The saved id picks a custom configuration so its user-given name can be shown.
                // When the lookup yields null, the generic custom label is used instead.
                GtDbHelper.CustomConfigInfo info = gtDbHelper.getCustomConfigList().get(lastSetCustomId);
                if (info != null) {
                    views.setTextViewText(R.id.appwidget_text, info.name);
                } else {
                    views.setTextViewText(R.id.appwidget_text, context.getText(R.string.mode_custom));
                }

                views.setTextColor(R.id.appwidget_text, Color.parseColor("#21a9f5"));
            }

            // The mode is cached here so a later tap can open the popup without asking the service
            // again.
            currentMode = allMode;
        } else {
            views.setImageViewResource(R.id.appwidget_icon, R.drawable.widget_status_unknown);
            views.setTextViewText(R.id.appwidget_text, context.getText(R.string.mode_unknown));
            views.setTextColor(R.id.appwidget_text, Color.parseColor("#9b9b9b"));

            // Clearing the mode keeps taps from opening the popup until a bound read succeeds.
            currentMode = null;
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
