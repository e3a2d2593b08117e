/*
 * Shows in-game notifications for the game being played: a no-clear controller with a settings
 * button and an optional black-screen button, and a heat warning when the game's current CPU level
 * is above its default. The nested InGamePopupReceiver takes "gametuner.thin.GameKeyEventListener"
 * broadcasts. It handles a black-screen click right there and forwards anything else, with its
 * extras, to the service. onStartCommand checks the action, service binding, CUSTOM performance
 * mode and package; then "startKeyListener" posts notifications, and "stopKeyListener" cancels
 * them and stops. The builders rely on context, currentPackage, notificationManager and
 * preferences, which only onStartCommand sets, so it must run before them.
 */
package com.samsung.android.gametuner.thin;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.samsung.android.gametuner.thin.activity.GameSettingActivity;
import com.samsung.android.gametuner.thin.controls.AnalyticsLogger;
import com.samsung.android.gametuner.thin.controls.DatabaseHelper;

public class InGamePopupService extends Service {
    /**
     * Not final, and the nested receiver also uses it for its log lines.
     */
    private static String TAG = "InGamePopupService";

    // Notification ids
    private static final int PERFORMANCE_INFO = 1357;
    /**
     * Fixed ids, so posting again replaces the notification in place, and cancel needs no per-game
     * id.
     */
    private static final int PERFORMANCE_WARNING_HEAT = 1360;

    // Notification channel ids for Oreo
    private static final String NOTI_CHANNEL_ID_INGAME_CONTROLLER = "GameTuner_InGameController";
    /**
     * Channel ids for API 26 and up; each builder creates its channel before building.
     */
    private static final String NOTI_CHANNEL_ID_WARNING_HEAT = "GameTuner_WarningHeat";
    private static final String NOTI_CHANNEL_ID_FOREGROUND_SERVICE = "GameTuner_ForegroundService";

    /**
     * Application context, set on each start command that gets past the null-intent check.
     */
    private Context context = null;
    /**
     * Kept across start commands: an intent without a "package" extra keeps acting on the package
     * from an earlier one.
     */
    private String currentPackage = null;
    /**
     * Cleared in onDestroy; the two cancel helpers check it for null.
     */
    private NotificationManager notificationManager = null;
    /**
     * Read by isFeatureAvailable; null until onStartCommand sets it.
     */
    private SharedPreferences preferences = null;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only, never bound, so there is no binder.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, destroyPopupTunerNotification and destroyWarningHeatNotification do nothing.
        notificationManager = null;

        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before every early return, because a service started through startForegroundService
        // must call startForeground soon after starting, and the receiver starts it that way on
        // API 26 and up. The start id doubles as the notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // API 26
            Notification notification = createForegroundNotification();
            startForeground(startId, notification);
        }

        if (intent == null) {
            // A null intent carries no command, so nothing else runs.
            return START_NOT_STICKY;
        }

        context = getApplicationContext();
        if (context == null) {
            GameTunerLog.error(TAG,"mContext is null.");
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            // Any other non-null action stops the service, and a null action is let through. Case
            // is ignored.
            if (intent.getAction() != null && !intent.getAction().equalsIgnoreCase("gametuner.thin.GameKeyEventListener")) {
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
        } catch (NullPointerException e) {
            GameTunerLog.info(TAG,"NullPointerException" + e);
        }

        // Null extras skip the command block below and still return START_REDELIVER_INTENT.
        Bundle receivedData = intent.getExtras();

        AppListManager manager = AppListManager.getInstance(context);
        preferences = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        // These three fields must be set before any branch below posts or cancels a notification.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Together with the next check, commands go ahead only when the game service is bound and
        // the mode is CUSTOM. Either failure stops the service and removes both notifications.
        if (manager.isGameServiceBound() && manager.getPerformanceMode() != AppListManager.PerformanceMode.CUSTOM) {
            GameTunerLog.error(TAG, "onStartCommand, onHandleIntent not CUSTOM return");
            stopForeground(true);
            stopSelf();
            destroyPopupTunerNotification(currentPackage);
            destroyWarningHeatNotification(currentPackage);
            return START_NOT_STICKY;
        }

        if (!manager.isGameServiceBound()) {
            GameTunerLog.error(TAG, "IGameService not connected yet.");
            stopForeground(true);
            stopSelf();
            destroyPopupTunerNotification(currentPackage);
            destroyWarningHeatNotification(currentPackage);
            return START_NOT_STICKY;
        }

        do {
            if (receivedData != null) {
                String action = receivedData.getString("action");

                // A missing "package" extra leaves the previous value in place.
                if (receivedData.getString("package") != null) {
                    currentPackage = receivedData.getString("package");
                }
                // Reached when neither this intent nor an earlier one named a package.
                if (currentPackage == null) {
                    GameTunerLog.error(TAG, "Not found playing game package.");
                    stopForeground(true);
                    stopSelf();
                    destroyPopupTunerNotification(currentPackage);
                    destroyWarningHeatNotification(currentPackage);
                    return START_NOT_STICKY;
                }

                GameTunerLog.info(TAG, "onReceive, intent= " + receivedData.toString()
                        + ", action=" + action
                        + ", package=" + currentPackage
                        + "isMacroReplayDone="+receivedData.getBoolean("isMacroReplayDone", false)
                    );

                // Evaluated for every action, stopKeyListener included, so a database lookup and
                // possibly a game list sync happen first.
                final boolean isGameLaunchPopupEnabled = isGameLaunchPopupEnabled(context, currentPackage) ;

                if ("startKeyListener".equalsIgnoreCase(action)) {
                    // The heat warning is checked first and does not depend on the popup setting.
                    // The controller is posted only when the game's custom setting enables it.
                    checkAndCreateWarningHeatNotification(currentPackage);

                    if (isGameLaunchPopupEnabled)
                        createPopupTunerNotification(currentPackage);
                } else if ("stopKeyListener".equalsIgnoreCase(action)) {
                    // Cancels both notifications and stops; other actions fall through with no
                    // change.
                    stopForeground(true);
                    stopSelf();
                    destroyPopupTunerNotification(currentPackage);
                    destroyWarningHeatNotification(currentPackage);
                }
            }
            // START_REDELIVER_INTENT asks the system to restart the service with the last intent
            // if its process is killed.
            return START_REDELIVER_INTENT;
        } while (false);
    }

    /**
     * Channel with IMPORTANCE_MIN for the notification that keeps the service in the foreground.
     * Creating an existing channel id again does not add a second channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private Notification createForegroundNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel nc = new NotificationChannel(NOTI_CHANNEL_ID_FOREGROUND_SERVICE, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);

        if (nm != null) nm.createNotificationChannel(nc);
        Notification notification = new Notification.Builder(this)
                .setDefaults(Notification.FLAG_FOREGROUND_SERVICE)
                .setContentTitle("InGamePopupService")
                .setSmallIcon(R.drawable.v3_icon)
                .setContentIntent(null)
                .setChannelId(NOTI_CHANNEL_ID_FOREGROUND_SERVICE)
                .build();

        return notification;
    }

    /**
     * Exceptions while building or posting are only logged, so a failure leaves no controller
     * shown but does not stop the service.
     */
    private void createPopupTunerNotification(String currentPackage) {
        GameTunerLog.info(TAG, "createPopupTunerNotification: Current Package = " + currentPackage);
        try {
            // Create and issue a new notification
            notificationManager.notify(PERFORMANCE_INFO, buildPopupNotification());
        } catch (Exception e) {
            GameTunerLog.error(TAG, "createPopupTunerNotification: create error!! \n" + e);
        }
    }

    /**
     * Uses the Oreo builder on API 26 and up. Below that it builds the same two layouts inline,
     * except that the black-screen broadcast names only an action, not a target class.
     */
    private Notification buildPopupNotification() {
        Notification noti;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // API 26
            noti = buildPopupNotificationOreo();
        } else {
            Intent intentSetting = createSettingsIntent();

            Intent intentBlackScreen = new Intent();
            intentBlackScreen.setAction("gametuner.thin.GameKeyEventListener");
            // The black-screen state is copied in when the notification is built, and the receiver
            // reads this copy on click, not the live value.
            intentBlackScreen.putExtra("extra_value_blackscreen", isBlackScreenEnabled());

            // FLAG_UPDATE_CURRENT lets a rebuild refresh the extras of an existing matching
            // PendingIntent, so a new package or black-screen state takes effect.
            PendingIntent settingIntentPending = PendingIntent.getActivity(context, 0, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent blackScreenIntentPending = PendingIntent.getBroadcast(context, 0, intentBlackScreen, PendingIntent.FLAG_UPDATE_CURRENT);

            // Collapsed and expanded layouts get the same click targets, so both sizes behave
            // alike.
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.v3_notification_ingame_settings);
            RemoteViews expandRemoteViews = new RemoteViews(getPackageName(), R.layout.v3_notification_ingame_settings_expanded);
            remoteViews.setOnClickPendingIntent(R.id.iv_button_more_settings,
                    settingIntentPending);
            expandRemoteViews.setOnClickPendingIntent(R.id.iv_button_more_settings,
                    settingIntentPending);

            // The black-screen button is shown and wired only when isFeatureAvailable passes;
            // otherwise it is hidden with GONE.
            if(isFeatureAvailable()){
                remoteViews.setViewVisibility(R.id.iv_button_black_screen, View.VISIBLE);
                expandRemoteViews.setViewVisibility(R.id.iv_button_black_screen, View.VISIBLE);

                remoteViews.setOnClickPendingIntent(R.id.iv_button_black_screen,
                        blackScreenIntentPending);
                expandRemoteViews.setOnClickPendingIntent(R.id.iv_button_black_screen,
                        blackScreenIntentPending);
            }else {
                remoteViews.setViewVisibility(R.id.iv_button_black_screen, View.GONE);
                expandRemoteViews.setViewVisibility(R.id.iv_button_black_screen, View.GONE);
            }

            Notification.Builder builder = new Notification.Builder(context);

            builder.setDefaults(0)
                    .setSmallIcon(R.drawable.v3_icon)
                    .setAutoCancel(false);
            // A separate big content view exists from API 24; older versions show only the
            // collapsed layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setCustomBigContentView(expandRemoteViews)
                        .setCustomContentView(remoteViews);
            } else {
                builder.setContent(remoteViews);
            }
            noti = builder.build();
            // The assignment replaces every flag the builder set with FLAG_NO_CLEAR alone, which
            // keeps the user from clearing the notification.
            noti.flags = Notification.FLAG_NO_CLEAR;
        }

        return noti;
    }

    private Intent createSettingsIntent(){
        // Opens GameSettingActivity for the current package. NEW_TASK lets it start outside an
        // activity context, and CLEAR_TOP removes activities above an existing instance in the
        // task.
        Intent intentSetting = new Intent(context, GameSettingActivity.class);
        intentSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentSetting.putExtra("PACKAGE_NAME", currentPackage);

        // APP_NAME stays null if the package is not installed; the error is only printed.
        String appName = null;
        try {
            appName = context.getPackageManager().getPackageInfo(currentPackage, 0).applicationInfo.loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        intentSetting.putExtra("APP_NAME", appName);
        return intentSetting;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification buildPopupNotificationOreo() {
        // Create channel
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTI_CHANNEL_ID_INGAME_CONTROLLER,
                context.getString(R.string.text_custom_popup),
                NotificationManager.IMPORTANCE_LOW
        );
        // The channel is created on each build, with IMPORTANCE_LOW and a name from
        // text_custom_popup.
        notificationManager.createNotificationChannel(notificationChannel);

        Intent intentSetting = createSettingsIntent();

        // The black screen click is delivered explicitly to InGamePopupReceiver.
        Intent intentBlackScreen = new Intent();
        intentBlackScreen.setClass(context, InGamePopupReceiver.class);
        intentBlackScreen.setAction("gametuner.thin.GameKeyEventListener");
        intentBlackScreen.putExtra("extra_value_blackscreen", isBlackScreenEnabled());

        PendingIntent settingIntentPending = PendingIntent.getActivity(context, 0, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent blackScreenIntentPending = PendingIntent.getBroadcast(context, 0, intentBlackScreen, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.v3_notification_ingame_settings);
        RemoteViews expandRemoteViews = new RemoteViews(getPackageName(), R.layout.v3_notification_ingame_settings_expanded);
        remoteViews.setOnClickPendingIntent(R.id.iv_button_more_settings,
                settingIntentPending);
        expandRemoteViews.setOnClickPendingIntent(R.id.iv_button_more_settings,
                settingIntentPending);

        if(isFeatureAvailable()){
            remoteViews.setViewVisibility(R.id.iv_button_black_screen, View.VISIBLE);
            expandRemoteViews.setViewVisibility(R.id.iv_button_black_screen, View.VISIBLE);

            remoteViews.setOnClickPendingIntent(R.id.iv_button_black_screen,
                    blackScreenIntentPending);
            expandRemoteViews.setOnClickPendingIntent(R.id.iv_button_black_screen,
                    blackScreenIntentPending);
        }else {
            remoteViews.setViewVisibility(R.id.iv_button_black_screen, View.GONE);
            expandRemoteViews.setViewVisibility(R.id.iv_button_black_screen, View.GONE);
        }

        Notification noti = new Notification.Builder(context)
                .setDefaults(0)
                .setCustomBigContentView(expandRemoteViews)
                .setCustomContentView(remoteViews)
                .setSmallIcon(R.drawable.v3_icon)
                .setAutoCancel(false)
                .setChannelId(NOTI_CHANNEL_ID_INGAME_CONTROLLER)
                .build();

        // As in the pre-Oreo path, the flags are replaced by FLAG_NO_CLEAR alone.
        noti.flags = Notification.FLAG_NO_CLEAR;

        return noti;
    }

    /**
     * Cancels by fixed id, whichever game posted it; the package is only logged.
     */
    private void destroyPopupTunerNotification(String currentPackage) {
        GameTunerLog.info(TAG, "destroyPopupTunerNotification: Current Package = " + currentPackage);
        if (null != notificationManager)
            notificationManager.cancel(PERFORMANCE_INFO);
    }

    private void checkAndCreateWarningHeatNotification(String currentPackage) {
        GameTunerLog.info(TAG, "checkAndCreateWarningHeatNotification: Current Package = " + currentPackage);
        // Both start at the same -1000 sentinel. When the service is unbound or the lookup throws
        // (a null record fails on the first getter), the comparison below is false and no warning
        // is posted.
        int defaultCpuLevel = -1000;
        int currentCpuLevel = -1000;
        try {
            if (AppListManager.getInstance(context).isGameServiceBound()) {
                GameAppInfo gameAppInfo = AppListManager.getInstance(context).getPackageData(context, currentPackage);
                defaultCpuLevel = gameAppInfo.getDefaultCpuLevel();
                currentCpuLevel = gameAppInfo.getCurrentCpuLevel();
            } else {
                GameTunerLog.error(TAG, "checkAndCreateWarningHeatNotification()-AppListManager not connected to service");
            }

            GameTunerLog.info(TAG, "getDefaultCpuLevel =" + defaultCpuLevel);
        } catch (Exception e) {
            GameTunerLog.error(TAG, "checkAndCreateWarningHeatNotification: create error!! \n" + e);
        }

        // Example: default 0 and current 2 post a warning reading +2, while current equal to
        // default posts nothing.
        if (currentCpuLevel > defaultCpuLevel) {
            GameTunerLog.debug(TAG, "checkAndCreateWarningHeatNotification: default=" + defaultCpuLevel + "current=" + currentCpuLevel);
            try {
                // Create and issue a new notification
                if (null != notificationManager)
                   notificationManager.notify(PERFORMANCE_WARNING_HEAT, buildWarningHeatNotification(currentPackage, currentCpuLevel));
            } catch (Exception e) {
                GameTunerLog.error(TAG, "checkAndCreateWarningHeatNotification: create error!! \n" + e);
            }
        }
    }

    private Notification buildWarningHeatNotification(String currentPackage, int currentCpuLevel) {
        Notification noti;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // API 26
            noti = buildWarningHeatNotificationOreo(currentCpuLevel);
        } else {
            // valueOf already gives negatives their minus, so only positives need a "+": 3 becomes
            // "+3", -1 stays "-1", and 0 gets no sign.
            String sign = "";
            if (currentCpuLevel > 0) {
                sign = "+";
            }
            String resolutionMode = String.valueOf(currentCpuLevel);
            String description = getString(R.string.guide_resolution_mode) + ": " + sign + resolutionMode;

            noti = new Notification.Builder(context)
                    .setDefaults(0)
                    .setContentTitle(context.getString(R.string.text_hw_performance_warning_noti_title))
                    .setContentText(context.getString(R.string.text_hw_performance_warning_noti_description))
                    .setStyle(new Notification.BigTextStyle().bigText(context.getString(R.string.text_hw_performance_warning_noti_description)))
                    .setSubText(description)
                    .setSmallIcon(R.drawable.v3_noti_performance_red)
                    .setColor(Color.rgb(255, 102, 0))
                    .setAutoCancel(false)
                    .setContentIntent(null)
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();
            // Flags are replaced by FLAG_NO_CLEAR, as for the controller.
            noti.flags = Notification.FLAG_NO_CLEAR;
        }

        return noti;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification buildWarningHeatNotificationOreo(int currentCpuLevel) {
        // Same text and sign rule as the pre-Oreo path, plus a low-importance channel.
        String sign = "";
        if (currentCpuLevel > 0) {
            sign = "+";
        }

        String resolutionMode = String.valueOf(currentCpuLevel);
        String description = getString(R.string.guide_resolution_mode) + ": " + sign + resolutionMode;
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTI_CHANNEL_ID_WARNING_HEAT,
                context.getString(R.string.text_hw_performance_warning_noti_title),
                NotificationManager.IMPORTANCE_LOW
        );
        notificationManager.createNotificationChannel(notificationChannel);

        Notification noti = new Notification.Builder(context)
                .setDefaults(0)
                .setContentTitle(context.getString(R.string.text_hw_performance_warning_noti_title))
                .setContentText(context.getString(R.string.text_hw_performance_warning_noti_description))
                .setStyle(new Notification.BigTextStyle().bigText(context.getString(R.string.text_hw_performance_warning_noti_description)))
                .setSubText(description)
                .setSmallIcon(R.drawable.v3_noti_performance_red)
                .setColor(Color.rgb(255, 102, 0))
                .setAutoCancel(false)
                .setContentIntent(null)
                .setChannelId(NOTI_CHANNEL_ID_WARNING_HEAT)
                .build();
        noti.flags = Notification.FLAG_NO_CLEAR;

        return noti;
    }

    /**
     * Cancels the heat warning by its fixed id; the package is only logged.
     */
    private void destroyWarningHeatNotification(String currentPackage) {
        GameTunerLog.info(TAG, "destroyPopupTunerNotification: Current Package = " + currentPackage);

        if (null != notificationManager)
            notificationManager.cancel(PERFORMANCE_WARNING_HEAT);
    }

    /***
     * Returns whether the package's game setting is 'InGame Popup' enabled or not
     *
     * @return true if called game is with popup
     */
    private boolean isGameLaunchPopupEnabled(Context context, String pkgName) {
        boolean isGameLaunchPopupEnabled = false;
        // One retry: when no custom setting exists, the game list is synced and the lookup
        // repeated once, and a second miss returns false.
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        DatabaseHelper.CustomSetting udb = db.getCustomSetting(pkgName);
        if (udb == null) {
            GameTunerLog.info(TAG,"failed to get GameSetting data. Maybe a new game. Sync game list...");

            // Try again after syncing the game list.
            AppListManager.getInstance(context).syncGameList();

            udb = db.getCustomSetting(pkgName);
            if (udb == null) {
                GameTunerLog.error(TAG,"failed again to get GameSetting data.");
                return isGameLaunchPopupEnabled;
            }
        }

        // Only the value 1 counts as enabled.
        isGameLaunchPopupEnabled = (udb.ingameController == 1);
        return isGameLaunchPopupEnabled;
    }
    private boolean isFeatureAvailable() {
        // Missing preferences read as 0, which fails the bit tests below.
        long featuresFlagAvailable = preferences.getLong("sp_key_available_feature_flag", 0);
        long featuresFlagServerAllow = preferences.getLong("sp_key_server_allowed_feature_flag", 0);

        // Falls back to the server flag when there is no package record, so the third and fourth
        // tests then check the same value. A GameAppInfo whose allowed flag was never set holds
        // -1, which passes any bit test.
        long featuresFlagAllowed = resolveAllowedFlag(featuresFlagServerAllow);
        // All four must hold: an own version code of at least 118000005, and bit 0x100000000000L
        // set in the available, server-allowed and per-package allowed flags.
        return (GssUtil.getOwnVersionCode(context) >= 118000005)
                && ((featuresFlagAvailable & 0x100000000000L) != 0)
                && ((featuresFlagServerAllow & 0x100000000000L) != 0)
                && ((featuresFlagAllowed & 0x100000000000L) != 0);
    }

    private boolean isBlackScreenEnabled() {
        // Defaults to false; a null package record throws inside the try and also yields false.
        boolean enabled = false;
        try {
            if (AppListManager.getInstance(context).isGameServiceBound()) {
                GameAppInfo gameAppInfo = AppListManager.getInstance(context).getPackageData(context, currentPackage);
                enabled = gameAppInfo.isBlackScreenEnabled();
            } else {
                GameTunerLog.debug(TAG, "AppListManager not connected to service during getBlackScreenEnabled");
            }

            GameTunerLog.info(TAG, "blackscreen =" + enabled);
        } catch (Exception e) {
            GameTunerLog.info(TAG, "Exception during getPackageAllowedFlag");
        }

        return enabled;
    }

    /**
     * Returns the package record's allowed flag when the service is bound and a record exists, and
     * otherwise the passed-in value unchanged.
     */
    private long resolveAllowedFlag(long flag) {
        try {
            if (AppListManager.getInstance(context).isGameServiceBound()) {
                GameAppInfo gameAppInfo = AppListManager.getInstance(context).getPackageData(context, currentPackage);
                flag = gameAppInfo != null ? gameAppInfo.getAllowedFlag() : flag;
            } else {
                GameTunerLog.debug(TAG, "AppListManager not connected to service during getPackageAllowedFlag");
            }

            GameTunerLog.info(TAG, "flag  =" + flag);
        } catch (Exception e) {
            GameTunerLog.info(TAG, "Exception during getPackageAllowedFlag");
        }

        return flag;
    }

    /***
     * Handles key event listener broadcasts, including black screen clicks from the in-game notification.
     */
    public static class InGamePopupReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the listener action is handled; anything else is ignored.
            if(intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("gametuner.thin.GameKeyEventListener")){
                Bundle extras = intent.getExtras();
                // The extra marks a black-screen click from the notification. Its absence means a
                // start or stop command to forward to the service.
                if(extras != null && extras.containsKey("extra_value_blackscreen")){
                    AnalyticsLogger.logEvent("Ingame_click_BlackScreen", null);

                    // The extra holds the state copied when the notification was built: false
                    // shows a toast, and true asks the bound game service to trigger the flip
                    // feature.
                    if(!intent.getExtras().getBoolean("extra_value_blackscreen")){
                        GameTunerLog.debug(TAG, "Toasting message-Please enable Flip-over screenoff in the game setting.");
                        Toast.makeText(context, R.string.msg_ingame_noti_blackscreen_disabled, Toast.LENGTH_LONG).show();
                    }else if(AppListManager.getInstance(context).isGameServiceBound()){
                        if(AppListManager.getInstance(context).triggerFeature("TRIGGER_FLIP_TOP_TO_BOTTOM",null)){
                            // Close system dialogs, including the notification shade.
                            context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                        }else {
                            // When triggerFeature fails, a short toast is shown and the shade
                            // stays open.
                            Toast.makeText(context, R.string.msg_ingame_noti_blackscreen_failed, Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        GameTunerLog.error(TAG, "AppListManager not connected to service");
                    }
                }else{
                    AnalyticsLogger.initAnalytics(context);
                    GameTunerLog.info(TAG, "InGamePopupReceiver onReceive intent=" + intent.toString());
                    // Extras are copied so the service sees the same action and package, and
                    // setPackage keeps the intent inside this app.
                    Intent inGamePopupServiceIntent = new Intent(context, InGamePopupService.class);
                    if(extras != null)
                        inGamePopupServiceIntent.putExtras(extras);
                    inGamePopupServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    inGamePopupServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    inGamePopupServiceIntent.setPackage(context.getPackageName());
                    // On API 26 and up the foreground start requires onStartCommand to call
                    // startForeground, which it does first.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        context.startForegroundService(inGamePopupServiceIntent);
                    } else {
                        context.startService(inGamePopupServiceIntent);
                    }
                }
            }
        }
    }
}
