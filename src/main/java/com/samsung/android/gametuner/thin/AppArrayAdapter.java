/*
 * Gives array-backed list adapters a per-adapter cache of app icons keyed by package name.
 * loadIcon, for subclasses, returns the cached Drawable, a freshly loaded one, a placeholder, or
 * null.
 */
package com.samsung.android.gametuner.thin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;

import java.util.HashMap;

public class AppArrayAdapter<T> extends ArrayAdapter<T> {
    /**
     * Lives as long as the adapter, and nothing here removes entries, so every loaded icon stays
     * referenced.
     */
    protected HashMap<String, Drawable> iconCache;

    public AppArrayAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);

        iconCache = new HashMap<>();
    }

    public AppArrayAdapter(Context context, int layoutResourceId, java.util.List<T> objects) {
        super(context, layoutResourceId, objects);

        iconCache = new HashMap<>();
    }

    protected Drawable loadIcon(String pkgName) {
        Drawable icon = iconCache.get(pkgName);

        if (null == icon) {
            try {
                PackageManager pm = getContext().getPackageManager();
                ApplicationInfo ai;
                ai = pm.getApplicationInfo(pkgName, 0);
                try {
                    icon = ai.loadIcon(pm);
                    iconCache.put(pkgName, icon);
                } catch (OutOfMemoryError e) {
                    // The placeholder is not cached, so the next call for the same package tries
                    // the real icon again.
                    icon = getContext().getDrawable(R.drawable.v3_non_loading);
                }
            } catch (NullPointerException | PackageManager.NameNotFoundException e) {
                // An uninstalled package ends here, and null is returned without being cached.
                GameTunerLog.error("AppArrayAdapter", "getIcon(): " + e.toString() + ", pkgName[" + pkgName + "]");
            }
        }

        return icon;
    }
}
