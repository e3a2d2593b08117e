/*
 * Static helpers that back the tuner app's screens. They keep EULA and tutorial state in the
 * "SP_FILE" preferences and build intents for the stores, app settings and sharing. They also
 * query installed packages and processes, keep a shared LRU bitmap cache for macro thumbnails, and
 * build macro file paths on external storage. Other helpers post permission notifications, find a
 * mobile country code, and decide how the game launcher shortcut area is shown. State shared
 * across calls lives in static fields: the label map, the bitmap cache, the toast theme wrapper
 * and the package size.
 */
package com.samsung.android.gametuner.thin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v7.view.ContextThemeWrapper;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.samsung.android.gametuner.thin.data.FaLogger;
import com.samsung.android.gametuner.thin.network.GosAvailabilityChecker;
import com.samsung.android.gametuner.thin.network.GosUpdateChecker;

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
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

/**
 * All members are static; the private constructor means instances are never made here.
 */
public final class Util {
    private static final String LOG_TAG = "GSS Util";
    /**
     * Divisor applied to each side of the default display size to get the macro thumbnail size, so
     * a thumbnail covers 1/64 of the screen area.
     */
    private static final int MACRO_THUMBNAIL_DOWN_SCALE_FACTOR = 8;
    private Util() {
        GameTunerLog.debug(LOG_TAG, "Util");
    }

    /**
     * Writes the agreed flag and the EULA id in one editor so both land together; apply() writes
     * to disk asynchronously, so the call returns before persistence finishes.
     */
    public static void agreeEula(Context context, long agreedEulaId) {
        SharedPreferences pref = context.getSharedPreferences("SP_FILE", 0);
        pref.edit().putBoolean("SP_KEY_IS_EULA_AGREED", true).putLong("SP_KEY_LAST_AGREED_EULA_ID", agreedEulaId).apply();
        GameTunerLog.debug(LOG_TAG, "agreeEula(): lastAgreedEulaId(" + agreedEulaId + ")");

    }

    /**
     * Picks the bundled EULA asset from the default locale, falling back to the plain file for any
     * language not matched below.
     */
    private static String getEulaFileName() {

        String fileName = "terms.html";
        GameTunerLog.debug(LOG_TAG, "locale: " + Locale.getDefault());
        // The language code is compared, so any Korean locale (for example ko_KR) picks the Korean
        // file.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ko")) {
            fileName = "terms-ko.html";
        } else if (Locale.getDefault().toString().startsWith("zh")) {
            fileName = "terms-zh-t.html";
            // Chinese defaults to the traditional file; only a locale whose toString carries the
            // Hans script, for example "zh_CN_#Hans", switches to the simplified one.
            if (Locale.getDefault().toString().endsWith("#Hans")) {
                fileName = "terms-zh-s.html";
            }
        }
        return fileName;
    }

    /**
     * Reads the locale's EULA asset as UTF-8 into one string, returning "" when the asset cannot
     * be opened.
     */
    private static String getEulaFromFile(Context context) {
        String contents;
        try {
            InputStream inputStream = context.getAssets().open(getEulaFileName());
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            StringBuilder sb = new StringBuilder();
            String s;
            try {
                // Lines are appended with no separator because the text is HTML, where line breaks
                // carry no meaning; a read error keeps whatever was read before it.
                while ((s = br.readLine()) != null) {
                    sb.append(s);

                }
            } catch (IOException e) {
                GameTunerLog.error(LOG_TAG, "Reading file contents error.");
                e.printStackTrace();
            }
            // Streams are closed only on the normal path; if opening the asset throws, the outer
            // catch sets the empty result instead.
            contents = sb.toString();
            br.close();
            inputStream.close();

        } catch (IOException e) {
            GameTunerLog.error(LOG_TAG, "Asset file open error.");
            e.printStackTrace();
            contents = "";
        }
        return contents;
    }

    /**
     * Same reading pattern as getEulaFromFile, but for the plain text license asset, whose line
     * breaks must be kept.
     */
    public static String getOpenSourceLicense(Context context) {
        String contents;
        try {
            InputStream inputStream = context.getAssets().open("open-sources.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            StringBuilder sb = new StringBuilder();
            String s;
            try {
                while ((s = br.readLine()) != null) {
                    // The newline goes before each line, so the result starts with "\n" and has no
                    // trailing newline; an empty asset gives "".
                    sb.append("\n");
                    sb.append(s);
                }
            } catch (IOException e) {
                GameTunerLog.error(LOG_TAG, "Reading file contents error.");
                e.printStackTrace();
            }
            contents = sb.toString();
            br.close();
            inputStream.close();

        } catch (IOException e) {
            GameTunerLog.error(LOG_TAG, "Asset file open error.");
            e.printStackTrace();
            contents = "";
        }
        return contents;
    }

    /**
     * Text stored by updateEulaContent takes precedence; the bundled asset is read only when no
     * text has been saved yet.
     */
    public static String getEulaContentHtml(Context context) {
        SharedPreferences pref = context.getSharedPreferences("SP_FILE", 0);
        String eulaText = pref.getString("SP_KEY_LATEST_EULA_TEXT", null);
        if (eulaText == null) {
            eulaText = getEulaFromFile(context);
        }

        return eulaText;
    }

    /**
     * Only the value 1 is ever written by setTutorialChecked, so any stored value of 1 or more
     * counts as checked and the default 0 does not.
     */
    public static boolean isTutorialChecked(Context context) {
        int version = context.getSharedPreferences("SP_FILE", 0).getInt("sp_key_last_tutorial", 0);
        return version >= 1;
    }

    /**
     * Passing false writes nothing, so it never clears an earlier true.
     */
    public static void setTutorialChecked(Context context,  boolean checked) {
        SharedPreferences pref = context.getSharedPreferences("SP_FILE", 0);
        if (checked) {
            pref.edit().putInt("sp_key_last_tutorial", 1).apply();
        }
    }

    /**
     * A null address falls back to the built-in support address; the mailto URI makes only email
     * apps handle ACTION_SENDTO.
     */
    public static Intent getEmailIntent(String eMail) {
        String email = eMail;
        if (email == null) {
            email = "support@tuner-mail.example";
        }
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", email, null));
        return emailIntent;
    }
    /**
     * The intent has no action set, so the caller or the URI scheme decides what handles it;
     * hasPlayStore sets ACTION_VIEW on the result.
     */
    public static Intent getAppMarketIntentWithLink(@NonNull String link) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Builds a deep link into the store app's product page for pkgName; NEW_TASK lets it be
     * started from a non-activity context.
     */
    public static Intent getGalaxyAppsIntent(@NonNull String pkgName) {
        Intent intent = new Intent();
        String string_of_uri = "samsungapps://ProductDetail/" + pkgName;
        intent.setData(Uri.parse(string_of_uri));

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }


    /**
     * Returns false rather than throwing when no activity handles the store deep link.
     */
    public static boolean goToGalaxyAppsForApp(Context context, @NonNull String pkgName) {
        Intent intent = getGalaxyAppsIntent(pkgName);
        boolean started = false;
        try {
            context.startActivity(intent);
            started = true;
        } catch (ActivityNotFoundException e) {
            GameTunerLog.error(LOG_TAG, "looks no galaxy apps");
        }

        return started;

    }

    /**
     * Opens the system app details screen for pkgName; NEW_TASK allows a service or application
     * context to start it.
     */
    public static void goToAppSettingForPermissions(Context context, String pkgName) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", pkgName, null);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setData(uri);

        context.startActivity(intent);
    }

    /**
     * Installed means the package manager knows the package; NameNotFoundException is the only
     * not-installed signal.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            GameTunerLog.debug(LOG_TAG, "isAppInstalled: " + applicationInfo.packageName);
            installed =  true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;

        }

        return installed;

    }

    /**
     * Case-insensitive match against a fixed set of non-game package names; a null packageName
     * throws.
     */
    public static boolean isNonGameInWhiteList(String packageName) {
        return (packageName.equalsIgnoreCase("com.sec.android.app.sbrowser") ||
                packageName.equalsIgnoreCase("com.android.vending") ||
                packageName.equalsIgnoreCase("com.google.android.youtube") ||
                packageName.equalsIgnoreCase("com.google.android.gm") ||
                packageName.equalsIgnoreCase("com.google.android.talk") ||
                packageName.equalsIgnoreCase("com.google.android.play.games") ||
                packageName.equalsIgnoreCase("com.google.android.apps.magazines") ||
                packageName.equalsIgnoreCase("com.google.android.videos") ||
                packageName.equalsIgnoreCase("com.google.android.apps.plus") ||
                packageName.equalsIgnoreCase("com.google.android.apps.books") ||
                packageName.equalsIgnoreCase("com.google.android.apps.docs") ||
                packageName.equalsIgnoreCase("com.google.android.apps.maps"));
    }

    /**
     * Chinese locales share the store 1 link, every other locale the store 0 link.
     */
    public static void shareGameTuner(Context context) {
        String locale = Locale.getDefault().toString();
        GameTunerLog.debug(LOG_TAG, "shareGameTuner() Locale: " + locale);
        if (locale.startsWith("zh")) {
            shareGameTuner(context, 1);
        } else {
            shareGameTuner(context, 0);
        }

    }
    /**
     * Builds the share text from string resources, appends the store link, and shows the system
     * chooser.
     */
    public static void shareGameTuner(Context context, int store) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        String msg;
        msg = context.getString(R.string.msg_welcome) + "\n"
                + context.getString(R.string.msg_intro_desc) + "\n"
                + "#gametuner" + "\n"
                + context.getString(R.string.constant_mark_triangle) + " "
                + context.getString(R.string.msg_store_url) + ": ";

        // store 1 is the Galaxy Apps store, any other value Google Play
        if (store == 1) {
            msg += "https://www.samsungapps.com/appquery/appDetail.as?appId=com.samsung.android.gametuner.thin";
        } else {
            msg += "https://play.google.com/store/apps/details?id=com.samsung.android.gametuner.thin";
        }



        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, null));
    }

    /**
     * Shared placeholder that only shows the not-ready toast.
     */
    public static void NOT_IMPLEMENTED(Context context) {
        Util.showToast(context, R.string.msg_not_ready_yet, Toast.LENGTH_SHORT);
    }

    public static void showGameTunerFacebookPage(Context context) {
        NOT_IMPLEMENTED(context);
    }

    public static void showGameTunerYoutube(Context context) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/channel/UC9EKCWaNn6XVfCT9VLMXnSw"));
        context.startActivity(browserIntent);
    }


    /**
     * Starts the game service by explicit class and package; returns null when the platform
     * refuses the start or has no such service, so callers must null-check.
     */
    public static ComponentName startGameService(Context context) {
        Intent myIntent = new Intent();
        myIntent.setClassName("com.dorlerio.gameservice", "com.dorlerio.gameservice.GameService");
        myIntent.setPackage("com.dorlerio.gameservice");
        ComponentName name = null;
        try {
            name = context.startService(myIntent);
        } catch (SecurityException e) {
            // ignore
        }

        return name;
    }



    /** Whether any of these packages has a running process. */
    public static boolean isRunningTheseApps(Context context, List<String> pkgNames) {
        ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses may return null, which the loop condition treats as no running
        // apps; each process can list several packages.
        for (int i = 0; processes != null && i < processes.size(); i++) {
            for (String pkgName : processes.get(i).pkgList) {
                if (pkgNames.contains(pkgName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the system to kill background processes for each package, then tells AppListManager the
     * games stopped so its state matches.
     */
    public static void terminateApps(List<String> pkgNames, Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        for (String pkgName: pkgNames) {
            am.killBackgroundProcesses(pkgName);
        }

        AppListManager.getInstance(context).stopGames(pkgNames);
    }
    /**
     * Runs an update check off the main thread and, only when an update is available, posts a
     * notification whose tap opens the store page of the game service.
     */
    public static void checkGameServiceVersionAndNotify(final Context cont) {
        AsyncTask<Context, Void, Boolean> asyncTask = new GosUpdateChecker(new GosUpdateChecker.GosUpdateListener() {
            @Override
            public void onUpdateAvailable() {
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                cont,
                                0,
                                getGalaxyAppsIntent("com.dorlerio.gameservice"),
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                Notification.Builder builder = new Notification.Builder(cont);
                builder.setSmallIcon(R.drawable.v3_quick_gametuner)
                        .setContentTitle(cont.getString(R.string.text_gameservice_needs_update))
                        .setContentText(cont.getString(R.string.action_go_to_gapps))
                        .setAutoCancel(true)
                        .setTicker(cont.getString(R.string.text_gameservice_needs_update))
                        .setContentIntent(resultPendingIntent);
                Notification noti = builder.build();
                NotificationManager notificationManager = (NotificationManager) cont.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                // Fixed notification id, so a later update notice replaces the earlier one instead
                // of stacking.
                notificationManager.notify(1001, noti);
            }

            @Override
            public void onUpdateUnavailable() {
                // do nothing.
            }
        });
        // Passes the same context to the task; the listener also holds it for building the
        // notification.
        asyncTask.execute(new Context[]{cont});
    }

    /**
     * Logs and returns when the package has no launch activity, so it never throws for
     * non-launchable packages.
     */
    public static void launchGame(Context context, String packageName) {

        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            GameTunerLog.error(LOG_TAG, "launchGame(): packageManager null");
            return;
        }

        final Intent appIntent = pm.getLaunchIntentForPackage(packageName);
        if (appIntent == null) {
            GameTunerLog.error(LOG_TAG, "launchGame(): appIntent null");
            return;
        }

        // SINGLE_TOP reuses the game's top activity if present; NEW_TASK is needed when context is
        // not an activity.
        appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(appIntent);


    }

    /**
     * Created on the first showToast call from that call's context and reused for every later
     * toast.
     */
    static ContextThemeWrapper mThemeContext;
    /**
     * Package name to display label cache, created lazily and only touched while holding
     * mSyncNameMap; entries are never removed.
     */
    static Map<String, String> pkgNameAppNameMap;
    private static Object mSyncNameMap = new Object();
    /**
     * Turns package names into AppData with labels, using the cached label when present and asking
     * the package manager otherwise.
     */
    public static List<AppData> fromPackageListToAppDataList(Context context, List<String> pkgNames) {

        GameTunerLog.debug(LOG_TAG, "fromPackageListToAppDataList()");
        List<AppData> appData = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        synchronized (mSyncNameMap) {
            if (pkgNameAppNameMap == null) {
                pkgNameAppNameMap = new HashMap<>();
            }
            for (String pkgName : pkgNames) {
                String appName = pkgNameAppNameMap.get(pkgName);
                AppData item;
                // Uninstalled packages are logged and left out, so the result can be shorter than
                // pkgNames.
                if (appName == null) {
                    try {
                        ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
                        // Newlines in labels become spaces so a label fits on one line; only
                        // successful lookups are cached.
                        appName = appInfo.loadLabel(pm).toString().replace('\n', ' ');
                        item = new AppData(pkgName, appName);
                        pkgNameAppNameMap.put(pkgName, appName);
                        appData.add(item);
                    } catch (PackageManager.NameNotFoundException e) {
                        GameTunerLog.debug(LOG_TAG, "NameNotFoundException: " + pkgName);
                    }
                } else {
                    item = new AppData(pkgName, appName);
                    appData.add(item);

                }

            }
            return appData;
        }
    }


    /**
     * Copies the current stored EULA text to the backup key; call it before updateEulaContent,
     * since afterwards it would copy the new text. Does nothing when no text is stored.
     */
    public static void backupCurrentEulaContent(Context context) {
        SharedPreferences pref = context.getSharedPreferences("SP_FILE", 0);
        String eulaText = pref.getString("SP_KEY_LATEST_EULA_TEXT", null);
        if (eulaText != null) {
            pref.edit().putString("SP_KEY_BACKUPED_EULA_TEXT", eulaText).apply();
        }
    }

    /**
     * The two apply() calls make two separate edits; the text and the id are written
     * independently.
     */
    public static void updateEulaContent(Context context, long latestId, String latestContent) {
        SharedPreferences pref = context.getSharedPreferences("SP_FILE", 0);
        pref.edit().putString("SP_KEY_LATEST_EULA_TEXT", latestContent).apply();
        pref.edit().putLong("SP_KEY_LATEST_EULA_ID", latestId).apply();
        GameTunerLog.debug(LOG_TAG, "updateEulaContent(): latestEulaId(" + latestId + ")");
    }

    /**
     * Case-insensitive match against the listed codes, including the region forms ZH-RCN and
     * ZH-RTW; any other value, including "EN", returns false.
     */
    public static boolean containNoticeSupportLanguage(String language) {
        boolean supported = true;
        switch (language.toUpperCase(Locale.ENGLISH)) {
            case "JA":
            case "TR":
            case "TH":
            case "PT":
            case "DE":
            case "ES":
            case "FR":
            case "IT":
            case "KO":
            case "RU":
            case "ZH":
            case "ZH-RCN":
            case "ZH-RTW":
                break;
            default:
                supported = false;
                break;

        }
        return supported;

    }
    public static void updateLatestNoticeId(Context context, long latestId) {
        SharedPreferences pref = context.getSharedPreferences("SP_FILE", 0);
        pref.edit().putLong("SP_KEY_LATEST_NOTICE_ID", latestId).apply();
    }

    /**
     * True only when the marker file exists on the device.
     */
    public static boolean isQA() {
        File file = new File("/data/local/tmp/gamemode_test");
        return file.exists();
    }

    /**
     * Lock that keeps the bitmap cache from being created twice.
     */
    private static Object mSyncMemCache = new Object();
    private static LruCache<String, Bitmap> mMemoryCache;
    /**
     * Sizes the cache to one eighth of the VM heap limit in kilobytes; for a 256 MB limit that is
     * 262144 KB / 8 = 32768 KB.
     */
    public  static void initBitmapMemCache() {
        synchronized (mSyncMemCache) {
            if (mMemoryCache == null) {
                final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024); // in kilobytes
                // Use 1/8th of the available memory for this memory cache.
                final int cacheSize = maxMemory / 8;
                mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        // Entries are weighed in kilobytes to match the cache size unit, so a
                        // 1000x750 ARGB_8888 bitmap (3,000,000 bytes) counts as 2929.
                        return bitmap.getByteCount() / 1024;
                    }
                };
            }
        }
    }
    /**
     * Keeps the first bitmap stored for a key; a second add with the same key does not replace it.
     */
    public static void addBitmapToMemCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * The lookup first ensures the cache exists, so removing an unknown key is a no-op.
     */
    public static void removeBitmapFromMemCache(String key) {
        if (getBitmapFromMemCache(key) != null) {
            mMemoryCache.remove(key);
        }
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        // The cache is made on first use, so the macro screens need no separate set-up call.
        initBitmapMemCache();
        return mMemoryCache.get(key);
    }

    /**
     * Only empties an existing cache; it does not create one.
     */
    public static void clearBitmapMemCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with a
     * power-of-two sample size. A missing or null file gives null.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth,
                                                     int reqHeight) {
        Bitmap bitmap = null;

        if (file != null && file.exists()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = calculateBitmapInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),  options);
        } else {
            bitmap = null;

        }

        return bitmap;
    }

    /** Creates the macro folder on external storage. */
    public static void initStorage(Context context) {
        // Creates the folder that getMacroScreenshotFilePath and getMacroFilePath point into;
        // mkdirs returns false quietly if it already exists.
        new File(Environment.getExternalStorageDirectory(), "GameTuner").mkdirs();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Screenshot and macro files share the base name and differ only by extension.
     */
    public static String getMacroScreenshotFilePath(String macroName) {
        return Environment.getExternalStorageDirectory() + File.separator +"GameTuner" + File.separator + macroName + ".png";
    }

    public static String getMacroFilePath(String macroName) {
        return Environment.getExternalStorageDirectory() + File.separator +"GameTuner" + File.separator + macroName + ".m";
    }

    /**
     * Returns the largest power of two that still keeps both halved dimensions above the request.
     * For a 4000x3000 image and a 500x500 request, 2000 and 1500 stay above 500 at 1 and 2, then
     * 750 fails at 4, so 4 is returned and the decode is 1000x750.
     */
    private static int calculateBitmapInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Images no larger than the request on both sides decode at full size with 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Rounds the magnitude and restores the sign, so negatives round away from zero like
     * positives: -1.5 dp at density 2 gives -3.
     */
    public static int getDpToPix(Context context, double dp) {
        float density = context.getResources().getDisplayMetrics().density;
        double pixel = Math.round(Math.abs(dp) * density);
        if (dp < 0) {
            pixel *= (-1);
        }

        return (int)pixel;

    }

    /**
     * Does nothing if the view has no loading image; otherwise Glide plays the animated loading
     * drawable in it.
     */
    public static void setLoadingAnimation(Context context, View view) {
        ImageView iv = (ImageView) view.findViewById(R.id.progressBar_loading);
        if (iv != null) {
            GlideDrawableImageViewTarget ivTarget = new GlideDrawableImageViewTarget(iv);
            Glide.with(context).load(R.drawable.v3_loading_animation).into(ivTarget);
        }
    }

    /**
     * Formats seconds as [h:]mm:ss with no hour part when hours are zero: 65 gives "01:05", 3725
     * gives "1:02:05".
     */
    public static String convertMacroTimeToString(long seconds) {
        String convertTime = "";
        int hr = 0, min = 0, sec = 0, rem = 0;
        hr = (int) (seconds / 3600);
        rem = (int) (seconds % 3600);
        min = rem / 60;
        sec = rem % 60;
        if(hr != 0) {
            convertTime = Integer.toString(hr) + ":";
        }
        // min/10 is 0 exactly when min is 0 to 9, so single digits get a leading zero; hours are
        // not padded.
        if((min/10) == 0) {
            convertTime += "0";
        }
        convertTime += Integer.toString(min) + ":";
        if((sec/10) == 0) {
            convertTime += "0";
        }
        convertTime += Integer.toString(sec);
        return convertTime;
    }

    /**
     * Posts a high-priority notification that opens the app details screen for packageName;
     * returns false without posting when context, packageName or contentTitle is null.
     */
    private static boolean createNotificationForPermissions(
            Context context, String packageName, int notification_id,
            String contentTitle, String contentText) {
        if (context != null && packageName != null && contentTitle != null) {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);

            intent.setData(uri);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

            // Request code 0 with FLAG_UPDATE_CURRENT means notifications built here share one
            // PendingIntent, so the latest intent data replaces the earlier one.
            PendingIntent pendingintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(context)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.v3_icon)
                    .setColor(Color.rgb(0, 102, 255))
                    .setShowWhen(false)
                    .setAutoCancel(true)
                    .setContentIntent(pendingintent)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(contentText))
                    .build();

            notificationManager.notify(notification_id, notification);
            return true;
        } else {
            return  false;
        }
    }


    /**
     * True only when every permission is granted to packageName; an empty array gives true, and a
     * null context or package gives false.
     */
    public static boolean checkPermissions(Context context, String packageName, String[] permissions) {
        if (context != null && packageName != null) {
            PackageManager pm = context.getPackageManager();
            boolean granted = true;
            for (String permissionName: permissions) {
                if (pm.checkPermission(permissionName, packageName) == PackageManager.PERMISSION_DENIED) {
                    granted = false;
                    break;
                }
            }
            return granted;
        }
        return  false;
    }

    /**
     * Checks the game service's two storage permissions and, if either is missing, posts
     * notification 1359, logs it, shows a toast and returns false.
     */
    public static boolean checkAndNotifyGModePermissionForMacro(Context context) {
        boolean successPermission = true;
        if(!checkPermissions(context, "com.dorlerio.gameservice",
                new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"})) {
            createNotificationForPermissions(context, "com.dorlerio.gameservice",
                    1359,
                    context.getString(R.string.msg_ingame_noti_title_permission_gamemode), context.getString(R.string.msg_ingame_noti_text_permission_gamemode));
            GameTunerLog.info(LOG_TAG,  "no permission-" + "com.dorlerio.gameservice");
            successPermission = false;
            Util.showToast(context, context.getString(R.string.msg_macro_permission_required_gamemode), Toast.LENGTH_LONG);
        }
        return successPermission;
    }

    /**
     * Same as the game service check but for this app's own write permission, using notification
     * id 1358, which dismissGTunerPermissionNotification cancels.
     */
    public static boolean checkAndNotifyGTunerPermissionForMacro(Context context) {
        boolean successPermission = true;
        if(!checkPermissions(context, context.getPackageName(),
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
            createNotificationForPermissions(context, context.getPackageName(),
                    1358,
                    context.getString(R.string.msg_ingame_noti_title_permission_gametuner), context.getString(R.string.msg_ingame_noti_text_permission_gametuner));
            GameTunerLog.info(LOG_TAG,  "no permission-" + context.getPackageName());
            successPermission = false;
            Util.showToast(context, context.getString(R.string.msg_macro_permission_required_gametuner), Toast.LENGTH_LONG);
        }
        return successPermission;
    }

    public static void dismissGTunerPermissionNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1358);
    }

    /**
     * Integer division: a 1080x1920 display gives a 135x240 thumbnail.
     */
    public static Point getMacroThumbnailSize(Context context) {
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display disp = dm.getDisplay(Display.DEFAULT_DISPLAY);
        Point size = new Point();
        disp.getSize(size);
        size.x /= MACRO_THUMBNAIL_DOWN_SCALE_FACTOR;
        size.y /= MACRO_THUMBNAIL_DOWN_SCALE_FACTOR;
        return size;
    }

    /**
     * Fills the icon and one-line label from the package; on a missing package or out of memory it
     * logs and leaves the views as they were.
     */
    private static void setAppIconNameFromApplicationInfo(PackageManager pm, String pkgName, ImageView iv_icon, TextView tv_name) {
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
            iv_icon.setImageDrawable(appInfo.loadIcon(pm));
            String appName = appInfo.loadLabel(pm).toString().replace('\n', ' ');
            tv_name.setText(appName);
        } catch (PackageManager.NameNotFoundException e) {
            GameTunerLog.error(LOG_TAG, "getIcon(): " + e.toString() + ", pkgName[" + pkgName + "]");
        } catch (OutOfMemoryError oome) {
            GameTunerLog.debug(LOG_TAG, "OutOfMemoryError");
            oome.printStackTrace();
        }
    }

    /**
     * Decides whether the launcher area is shown and what a tap does, from the current home app,
     * whether the gamehome and gametools packages are installed, and whether gamehome has a launch
     * intent.
     */
    public static void setGameLauncherArea(final View areaLauncher, final Context context) {
        if (areaLauncher == null) {
            GameTunerLog.error(LOG_TAG, "setGameLauncherArea-areaLauncher null");
            return;
        }

        if (context == null) {
            GameTunerLog.error(LOG_TAG, "setGameLauncherArea-context null");
            areaLauncher.setVisibility(View.GONE);
            return;
        }

        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // Stays "unknown" when no home activity resolves, which counts as not the gamebox
        // launcher.
        String launcherPkgName = "unknown";
        ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (ri != null) {
            launcherPkgName = ri.activityInfo.packageName;
        }
        GameTunerLog.debug(LOG_TAG, "Current launcher Package Name: " + launcherPkgName);

        // When the home app is the gamebox package, the area ends up hidden.
        final boolean isGameBoxEnabled = "com.samsung.android.game.gamebox".equals(launcherPkgName);
        // A null launch intent here means gamehome is missing or has no launchable activity, which
        // splits the branches below.
        final Intent appIntent = pm.getLaunchIntentForPackage("com.samsung.android.game.gamehome");

        // Both gamehome and gametools must be installed, and gamebox must not be the home app, to
        // show the area from installed app info.
        if (!isGameBoxEnabled && Util.isAppInstalled(context, "com.samsung.android.game.gamehome") && Util.isAppInstalled(context, "com.samsung.android.game.gametools")) {
            // Installed but not launchable: the area is shown only when the game service's version
            // code is above the threshold, and a tap asks AppListManager to open the gamehome
            // setting.
            if (appIntent == null) {
                GameTunerLog.debug(LOG_TAG, "Game Launcher is installed but not enabled.");
                try {
                    PackageInfo info = pm.getPackageInfo("com.dorlerio.gameservice", 0);
                    if (info.versionCode > 107000000) {
                        areaLauncher.setVisibility(View.VISIBLE);
                        ImageView iv_icon = (ImageView) areaLauncher.findViewById(R.id.iv_icon);
                        TextView tv_name = (TextView) areaLauncher.findViewById(R.id.tv_name);
                        setAppIconNameFromApplicationInfo(pm, "com.samsung.android.game.gamehome", iv_icon, tv_name);

                        areaLauncher.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GameTunerLog.debug(LOG_TAG, "Guide user to turn Game Launcher On");
                                AppListManager.sendReport("TNLE", null);
                                FaLogger.logEvent("Tuner_GameLauncherEnable", null);
                                AppListManager alm = AppListManager.getInstance(v.getContext());
                                // Without a bound game service the tap only logs an error.
                                if (alm.isGameServiceBound()) {
                                    alm.showGameHomeSetting();
                                } else {
                                    GameTunerLog.error(LOG_TAG, "areaLauncher.onClick(): IGameService is not connected.");
                                }

                            }
                        });



                    } else {
                        areaLauncher.setVisibility(View.GONE);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    GameTunerLog.error(LOG_TAG, "GameService is not found.");
                    e.printStackTrace();
                    areaLauncher.setVisibility(View.GONE);
                }




            } else {
                // Launchable: the area shows the gamehome icon and label and a tap launches it in
                // a new task.
                GameTunerLog.debug(LOG_TAG, "Game Launcher is installed and launchable.");
                areaLauncher.setVisibility(View.VISIBLE);
                ImageView iv_icon = (ImageView) areaLauncher.findViewById(R.id.iv_icon);
                TextView tv_name = (TextView) areaLauncher.findViewById(R.id.tv_name);
                setAppIconNameFromApplicationInfo(pm, "com.samsung.android.game.gamehome", iv_icon, tv_name);
                areaLauncher.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GameTunerLog.debug(LOG_TAG, "Run Game Launcher");
                        AppListManager.sendReport("TNLO", null);
                        FaLogger.logEvent("Tuner_GameLauncherOpen", null);
                        // The captured launch intent is reused across taps; adding the same flags
                        // again leaves it unchanged.
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        v.getContext().startActivity(appIntent);
                    }
                });
            }


        } else {
            // Hidden first; the branches below can show it again.
            areaLauncher.setVisibility(View.GONE);
            if (!isGameBoxEnabled) {

                // No launch intent: an async availability check decides whether to show a store
                // link; if unavailable, the area stays hidden.
                if (appIntent == null) {
                    GameTunerLog.debug(LOG_TAG, "Game Launcher is not installed and Current launcher is not GameBox.");
                    GosAvailabilityChecker.GosAvailabilityListener callback = new GosAvailabilityChecker.GosAvailabilityListener() {
                        @Override
                        public void onAvailable() {
                            GameTunerLog.debug(LOG_TAG, "Game Launcher available.");
                            ImageView iv_icon = (ImageView) areaLauncher.findViewById(R.id.iv_icon);
                            TextView tv_name = (TextView) areaLauncher.findViewById(R.id.tv_name);
                            iv_icon.setImageResource(R.drawable.icon_gamelauncher);
                            tv_name.setText(R.string.text_gamelauncher);
                            areaLauncher.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Util.goToGalaxyAppsForApp(context, "com.samsung.android.game.gamehome");
                                    FaLogger.logEvent("Tuner_GameLauncherMarketOpen", null);
                                }
                            });
                            areaLauncher.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onUnavailable() {
                            GameTunerLog.debug(LOG_TAG, "Game Launcher unavailable.");
                        }
                    };

                    // The check runs off the main thread; onAvailable sets up the icon, label and
                    // store click before making the area visible.
                    GosAvailabilityChecker asyncTask = new GosAvailabilityChecker(callback, "com.samsung.android.game.gamehome");
                    asyncTask.execute(new Context[]{context});
                } else {
                    GameTunerLog.debug(LOG_TAG, "Game Launcher is installed and launchable, and Current launcher is not GameBox.");
                    areaLauncher.setVisibility(View.VISIBLE);
                    ImageView iv_icon = (ImageView) areaLauncher.findViewById(R.id.iv_icon);
                    TextView tv_name = (TextView) areaLauncher.findViewById(R.id.tv_name);
                    setAppIconNameFromApplicationInfo(pm, "com.samsung.android.game.gamehome", iv_icon, tv_name);
                    areaLauncher.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GameTunerLog.debug(LOG_TAG, "Run Game Launcher");
                            AppListManager.sendReport("TNLO", null);
                            FaLogger.logEvent("Tuner_GameLauncherOpen", null);
                            appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            v.getContext().startActivity(appIntent);
                        }
                    });
                }

            }

        }
    }

    /**
     * Replaces the whole window attributes with new params that keep only the dim flag and a 0.6
     * dim amount.
     */
    public static void setWindowDim(@NonNull Window window) {
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.6f;
        window.setAttributes(lpWindow);
    }

    /**
     * Default zone id, such as "Europe/London".
     */
    public static String getTimeZoneID() {
        return TimeZone.getDefault().getID();
    }
    /**
     * Takes the first three digits of the SIM operator. With no radio it reads system properties
     * through reflection. Returns "" when nothing is found.
     */
    public static String _getMCC(Context mContext) {
        String mcc = "";
        TelephonyManager telMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null){
            GameTunerLog.error(LOG_TAG,"NetworkConfig::_getMCC::telMgr is null.");
        } else {
            String networkOperator = telMgr.getSimOperator();
            // Operators shorter than three characters are treated as empty, so substring(0,3)
            // below always has enough characters.
            if (networkOperator == null || networkOperator.length() < 3) {
                networkOperator = "";
            }
            int phoneType = telMgr.getPhoneType();
            // A device with no phone radio and no SIM operator falls through to the system
            // property lookup.
            if( phoneType==TelephonyManager.PHONE_TYPE_NONE) {
                if (!TextUtils.isEmpty(networkOperator)) {
                    try {
                        mcc = networkOperator.substring(0,3);
                    } catch(IndexOutOfBoundsException e) {
                        GameTunerLog.error(LOG_TAG,"NetworkConfig::_getMCC::IndexOutOfBoundsException 1");
                    }
                } else {
                    // SystemProperties is not public API, so it is reached by reflection; any
                    // reflection failure is printed and mcc stays "".
                    try {
                        Class klass = Class.forName("android.os.SystemProperties");
                        Method methodGet = klass.getDeclaredMethod("get", String.class, String.class);
                        String noCp = (String) methodGet.invoke(klass, "ro.product.noCP", "Unknown");
                        // The virtual value is read only when the noCP property is "true";
                        // "Unknown" is the default passed in and means the property is absent.
                        if(!"true".equalsIgnoreCase(noCp)) {
                            GameTunerLog.info(LOG_TAG,"NetworkConfig::_getMCC::noCp is false");
                        } else {
                            String virtualMcc = (String) methodGet.invoke(klass, "ro.virtual.value.mcc", "Unknown");
                            if ("Unknown".equals(virtualMcc)) {
                                GameTunerLog.info(LOG_TAG,"NetworkConfig::_getMCC::virtual mcc is unknown.");
                            } else {
                                GameTunerLog.info(LOG_TAG,"NetworkConfig::_getMCC::virtual mcc is " + virtualMcc);
                                mcc = virtualMcc;
                            }
                        }
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            } else if(!TextUtils.isEmpty(networkOperator)) {
                try {
                    mcc = networkOperator.substring(0,3);
                } catch(IndexOutOfBoundsException e) {
                    GameTunerLog.error(LOG_TAG,"NetworkConfig::_getMCC::IndexOutOfBoundsException 2");
                }
            }
        }

        GameTunerLog.debug(LOG_TAG, "_getMCC-result: " + mcc);
        // Guards against a null from the reflective property call so callers can rely on a
        // non-null result.
        if (mcc == null) {
            mcc = "";
        }
        return mcc;
    }

    /**
     * Falls back from the SIM based value to the current network operator, then to the fixed
     * default "310", so the result is never empty.
     */
    public static String tryToGetMCC(Context context) {

        String currentMCC = Util._getMCC(context);
        if (currentMCC.isEmpty()) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = tm.getNetworkOperator();
            if(networkOperator != null && networkOperator.length() >= 3) {
                currentMCC = networkOperator.substring(0, 3);
            } else {
                currentMCC = "310";
            }
        }

        GameTunerLog.debug(LOG_TAG, "tryToGetMCC: " + currentMCC);

        return currentMCC;
    }

    /**
     * True only when the resolved code equals "460"; because tryToGetMCC falls back to "310", a
     * device with no code reads false.
     */
    public static boolean isChina(Context context) {
        String mcc = tryToGetMCC(context);
        boolean result;
        if ("460".equals(mcc)) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Reads the country code system property by reflection; any failure leaves it null and the
     * result false. Only a case-insensitive "china" returns true.
     */
    public static boolean isChina_CSC() {
        boolean result = false;
        String country_code = null;
        try {
            Class<?> class_prop = Class.forName("android.os.SystemProperties");
            Method get = class_prop.getMethod("get", String.class);
            country_code = (String) get.invoke(class_prop, "ro.csc.country_code");
        } catch (Exception e) {

        }
        GameTunerLog.debug(LOG_TAG, "isChina_CSC: country_code=" + country_code);

        if (country_code != null && country_code.equalsIgnoreCase("china")) {
            result = true;
        }
        return result;
    }



    /**
     * True when any activity can view this app's market details URI; each match is logged.
     */
    public static boolean hasPlayStore(Context context ) {
        boolean has_PlayStore = false;
        PackageManager pm = context.getPackageManager();


        Intent intent = Util.getAppMarketIntentWithLink("market://details?id=com.samsung.android.gametuner.thin");
        intent.setAction(Intent.ACTION_VIEW);
        List<ResolveInfo> list= pm.queryIntentActivities(intent, 0);
        if (list.isEmpty() == false) {
            has_PlayStore = true;
        }
        GameTunerLog.debug(LOG_TAG, "has_PlayStore=" + has_PlayStore);
        if (has_PlayStore) {
            for (ResolveInfo info : list) {
                GameTunerLog.debug(LOG_TAG,"hasPlayStore-matched package name: \n\t"
                        + info.toString() + "\n\t"
                        + info.activityInfo.packageName + "\n\t"
                        + info.activityInfo.toString());
            }
        }
        return has_PlayStore;
    }

    /**
     * Returns everything after the first three SIM operator digits, so "310260" gives "260". An
     * empty operator gives "00", and one of 1 or 2 characters throws inside the try and also gives
     * "00".
     */
    public static String _getMNC(Context mContext) {
        String ret = "00";
        TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null){
            GameTunerLog.error(LOG_TAG,"NetworkConfig::_getMNC::telMgr is null");
        } else {
            String networkOperator = telMgr.getSimOperator();
            if(networkOperator != null && networkOperator.length() != 0 ) {
                try {
                    ret = networkOperator.substring(3);
                } catch(IndexOutOfBoundsException e) {
                    GameTunerLog.error(LOG_TAG, "NetworkConfig::_getMNC::IndexOutOfBoundsException");
                }
            }
        }
        return ret;
    }

    /**
     * Removes the first "SAMSUNG-" prefix from the model, except for the one model name checked
     * here.
     */
    public static String getModelName() {
        String model = Build.MODEL;
        if (!"OMAP_SS".equals(model)) {
            model = model.replaceFirst("SAMSUNG-", "");
        }
        return model;
    }

    /**
     * Column counts come from integer resources, so they can vary by resource qualifier such as
     * screen size.
     */
    public static int getGridColCount(Context context) {
        return context.getResources().getInteger(R.integer.int_grid_col_count);
    }
    public static int getAppCategoryGridColCount(Context context) {
        return context.getResources().getInteger(R.integer.int_appcategory_grid_col_count);
    }

    /**
     * Written by the stats callback and read by getPackageStorageSize after its wait; shared by
     * every call.
     */
    static long size = 0;
    /**
     * Blocks the calling thread until the package manager reports the package's sizes. Returns
     * code, data, external code, data, media and obb sizes summed in bytes, cache sizes excluded,
     * or 0 if the call fails.
     */
    public static long getPackageStorageSize(final Context context, final String pkgName) {
        PackageManager packageManager = context.getPackageManager();
        // One permit: the first acquire takes it, and the callback's release lets the second
        // acquire below proceed.
        final Semaphore semaphore = new Semaphore(1, true);
        size = 0;
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            Method getPackageSizeInfo = packageManager.getClass().getMethod("getPackageSizeInfo",
                    new Class[] { String.class, IPackageStatsObserver.class });
            IPackageStatsObserver.Stub ob = new IPackageStatsObserver.Stub() {

                @Override
                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                        throws RemoteException {

                    GameTunerLog.debug(LOG_TAG, "Size of [" + pkgName + "]");
                    GameTunerLog.debug(LOG_TAG, "pStats.codeSize: " + Formatter.formatFileSize(context, pStats.codeSize));
                    GameTunerLog.debug(LOG_TAG, "pStats.dataSize: " + Formatter.formatFileSize(context, pStats.dataSize));
                    GameTunerLog.debug(LOG_TAG, "pStats.cacheSize: " + Formatter.formatFileSize(context, pStats.cacheSize));
                    GameTunerLog.debug(LOG_TAG, "pStats.externalCodeSize: " + Formatter.formatFileSize(context, pStats.externalCodeSize));
                    GameTunerLog.debug(LOG_TAG, "pStats.externalDataSize: " + Formatter.formatFileSize(context, pStats.externalDataSize));
                    GameTunerLog.debug(LOG_TAG, "pStats.externalCacheSize: " + Formatter.formatFileSize(context, pStats.externalCacheSize));
                    GameTunerLog.debug(LOG_TAG, "pStats.externalMediaSize: " + Formatter.formatFileSize(context, pStats.externalMediaSize));
                    GameTunerLog.debug(LOG_TAG, "pStats.externalObbSize: " + Formatter.formatFileSize(context, pStats.externalObbSize));

                    // Cache and external cache sizes are logged but left out of the total.
                    size = pStats.codeSize + pStats.dataSize + pStats.externalCodeSize +
                            pStats.externalDataSize + pStats.externalMediaSize + pStats.externalObbSize;

                    GameTunerLog.debug(LOG_TAG,"pStats Total size: " + Formatter.formatFileSize(context, size));
                    semaphore.release();
                }
            };
            // 1st param: the package whose size is wanted
            // 2nd param: the callback that receives the package size
            getPackageSizeInfo.invoke(packageManager, pkgName, ob);
        } catch (Exception e) {
            e.printStackTrace();
            // On a reflection failure the callback never runs, so releasing here keeps the wait
            // below from blocking forever.
            semaphore.release();
        }
        // Waits until the callback has released the semaphore.
        try {
            // Waits for the callback's release, then releases again so the permit is not left
            // held.
            semaphore.acquire();
            semaphore.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return size;

    }

    /**
     * Works out the physical diagonal in inches from pixels divided by dpi on each axis; 7 inches
     * or more counts as a tablet. A 1080x1920 screen at 400 dpi is 2.7 by 4.8 inches, about 5.5,
     * so false. A null activity gives false.
     */
    public static boolean isTablet(Activity activity) {
        boolean result = false;
        if (activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int widthPixels = metrics.widthPixels;
            int heightPixels = metrics.heightPixels;
            float widthDpi = metrics.xdpi;
            float heightDpi = metrics.ydpi;
            float widthInches = widthPixels / widthDpi;
            float heightInches = heightPixels / heightDpi;

            double diagonal = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));

            if (diagonal >= 7.0 ) {
                result = true;
            }
        }

        return result;

    }

    /**
     * API 24 and up need a mode argument; the legacy mode matches the single-argument form used on
     * older releases.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= 24) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }

        return result;
    }


    public static void showToast(Context context, CharSequence msg, int length) {
        // The wrapper is built from the first caller's context and kept for every later toast.
        if (mThemeContext == null) {
            mThemeContext = new ContextThemeWrapper(context, R.style.ToastTheme);
        }

        Toast.makeText(mThemeContext, msg, length).show();
    }

    public static void showToast(Context context, int resId, int length) {
        if (mThemeContext == null) {
            mThemeContext = new ContextThemeWrapper(context, R.style.ToastTheme);
        }

        Toast.makeText(mThemeContext, resId, length).show();
    }

    // Badge count support.

    public static void showAppIconBadge(Context context, int count) {
        // Sends a badge count broadcast naming this package and its launcher activity; nothing is
        // sent when no launcher activity is found.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", context.getPackageName());
        String launcherClass = getLauncherClassName(context);
        if (launcherClass != null) {
            intent.putExtra("badge_count_class_name", launcherClass);
            GameTunerLog.debug(LOG_TAG, "showAppIconBadge: " +  launcherClass +
                    ", Count=" + count);
            intent.putExtra("badge_count", count);
            intent.setFlags(32);
            context.sendBroadcast(intent);
        }

    }

    /**
     * Finds this package's launcher activity and returns the first match's class name, or null
     * when it has none.
     */
    private static String getLauncherClassName(Context context) {

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(context.getPackageName());

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            return resolveInfoList.get(0).activityInfo.name;
        }
        return null;

    }

}
