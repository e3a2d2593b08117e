/*
 * The device's part, played under Robolectric for the start and the tests: the maker, the
 * installed game service (versionCode 115,100,000) with its stand-in bound for the app, and the
 * game apps the stand-in's data names, each with a launcher activity.
 */
package com.samsung.android.gametuner.thin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dorlerio.gameservice.GameServiceStandIn;
import com.samsung.android.gametuner.thin.GameServiceConfig;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Map;

public final class GameTunerHost {
    public final Application app;
    public final GameServiceStandIn service;

    private GameTunerHost(String manufacturer) throws Exception {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel("SM-G960F");
        app = RuntimeEnvironment.getApplication();
        service = GameServiceStandIn.fromDataFile();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        install(pm, GameServiceConfig.GAME_SERVICE_PACKAGE, "Game Service", 115_100_000);
        for (Map.Entry<String, JSONObject> e : service.packages.entrySet()) {
            install(pm, e.getKey(), e.getValue().getString("label"), e.getValue().getInt("versionCode"));
            ComponentName launcher = new ComponentName(e.getKey(), e.getKey() + ".MainActivity");
            pm.addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(launcher, filter);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(GameServiceConfig.GAME_SERVICE_PACKAGE, "GameService"), service);
    }

    /** A Samsung device with the game service and the data file's apps. */
    public static GameTunerHost samsung() throws Exception {
        return new GameTunerHost("samsung");
    }

    public static GameTunerHost of(String manufacturer) throws Exception {
        return new GameTunerHost(manufacturer);
    }

    private static void install(ShadowPackageManager pm, String name, String label, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = versionCode;
        info.versionName = String.valueOf(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        pm.installPackage(info);
    }
}
