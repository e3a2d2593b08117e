/*
 * Holds a package name and a display label for an installed app, and builds one from the
 * PackageManager. It also gives two orderings for lists of them: by label, either way, ignoring
 * case; or by most recent use, with the label breaking ties.
 */
package com.samsung.android.gametuner.thin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

public class AppData {

    public final String pkgName;
    public final String name;
    /** The app's icon when the caller loaded it with the entry, else null. */
    public final Drawable icon;

    public AppData(String pkgName, String name) {
        this(pkgName, name, null);
    }

    public AppData(String pkgName, String name, Drawable icon) {
        this.pkgName = pkgName;
        this.name = name;
        this.icon = icon;
    }

    /**
     * Compares labels without regard to case; NAME_DSC swaps the operands, so "apple" against
     * "Banana" is negative under NAME_ASC and positive under NAME_DSC.
     */
    public static class AppDataComparator implements Comparator<AppData>, Serializable {

        public enum MODE {
            NAME_ASC,
            NAME_DSC
        }

        private MODE mode = MODE.NAME_ASC;

        public AppDataComparator(MODE mode) {
            this.mode = mode;
        }

        @Override
        public int compare(AppData lhs, AppData rhs) {
            return mode == MODE.NAME_ASC ? lhs.name.compareToIgnoreCase(rhs.name) : rhs.name.compareToIgnoreCase(lhs.name);
        }
    }

    public static class AppRecentUsageComparator implements Comparator<AppData>, Serializable {

        /**
         * Last-used time per package name; a package missing from the map counts as 0, so it sorts
         * after any package with a positive time.
         */
        Map<String, Long> pkgLastUsedTimes;

        public AppRecentUsageComparator(Map<String, Long> pkgLastUsedTimes) {
            this.pkgLastUsedTimes = pkgLastUsedTimes;
        }

        @Override
        public int compare(AppData lhs, AppData rhs) {
            // Example: lhs 500 and rhs 900 give Long.compare(900, 500) = 1, so rhs sorts first;
            // both missing gives 0, so the labels decide.
            long lhsTime = 0;
            long rhsTime = 0;

            if (pkgLastUsedTimes.containsKey(lhs.pkgName)) {
                lhsTime = pkgLastUsedTimes.get(lhs.pkgName);
            }

            if (pkgLastUsedTimes.containsKey(rhs.pkgName)) {
                rhsTime = pkgLastUsedTimes.get(rhs.pkgName);
            }

            // Most recently used first.
            int result = Long.compare(rhsTime, lhsTime);

            // Apps with same usage time are sorted by name.
            if(result == 0)
                result = lhs.name.compareToIgnoreCase(rhs.name);

            return result;
        }
    }

    /**
     * Returns null and prints the stack trace when the package is not installed; otherwise builds
     * the entry without an icon.
     */
    public static AppData getAppData(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo;

        try {
            appInfo = pm.getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        String appName = appInfo.loadLabel(pm).toString();
        // Turns line breaks in a label into spaces, so "My\nGame" becomes "My Game".
        appName = appName.replace('\n', ' ');
        // Uses the package name that ApplicationInfo reports rather than the argument.
        return new AppData(appInfo.packageName, appName);
    }
}
