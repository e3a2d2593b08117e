/*
 * Turns a job id and a service class into a JobScheduler job that needs any network connection.
 * start and launch differ only in the service they name, and stop cancels whatever is scheduled
 * under an id. Scheduling again under an id that is already in use replaces the earlier job with
 * that id.
 */
package com.samsung.android.gametuner.thin.network;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.samsung.android.gametuner.thin.GameTunerLog;

/**
 * Schedules the pulling jobs: start and stop the daily GameTunerPullingService under a job id,
 * and launch runs GameModeServerService, which fetches notices and the EULA, under another.
 */
public final class PullingServiceLauncher {
    private static final String TAG = "PullingServiceLauncher";

    private PullingServiceLauncher() {
    }

    public static void start(Context context, int jobId) {
        schedule(context, jobId, GameTunerPullingService.class);
    }

    public static void stop(Context context, int jobId) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(jobId);
        GameTunerLog.debug(TAG, "stop(" + jobId + ")");
    }

    public static void launch(Context context, int jobId) {
        schedule(context, jobId, GameModeServerService.class);
    }

    private static void schedule(Context context, int jobId, Class<?> service) {
        JobInfo job = new JobInfo.Builder(jobId, new ComponentName(context, service))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The result is JobScheduler's success or failure code. It is only logged, and callers get
        // no return value.
        int result = scheduler.schedule(job);
        GameTunerLog.debug(TAG, "schedule(" + service.getSimpleName() + ", " + jobId + "): " + result);
    }
}
