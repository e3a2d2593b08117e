/*
 * Runs a daily task that calls PullingServiceLauncher.launch with the application and 8192. The
 * task is scheduled from onCreate on a static thread pool, so it outlives the job and the service
 * instance. The future is static as well, and isPullingServiceOn checks it so that a second
 * service creation does not schedule a duplicate. onStartJob finishes the job at once, and
 * onStopJob cancels the schedule.
 */
package com.samsung.android.gametuner.thin.network;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.samsung.android.gametuner.thin.GameTunerLog;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GameTunerPullingService extends JobService {
    private static final String logTag = GameTunerPullingService.class.getSimpleName();

    static private ScheduledFuture<?> mPeriodicFuture;

    /**
     * Shared by every service instance so recreation reuses one pool.
     */
    static private ScheduledThreadPoolExecutor mScheduledThread;

    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.LONG);

    /**
     * The service counts as on only when a future exists and is neither cancelled nor done. A
     * periodic future becomes done only if it is cancelled or its task throws.
     */
    public static boolean isPullingServiceOn() {
        boolean isOn = false;
        GameTunerLog.debug(logTag, "isOnPullingService");

        if (mPeriodicFuture == null) {
            GameTunerLog.debug(logTag, "mPeriodicFuture is null");
        } else if (mPeriodicFuture.isCancelled()) {
            GameTunerLog.debug(logTag, "mPeriodicFuture is cancelled");
        } else if (mPeriodicFuture.isDone()) {
            GameTunerLog.debug(logTag, "mPeriodicFuture is done");
        } else {
            GameTunerLog.debug(logTag, "isOnPullingService true");
            isOn = true;
        }
        return isOn;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GameTunerLog.debug(logTag, "GameTunerPullingService create");

        if (isPullingServiceOn()) {
            GameTunerLog.debug(logTag, "GameTunerPullingService: timer already running");
            return;
        }

        // The pool is created once and reused by later service instances.
        if (mScheduledThread == null) {
            // The pool gets three threads, although only the one periodic task is scheduled here.
            mScheduledThread = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(3);
        }

        Runnable mPeriodicTask = new Runnable() {
            @Override
            public void run() {
                PullingServiceLauncher.launch(GameTunerPullingService.this.getApplication(), 8192);
            }
        };
        GameTunerLog.debug(logTag, "Registered Time: " + timeFormat.format(new Date()));
        // With an initial delay of 0 the task runs immediately. Each later run starts one day
        // after the previous run ends, so the start times drift by each run's duration.
        mPeriodicFuture = mScheduledThread.scheduleWithFixedDelay(mPeriodicTask, 0L, 1, TimeUnit.DAYS);
        GameTunerLog.debug(logTag, "GameTunerPullingService: mPeriodicFuture start");

    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        GameTunerLog.debug(logTag, "startPullingService");

        // The job is marked finished before this returns. The real work happens in the scheduled
        // task, not in the job.
        jobFinished(jobParameters, false);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        GameTunerLog.debug(logTag, "cancelPullingService");

        if (mPeriodicFuture != null) {
            // cancel(false) lets a launch that is already running finish, and the pool stays
            // alive. The future remains set but reads as cancelled, so the next onCreate schedules
            // a fresh task.
            mPeriodicFuture.cancel(false);
            GameTunerLog.debug(logTag, "GameTunerPullingService cancelled");
        }

        return false;
    }

    @Override
    public void onDestroy() {
        GameTunerLog.debug(logTag, "onDestroy(): finished PullingService");
        super.onDestroy();
    }


}
