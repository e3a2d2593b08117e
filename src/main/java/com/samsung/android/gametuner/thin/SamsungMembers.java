/*
 * Checks whether the support app with the fixed package is installed at or above a minimum version
 * code, and opens its contact screen through a view deep link whose extras identify this app.
 * isSmAvailable is the availability gate; contactUs itself only checks that some activity resolves
 * the link.
 */
package com.samsung.android.gametuner.thin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class SamsungMembers {

    private static final String TAG = "GSS SamsungMembers";

    private static final String SM_PACKAGE = "com.samsung.android.voc";
    private static final String SM_APP_ID = "YOUR_SAMSUNG_MEMBERS_APP_ID";

    public static boolean isSmAvailable(Context context) {
        GameTunerLog.debug(TAG, "isSmAvailable()");

        if (context == null) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        // Each check queries PackageManager separately, and the version check is skipped when the
        // package is absent.
        return isPackageInstalled(pm) && isSupportedVersion(pm);
    }

    private static boolean isPackageInstalled(PackageManager pm) {
        GameTunerLog.debug(TAG, "isPackageInstalled()");
        try {
            pm.getPackageInfo(SM_PACKAGE, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return false;
    }

    /**
     * The threshold is inclusive, so a version code exactly at it counts as supported; a missing
     * package gives false.
     */
    private static boolean isSupportedVersion(PackageManager pm) {
        GameTunerLog.debug(TAG, "isSupportedVersion()");
        try {
            PackageInfo info = pm.getPackageInfo(SM_PACKAGE, 0);
            if (info.versionCode >= 170001000) {  // Version code of 17.0.01.000
                return true;
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return false;
    }

    public static boolean contactUs(Context context) {
        GameTunerLog.debug(TAG, "contactUs()");

        if (context == null) {
            return false;
        }

        // NEW_TASK is needed because the context may not be an activity. The extras name this app,
        // its id and label, the feedback type, and an empty preset body.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("voc://view/contactUs"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("packageName", "com.samsung.android.gametuner.thin");
        intent.putExtra("appId", SM_APP_ID);
        intent.putExtra("appName", context.getString(R.string.app_name));
        intent.putExtra("feedbackType", "ask");
        intent.putExtra("preloadBody", "");

        PackageManager pm = context.getPackageManager();
        // Resolving first avoids ActivityNotFoundException; when nothing handles the link, the
        // method returns false without starting anything.
        if (intent.resolveActivity(pm) != null) {
            context.startActivity(intent);
            GameTunerLog.debug(TAG, "contactUs()-success");
            return true;
        } else {
            GameTunerLog.debug(TAG, "contactUs()-resolveActivity failed.");
        }
        return false;
    }
}
