/*
 * Follows the same flow as the other job service but with message code 819. Ids 10, 40, 50, 60 and
 * 70 all run jobSchedulerPoster and id 30 runs reportPGMainData. Every job, known or not, is then
 * finished without rescheduling.
 */
package com.bravonex.baselib.jobscheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Message;

import com.bravonex.baselib.proxy.CommonLibrary;

public class JobSchedulerUIService extends JobService {
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            JobParameters params = (JobParameters) msg.obj;
            int jobId = params.getJobId();
            if (msg.what == 819) {
                switch (jobId) {
                    case 10:
                    case 40:
                    case 50:
                    case 60:
                    case 70:
                        CommonLibrary.INSTANCE.jobSchedulerPoster();
                        break;
                    case 30:
                        CommonLibrary.INSTANCE.reportPGMainData();
                        break;
                }
            }
            jobFinished((JobParameters) msg.obj, false);
            return true;
        }
    });

    @Override
    public boolean onStartJob(JobParameters params) {
        handler.sendMessage(Message.obtain(handler, 819, params));
        // Returning true keeps the job open until the handler calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Drops all queued 819 messages; returning false means a stopped job is not retried.
        handler.removeMessages(819);
        return false;
    }
}
