/*
 * Runs scheduled jobs by id. onStartJob hands the parameters to a handler as message 820, which
 * runs the CommonLibrary task for id 20, 30 or 100 and then finishes the job without rescheduling;
 * jobs with other ids are simply finished.
 */
package com.bravonex.baselib.jobscheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Message;

import com.bravonex.baselib.proxy.CommonLibrary;

public class JobSchedulerService extends JobService {
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            JobParameters params = (JobParameters) msg.obj;
            int jobId = params.getJobId();
            if (msg.what == 820) {
                switch (jobId) {
                    case 20:
                        CommonLibrary.INSTANCE.jobSchedulerPoster();
                        break;
                    case 30:
                        CommonLibrary.INSTANCE.reportPGMainData();
                        break;
                    case 100:
                        CommonLibrary.INSTANCE.reset();
                        break;
                }
            }
            jobFinished((JobParameters) msg.obj, false);
            return true;
        }
    });

    @Override
    public boolean onStartJob(JobParameters params) {
        handler.sendMessage(Message.obtain(handler, 820, params));
        // Returning true tells the system the job keeps running after this call; the handler's
        // jobFinished call ends it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Removes every pending 820 message, not only the one for this job, and returning false
        // asks the system not to reschedule.
        handler.removeMessages(820);
        return false;
    }
}
