/*
 * The device's part, played under Robolectric for the start and the tests: the maker, the
 * installed game service (versionCode 115,100,000) with its stand-in bound for the app, and the
 * game apps the stand-in's data names, each with a launcher activity; and the job scheduler's
 * part of running a scheduled job.
 */
package com.samsung.android.gametuner.thin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dorlerio.gameservice.GameServiceStandIn;
import com.samsung.android.gametuner.thin.GameServiceConfig;

import org.json.JSONObject;
import org.robolectric.Robolectric;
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

    /**
     * Runs the job the app scheduled under this id, as the system's job scheduler would once its
     * constraints hold, waiting up to five seconds for it to be scheduled.
     */
    public JobService runJob(int id) throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (int i = 0; i < 50 && scheduler.getPendingJob(id) == null; i++) {
            Thread.sleep(100);
        }
        JobInfo job = scheduler.getPendingJob(id);
        scheduler.cancel(id);
        JobService service = Robolectric.buildService(
                Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        service.onStartJob(null);
        return service;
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
