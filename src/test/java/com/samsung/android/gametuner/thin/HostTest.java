package com.samsung.android.gametuner.thin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.android.gametuner.thin.controls.DatabaseHelper;
import com.samsung.android.gametuner.thin.data.GtDbHelper;
import com.samsung.android.gametuner.thin.host.GameTunerHost;
import com.samsung.android.gametuner.thin.network.ApiClient;
import com.samsung.android.gametuner.thin.network.GameTunerPullingService;

import org.junit.After;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs each test on a fresh app: background loads of one test end before the next, its screens
 * hear no more of the service, and the singletons go.
 */
public abstract class HostTest {

    private static final List<Object> OLD_DB_HELPERS = new ArrayList<>();

    /** Waits until the AsyncTasks queued so far have run. */
    static void drainBackground() throws Exception {
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(10, TimeUnit.SECONDS);
    }

    @After
    public void forgetSingletons() throws Exception {
        drainBackground();
        Object manager = ReflectionHelpers.getStaticField(AppListManager.class, "instance");
        if (manager != null) {
            // Its finalizer would otherwise unbind in a later test, which Robolectric answers with
            // onServiceDisconnected, and the manager's rebind then reaches that test's main looper.
            ((List<?>) ReflectionHelpers.getField(manager, "callbacks")).clear();
            ReflectionHelpers.setField(manager, "gameService", null);
        }
        ReflectionHelpers.setStaticField(AppListManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(ApiClient.class, "instance", null);
        // GtDbHelper's finalizer closes the database it reaches through DatabaseHelper's singleton,
        // which by then would be a later test's, so each test's helper is kept from collection.
        OLD_DB_HELPERS.add(ReflectionHelpers.getStaticField(GtDbHelper.class, "mInstance"));
        ReflectionHelpers.setStaticField(GtDbHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Mode.class, "instance", null);
        // The pulling timer lives as long as the process; stopping its job lets the next test start one.
        new GameTunerPullingService().onStopJob(null);
    }

    /**
     * A Samsung device in the tuner's custom mode: on connect the app adds its custom mode, which
     * gets id 1, the id the stand-in reports as last applied.
     */
    static GameTunerHost customMode() throws Exception {
        GameTunerHost host = GameTunerHost.samsung();
        host.service.mode = 4;
        return host;
    }

    /** Starts an activity as its intent would and lets the main looper settle. */
    static <T extends android.app.Activity> T open(Class<T> type, android.content.Intent intent) {
        T activity = org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Answers the confirmation dialog on screen with its apply button. */
    static void confirm() {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_apply).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out and returns its row whose view titleId shows text, waiting up to 5 s. */
    static View row(ViewGroup list, int titleId, String text) throws Exception {
        for (int i = 0; i < 50; i++) {
            idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 2000);
            for (int c = 0; c < list.getChildCount(); c++) {
                TextView title = list.getChildAt(c).findViewById(titleId);
                if (title != null && text.equals(title.getText().toString())) {
                    return list.getChildAt(c);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * The main screen of a returning user once its games are listed, its page then replaced by
     * another version's page, which nothing in this version hosts.
     */
    static android.app.Activity mainScreenShowing(GameTunerHost host, android.app.Fragment page) throws Exception {
        prefs(host.app).edit().putBoolean("sp_key_fa_agreement_answered", true).apply();
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("navigation_drawer_learned", true).apply();
        android.app.Activity main = org.robolectric.Robolectric.buildActivity(
                com.samsung.android.gametuner.thin.activity.MainActivity.class).setup().get();
        row(main.findViewById(R.id.rc_games), R.id.textView_title, "Road Racer");
        main.getFragmentManager().beginTransaction()
                .replace(R.id.container, page).commitNow();
        idle();
        return main;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("SP_FILE", Context.MODE_PRIVATE);
    }
}
