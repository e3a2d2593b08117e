/*
 * Base for RecyclerView adapters that show installed apps. It keeps the Context given at
 * construction and caches icons by package name, going to PackageManager only on a cache miss, as
 * AppArrayAdapter does for array adapters.
 */
package com.samsung.android.gametuner.thin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;

import java.util.HashMap;

abstract public class BaseAppRecyclerAdapter extends RecyclerView.Adapter {
    protected final Context context;
    protected HashMap<String, Drawable> iconCache;

    public BaseAppRecyclerAdapter(Context context) {
        this.context = context;
        iconCache = new HashMap<>();
    }

    protected Drawable loadIcon(String pkgName) {
        Drawable icon = iconCache.get(pkgName);

        if (null == icon) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai;
                ai = pm.getApplicationInfo(pkgName, 0);

                try {
                    icon = ai.loadIcon(pm);
                    iconCache.put(pkgName, icon);
                } catch (OutOfMemoryError e) {
                    // The out-of-memory placeholder is returned uncached, so a later call retries
                    // the real icon.
                    icon = context.getDrawable(R.drawable.v3_non_loading);
                }
            } catch (NullPointerException | PackageManager.NameNotFoundException e) {
                // An unknown package is logged and null is returned.
                GameTunerLog.error("AppAdapter", "getIcon(): " + e.toString() + ", pkgName[" + pkgName + "]");
            }
        }

        return icon;
    }
}
