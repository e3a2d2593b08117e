package com.samsung.android.gametuner.thin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.samsung.android.gametuner.thin.controls.DatabaseHelper;
import com.samsung.android.gametuner.thin.network.ApiClient;

import org.junit.After;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Runs each test on a fresh app: background loads of one test end before the next and its screens hear no more of the service, and the singletons go. */
public abstract class HostTest {

    @After
    public void forgetSingletons() throws Exception {
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(10, TimeUnit.SECONDS);
        Object manager = ReflectionHelpers.getStaticField(AppListManager.class, "instance");
        if (manager != null) {
            // Its finalizer would otherwise unbind in a later test, which Robolectric answers with
            // onServiceDisconnected, and the manager's rebind then reaches that test's main looper.
            ((java.util.List<?>) ReflectionHelpers.getField(manager, "callbacks")).clear();
            ReflectionHelpers.setField(manager, "gameService", null);
        }
        ReflectionHelpers.setStaticField(AppListManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(ApiClient.class, "instance", null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
    }
}
