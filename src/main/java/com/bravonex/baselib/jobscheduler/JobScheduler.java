/*
 * Registers a periodic job with the platform JobScheduler under a fixed id and points it at
 * JobSchedulerService.
 */
package com.bravonex.baselib.jobscheduler;

import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;

import com.bravonex.baselib.common.TheApplication;

/**
 * Schedules JobSchedulerService's periodic main-data report (job 30).
 */
public class JobScheduler {
    static final int JOB_REPORT_MAIN_DATA = 30;
    private static final JobScheduler INSTANCE = new JobScheduler();

    public static JobScheduler getInstance() {
        return INSTANCE;
    }

    public void schedule(long intervalMillis, long flexMillis) {
        // The application context keeps the service lookup and the ComponentName independent of
        // any activity.
        Context context = TheApplication.getAppContext();
        android.app.job.JobScheduler scheduler =
                (android.app.job.JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Because the id is fixed, scheduling again replaces the earlier job instead of adding a
        // second one. A flex smaller than the platform minimum is raised to that minimum.
        JobInfo job = new JobInfo.Builder(JOB_REPORT_MAIN_DATA, new ComponentName(context, JobSchedulerService.class))
                .setPeriodic(intervalMillis, Math.max(flexMillis, JobInfo.getMinFlexMillis()))
                .build();
        scheduler.schedule(job);
    }
}
