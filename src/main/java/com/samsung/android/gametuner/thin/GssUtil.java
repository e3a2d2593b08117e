/*
 * Static helpers shared across the app: EULA and notice state kept in the private "SP_FILE"
 * preferences, terms and open-source text read from bundled assets, package lookups and launches
 * through PackageManager, MCC and MNC lookup through TelephonyManager, toasts, and app-icon
 * badges. The EULA flow works like this: updateEulaContent stores the server text and its id,
 * backupEulaText copies the latest text to a backup key, getEulaText prefers stored server text
 * over the locale's bundled asset, and agreeEula records the agreed id. App labels go through a
 * HashMap guarded by a lock; getAppLabel fills it lazily and clearAppLabelCache drops it, and
 * toAppDataList builds AppEntry lists from it. Badges use a notification on Android O and later
 * and a broadcast before that.
 */
package com.samsung.android.gametuner.thin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GssUtil {

    /**
     * Created once from the context of the first showToast call (either overload) and reused
     * afterwards, so every later toast keeps the ToastTheme styling and that first context.
     */
    static android.support.v7.view.ContextThemeWrapper toastContext;

    /**
     * Maps package name to display label; it is null until the first getAppLabel call and again
     * after clearAppLabelCache, and it is only touched inside synchronized(lock).
     */
    static Map<String, String> labelCache;

    /**
     * Guards both the lazy creation and the clearing of labelCache, so getAppLabel and
     * clearAppLabelCache cannot interleave.
     */
    private static final Object lock = new Object();


    /**
     * Writes the agreed flag and the agreed id in a single edit, so both keys are committed
     * together; apply() updates the in-memory preferences at once and persists them
     * asynchronously.
     */
    public static void agreeEula(Context context, long eulaId) {
        context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE).edit()
                .putBoolean("SP_KEY_IS_EULA_AGREED", true)
                .putLong("SP_KEY_LAST_AGREED_EULA_ID", eulaId)
                .apply();
        GameTunerLog.debug("GSS Util", "agreeEula(): lastAgreedEulaId(" + eulaId + ")");
    }

    /**
     * Picks the bundled terms asset from the default locale. Korean gives terms-ko.html. A locale
     * string starting with "zh" gives terms-zh-t.html, unless it ends with the "#Hans" script
     * suffix, which gives terms-zh-s.html. Anything else gives terms.html. For example,
     * zh_CN_#Hans gives terms-zh-s.html and zh_TW gives terms-zh-t.html.
     */
    private static String getTermsFileName() {
        String localeTerm = "terms.html";
        GameTunerLog.debug("GSS Util", "locale: " + Locale.getDefault());
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ko")) {
            localeTerm = "terms-ko.html";
        }
        else {
            String localString = Locale.getDefault().toString();
            if (localString.startsWith("zh")) {
                localeTerm = "terms-zh-t.html";
                if (Locale.getDefault().toString().endsWith("#Hans")) {
                    localeTerm = "terms-zh-s.html";
                }
            }
        }

        return localeTerm;
    }

    /**
     * Reads the chosen terms asset as UTF-8 and concatenates its lines with no separator, because
     * readLine strips line ends.
     */
    private static String loadTermsText(Context context) {
        AssetManager assetManager = context.getAssets();

        String message = "";
        StringBuilder contents = new StringBuilder();
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = assetManager.open(getTermsFileName());
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            // A read error partway through is only logged, so the text read up to that point is
            // still returned.
            try {
                while ((line = reader.readLine()) != null) {
                    contents.append(line);
                }
            } catch (IOException e) {
                GameTunerLog.error("GSS Util", "Reading file contents error.");
                e.printStackTrace();
            }
            message = contents.toString();

            reader.close();
            is.close();
        } catch (IOException e) {
            GameTunerLog.error("GSS Util", "Asset file open error.");
            e.printStackTrace();
            message = "";
        }

        return message;
    }

    /**
     * Works like loadTermsText but reads open-sources.txt and puts "\n" before each line, so lines
     * are kept apart and the result starts with a newline. For example, lines "a" and "b" give
     * "\na\nb".
     */
    public static String loadOpenSourcesText(Context context) {
        AssetManager assetManager = context.getAssets();

        String message = "";
        StringBuilder contents = new StringBuilder();
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = assetManager.open("open-sources.txt");
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    contents.append("\n");
                    contents.append(line);
                }
            } catch (IOException e) {
                GameTunerLog.error("GSS Util", "Reading file contents error.");
                e.printStackTrace();
            }
            message = contents.toString();

            reader.close();
            is.close();
        } catch (IOException e) {
            GameTunerLog.error("GSS Util", "Asset file open error.");
            e.printStackTrace();
            message = "";
        }

        return message;
    }

    /**
     * Stored server text wins, even when it is empty. The bundled asset is loaded only when the
     * key has never been written.
     */
    public static String getEulaText(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        String eulaTextFromServer = prefs.getString("SP_KEY_LATEST_EULA_TEXT", null);
        if (eulaTextFromServer == null) {
            return loadTermsText(context);
        }
        return eulaTextFromServer;
    }

    /**
     * Builds an intent that has no action, only the store's product-detail URI with appId
     * appended. NEW_TASK lets it start from a non-activity context, and CLEAR_TOP reuses an
     * existing instance of the target.
     */
    public static Intent buildProductDetailIntent(String appId) {
        Intent intent = new Intent();
        StringBuilder packageString = new StringBuilder();
        packageString.append("samsungapps://ProductDetail/");
        packageString.append(appId);
        Uri uri = Uri.parse(packageString.toString());
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Returns false instead of throwing when no installed activity handles the product-detail URI.
     */
    public static boolean openInGalaxyApps(Context context, String appId) {
        Intent intent = buildProductDetailIntent(appId);

        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            GameTunerLog.error("GSS Util", "looks no galaxy apps");
        }

        return false;
    }

    /**
     * Probes with getApplicationInfo; NameNotFoundException means the package is absent, so the
     * result stays false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        boolean installed = false;
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            GameTunerLog.debug("GSS Util", "isAppInstalled: " + applicationInfo.packageName);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return installed;
    }

    /**
     * Sends an explicit intent to the GameService class in the configured package. Returns the
     * started component, or null when no such service exists or startService throws
     * SecurityException.
     */
    public static ComponentName startGameService(Context context) {
        Intent intent = new Intent();
        intent.setClassName(GameServiceConfig.GAME_SERVICE_PACKAGE, GameServiceConfig.GAME_SERVICE_PACKAGE + ".GameService");
        intent.setPackage(GameServiceConfig.GAME_SERVICE_PACKAGE);

        ComponentName componentName = null;
        try {
            componentName = context.startService(intent);
        } catch (SecurityException e) { }

        return componentName;
    }

    /**
     * Kills background processes for each package only when ActivityManager is available.
     * AppListManager.stopGames is still called for the same list even when ActivityManager is
     * null.
     */
    public static void killBackgroundApps(List<String> packageNames, Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (String eachPackage : packageNames) {
            if (am != null) {
                am.killBackgroundProcesses(eachPackage);
            }
        }
        AppListManager.getInstance(context).stopGames(packageNames);
    }

    /**
     * Returns 0 when PackageManager is null or the package is not found, which callers cannot tell
     * apart from a real version code of 0.
     */
    public static int getVersionCode(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;

        if (pm != null) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionCode;
    }

    static int getOwnVersionCode(Context context) {
        return getVersionCode(GameServiceConfig.GAME_SERVICE_PACKAGE, context);
    }

    /**
     * Logs and returns without launching when the package has no launch intent. SINGLE_TOP avoids
     * stacking a duplicate top instance, and NEW_TASK is required when the context is not an
     * activity.
     */
    public static void launchApp(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            GameTunerLog.error("GSS Util", "launchApp(): packageManager null");
            return;
        }
        Intent appIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (appIntent == null) {
            GameTunerLog.error("GSS Util", "launchApp(): appIntent null");
            return;
        }
        appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(appIntent);
    }

    /**
     * Produces one AppEntry per input package, in input order, with labels taken through the
     * shared cache; a package that is not installed gets an empty label.
     */
    public static List<AppEntry> toAppDataList(Context context, List<String> pkgsList){
        GameTunerLog.debug("GSS Util", "fromPackageListToAppDataList()");

        List<AppEntry> appList = new ArrayList<>();
        PackageManager pm = context.getPackageManager();


        GameTunerLog.debug("GSS Util", "CachedAppName-fromPackageListToAppDataList()");
        for (String entry: pkgsList) {
            String appLabel = getAppLabel(pm, entry);
            appList.add(new AppEntry(entry, appLabel));
        }

        return appList;
    }

    /**
     * Newlines in a label are replaced with spaces so it fits on one line. Missing packages are
     * not cached, so each call for them repeats the lookup and returns an empty string.
     */
    public static String getAppLabel(PackageManager pm, String pkgName) {
        synchronized (lock) {
            if (labelCache == null) {
                labelCache = new HashMap<>();
            }

            String name = labelCache.get(pkgName);
            if (name == null) {
                try {
                    name = pm.getApplicationInfo(pkgName, 0).loadLabel(pm).toString().replace('\n', ' ');
                    labelCache.put(pkgName, name);
                } catch (PackageManager.NameNotFoundException e) {
                    GameTunerLog.error("GSS Util", "NameNotFoundException: " + pkgName);
                    name = "";
                }
            }

            return name;
        }
    }

    /**
     * Copies the latest server text to the backup key only when one exists. Calling it before
     * updateEulaContent keeps the previous text.
     */
    public static void backupEulaText(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);

        String oldEulaText = prefs.getString("SP_KEY_LATEST_EULA_TEXT", null);

        if (oldEulaText != null) {
            prefs.edit().putString("SP_KEY_BACKUPED_EULA_TEXT", oldEulaText).apply();
        }
    }

    /**
     * Text and id are saved in two separate apply() edits, so they are not committed as one edit.
     */
    public static void updateEulaContent(Context context, long eulaId, String eulaText) {
        SharedPreferences prefs = context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        prefs.edit().putString("SP_KEY_LATEST_EULA_TEXT", eulaText).apply();
        prefs.edit().putLong("SP_KEY_LATEST_EULA_ID", eulaId).apply();
        GameTunerLog.debug("GSS Util", "updateEulaContent(): latestEulaId(" + eulaId + ")");
    }

    /**
     * Upper-casing with Locale.ENGLISH keeps the device locale's casing rules out of the match.
     * For example, "zh-rTW" becomes "ZH-RTW" and matches, while "en" does not. A null argument
     * throws.
     */
    public static boolean isSupportedLanguage( String language ) {
        switch (language.toUpperCase(Locale.ENGLISH)) {
            case "KO":
            case "DE":
            case "FR":
            case "RU":
            case "IT":
            case "ES":
            case "PT":
            case "ZH":
            case "ZH-RCN":
            case "ZH-RTW":
            case "TH":
            case "TR":
            case "JA": return true;
            default:   return false;
        }
    }

    public static void setLatestNoticeId(Context context, long noticeId) {
        context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE)
                .edit()
                .putLong("SP_KEY_LATEST_NOTICE_ID", noticeId)
                .apply();
    }

    /**
     * Test mode is on whenever the flag file exists; its contents are never read.
     */
    public static boolean isTestModeEnabled() {
        File testFlagFile = new File("/data/local/tmp/gamemode_test");
        return testFlagFile.exists();
    }

    /**
     * Glide plays the animated loading drawable in the progress ImageView; a root view without
     * that id is left unchanged.
     */
    public static void showLoadingAnimation(Context context, View rootView) {
        ImageView imageViewLoading = (ImageView) rootView.findViewById(R.id.progressBar_loading);
        if (imageViewLoading != null) {
            GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(imageViewLoading);
            Glide.with(context).load(R.drawable.v3_loading_animation).into(target);
        }
    }

    /**
     * The MCC is the first three characters of the SIM operator code. An operator code shorter
     * than three characters is treated as empty, which yields "".
     */
    public static String getMcc(Context context) {
        String mcc = "";

        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null) {
            GameTunerLog.error("GSS Util", "NetworkConfig::_getMCC::telMgr is null.");
        } else {
            String operator = telMgr.getSimOperator();
            if (null == operator || operator.length() < 3) {
                operator = "";
            }

            // Without a phone radio the MCC may come from the virtual system property
            if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                if (!TextUtils.isEmpty(operator)) {
                    try {
                        mcc = operator.substring(0, 3);
                    } catch (IndexOutOfBoundsException e) {
                        GameTunerLog.error("GSS Util", "NetworkConfig::_getMCC::IndexOutOfBoundsException 1");
                        mcc = "";
                    }
                } else {
                    // Calls the hidden android.os.SystemProperties.get through reflection. The
                    // virtual MCC is used only when ro.product.noCP equals "true" in any case, and
                    // the "Unknown" default marks an unset property, which yields "". Any
                    // reflection failure also yields "".
                    Class<?> systemProperties = null;
                    try {
                        systemProperties = Class.forName("android.os.SystemProperties");
                        Method get = systemProperties.getDeclaredMethod("get", new Class[] {
                                String.class, String.class
                        });
                        String noCp = (String) get.invoke(systemProperties, new Object[] {
                                "ro.product.noCP", "Unknown"
                        });
                        if (!"true".equalsIgnoreCase(noCp)) {
                            GameTunerLog.info("GSS Util", "NetworkConfig::_getMCC::noCp is false");
                        } else {
                            String virtualMcc = (String) get.invoke(systemProperties,
                                    "ro.virtual.value.mcc", "Unknown");
                            if ("Unknown".equals(virtualMcc)) {
                                GameTunerLog.info("GSS Util", "NetworkConfig::_getMCC::virtual mcc is unknown.");
                                virtualMcc = "";
                            } else {
                                GameTunerLog.info("GSS Util", "NetworkConfig::_getMCC::virtual mcc is " + mcc);
                            }
                            mcc = virtualMcc;
                        }
                    } catch (ClassNotFoundException | IllegalAccessException |
                            InvocationTargetException | NoSuchMethodException e) {
                        e.printStackTrace();
                        mcc = "";
                    }
                }
            } else {
                // On a device with a phone radio, only the SIM operator counts; there is no
                // fallback.
                if (!TextUtils.isEmpty(operator)) {
                    try {
                        mcc = operator.substring(0, 3);
                    } catch (IndexOutOfBoundsException e) {
                        GameTunerLog.error("GSS Util", "NetworkConfig::_getMCC::IndexOutOfBoundsException 2");
                        mcc = "";
                    }
                } else {
                    mcc = "";
                }
            }
        }

        GameTunerLog.debug("GSS Util", "_getMCC-result: " + mcc);

        // The reflective get can return null, so the result is normalized to an empty string here.
        if (mcc == null) {
            return "";
        }
        return mcc;
    }

    /**
     * When getMcc gives nothing, uses the first three characters of the network operator code, and
     * if that is shorter than three, the fixed "310". For example, network operator "12345" gives
     * "123".
     */
    public static String getMccOrFallback(Context context) {
        String mcc = getMcc(context);
        if (mcc.isEmpty()) {
            String networkOperatorCode = null;
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                networkOperatorCode = telephonyManager.getNetworkOperator();
            }
            if (networkOperatorCode != null && networkOperatorCode.length() >= 3) {
                mcc = networkOperatorCode.substring(0, 3);
            }
            else {
                mcc = "310"; // fallback
            }
        }
        GameTunerLog.debug("GSS Util", "tryToGetMCC: " + mcc);
        return mcc;
    }

    /**
     * The MNC is everything after the first three characters of the SIM operator code, defaulting
     * to "00". "12345" gives "45", exactly three characters give "", and one or two characters
     * make substring(3) throw, which yields "00".
     */
    public static String getMnc(Context context) {
        String mnc = "00";

        TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null) {
            GameTunerLog.error("GSS Util", "NetworkConfig::_getMNC::telMgr is null");
        } else {
            String operator = telMgr.getSimOperator();

            if (null != operator && operator.length() != 0) {
                try {
                    mnc = operator.substring(3);
                } catch (IndexOutOfBoundsException e) {
                    GameTunerLog.error("GSS Util", "NetworkConfig::_getMNC::IndexOutOfBoundsException");
                    mnc = "00";
                }
            } else {
                mnc = "00";
            }
        }

        return mnc;
    }

    /**
     * API 24 and later use the flags overload in legacy mode; older versions fall back to the
     * deprecated single-argument form.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String str) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(str);
        }
    }

    /**
     * The themed wrapper made on first use is reused for every later toast from either overload.
     */
    @SuppressLint("RestrictedApi")
    public static void showToast(Context context, CharSequence text, int duration) {
        if (toastContext == null) {
            toastContext = new android.support.v7.view.ContextThemeWrapper(context, R.style.ToastTheme);
        }
        Toast.makeText(toastContext, text, duration).show();
    }

    @SuppressLint("RestrictedApi")
    public static void showToast(Context context, int resId, int duration) {
        if (toastContext == null) {
            toastContext = new android.support.v7.view.ContextThemeWrapper(context, R.style.ToastTheme);
        }
        Toast.makeText(toastContext, resId, duration).show();
    }

    /**
     * On O and later the badge comes from a notification count. Earlier versions broadcast the
     * count with this package and its launcher activity, and the broadcast is skipped when no
     * launcher activity resolves. FLAG_INCLUDE_STOPPED_PACKAGES also lets receivers in stopped
     * apps get it.
     */
    public static void showAppIconBadge(Context context, int noticeCount) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateBadgeNotification(context, noticeCount);
        }
        else {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count_package_name", context.getPackageName());
            String className = getLauncherActivityName(context);

            if (className == null) {
                return ;
            }

            intent.putExtra("badge_count_class_name", className);

            GameTunerLog.debug("GSS Util", "showAppIconBadge: " + className + ", Count=" + noticeCount);

            intent.putExtra("badge_count", noticeCount);
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        }
    }

    /**
     * A fixed notification id means each call replaces or cancels the same notification, and a
     * count of zero or less cancels it. Re-creating an existing channel only updates its name and
     * description, so creating it on every call is harmless.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void updateBadgeNotification(Context context, int noticeCount) {
        final int NOTIFY_ID = 12288;
        final String APP_ICON_BADGE_CHANNEL_ID = "GameTuner_AppIconBadge";

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (noticeCount <= 0) {
                notificationManager.cancel(NOTIFY_ID);
            }
            else {
                final String message = context.getString(R.string.navi_menu_notice);
                final String APP_ICON_CHANNEL_NAME = context.getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_LOW;

                NotificationChannel notificationChannel = new NotificationChannel(APP_ICON_BADGE_CHANNEL_ID, APP_ICON_CHANNEL_NAME, importance);
                notificationChannel.setDescription(message);
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);

                // Tapping the notification opens the notice screen through the app's deep link,
                // and auto-cancel then removes it. Request code 0 with FLAG_UPDATE_CURRENT means
                // repeated calls reuse one PendingIntent.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("gametuner://middlelink?action=notice"));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, APP_ICON_BADGE_CHANNEL_ID)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.v3_icon)
                        .setContentIntent(contentIntent)
                        .setPriority(2)
                        .setNumber(noticeCount)
                        .setAutoCancel(true);

                Notification notification = builder.build();

                notificationManager.notify(NOTIFY_ID, notification);
            }
        }
    }

    /*
     * @brief Get ClassName of the Launcher Activity.
     * @param context Context
     * @return String return class name of the launcher activity
     */
    private static String getLauncherActivityName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(context.getPackageName());

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);

        // Takes the first resolved launcher activity and returns null when none resolves.
        return (null != resolveInfoList && resolveInfoList.size() > 0)
                ? resolveInfoList.get(0).activityInfo.name
                : null;
    }

    /**
     * Drops the whole map, so the next getAppLabel starts a new cache and reloads labels from
     * PackageManager.
     */
    static void clearAppLabelCache() {
        synchronized (lock) {
            GameTunerLog.debug("GSS Util", "CachedAppName-emptyCachedAppNames()");

            if (labelCache != null) {
                labelCache.clear();
            }
            labelCache = null;
        }
    }
}
