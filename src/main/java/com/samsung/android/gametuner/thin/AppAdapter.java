/*
 * Base RecyclerView adapter that gives subclasses app icons by package name. It keeps one cache
 * per adapter instance, so rows that bind the same package more than once load the icon from the
 * PackageManager only the first time.
 */
package com.samsung.android.gametuner.thin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;

import java.util.HashMap;

public abstract class AppAdapter extends RecyclerView.Adapter {

    public static final String LOG_TAG = "AppAdapter";

    protected final Context context;
    /**
     * Icons keyed by package name. Only icons that actually loaded are stored; the placeholder and
     * failed lookups are never cached.
     */
    protected       HashMap<String, Drawable> iconMap;

    public AppAdapter(Context context) {
        this.context = context;
        this.iconMap = new HashMap<>();
    }

    /**
     * Returns the cached icon, or loads and caches it. A package that is not installed or a
     * NullPointerException gives a logged null; running out of memory gives a placeholder.
     */
    protected Drawable getIcon(String pkgName) {
        Drawable icon = iconMap.get(pkgName);
        if (icon == null) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
                try {
                    icon = appInfo.loadIcon(pm);
                    iconMap.put(pkgName, icon);
                } catch (OutOfMemoryError e) {
                    // The placeholder is not put in iconMap, so a later call for the same package
                    // tries the real icon again.
                    icon = context.getDrawable(R.drawable.v3_non_loading);
                }
            } catch (NullPointerException npe) {
                GameTunerLog.error(LOG_TAG, "getIcon(): " + npe.toString() + ", pkgName[" + pkgName + "]");
            } catch (PackageManager.NameNotFoundException e) {
                GameTunerLog.error(LOG_TAG, "getIcon(): " + e.toString() + ", pkgName[" + pkgName + "]");
            }
        }
        return icon;
    }
}
