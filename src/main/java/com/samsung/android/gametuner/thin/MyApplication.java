/*
 * Application subclass whose only work is tracking configuration changes. It compares the new
 * density, font scale and locale with the values last stored in the "SP_FILE" preferences, raises
 * a restart-needed flag on any difference, then stores the new values.
 */
package com.samsung.android.gametuner.thin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class MyApplication extends Application {

    private static final String TAG = MyApplication.class.getSimpleName();

    public MyApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);

        GameTunerLog.debug(TAG,"onConfigurationChanged(): " + conf.toString() );
        GameTunerLog.debug(TAG,"onConfigurationChanged()-densityDpi: " + conf.densityDpi);
        GameTunerLog.debug(TAG,"onConfigurationChanged()-fontScale: " + conf.fontScale);

        Locale cLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            cLocale = conf.getLocales().get(0);
        else
            cLocale = conf.locale;
        GameTunerLog.debug(TAG,"onConfigurationChanged()-locale: " + cLocale.toString());

        SharedPreferences preferences = getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
        int saved_densitydpi = preferences.getInt("sp_key_saved_densitydpi", 0);
        float saved_fontscale = preferences.getFloat("sp_key_saved_fontscale", 0);
        String saved_locale = preferences.getString("sp_key_saved_locale", "");

        // A stored 0 or empty string means nothing was saved yet, so the first change only records
        // values; for example, stored 420 dpi and a new 480 sets the flag. Only one branch runs,
        // but all of them set the same flag.
        if ((saved_densitydpi > 0) && (saved_densitydpi != conf.densityDpi)) {
            // This class only ever writes true to the flag.
            preferences.edit().putBoolean("sp_key_configuration_changed_need_to_restart", true).apply();
        } else if ((saved_fontscale > 0) && (saved_fontscale != conf.fontScale)) {
            preferences.edit().putBoolean("sp_key_configuration_changed_need_to_restart", true).apply();
        } else if (!saved_locale.isEmpty() && !saved_locale.equalsIgnoreCase(cLocale.toString())) {
            preferences.edit().putBoolean("sp_key_configuration_changed_need_to_restart", true).apply();
        }

        // The current density, font scale and locale are saved after the comparison, so the next
        // change is compared with these values.
        preferences.edit().putInt("sp_key_saved_densitydpi", conf.densityDpi)
                .putFloat("sp_key_saved_fontscale", conf.fontScale)
                .putString("sp_key_saved_locale", cLocale.toString())
                .apply();
    }

}
