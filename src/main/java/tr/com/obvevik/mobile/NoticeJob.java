/*
 * Runs a background account sync and notice poll when the scheduler starts this job, then reports
 * the job as finished without asking for a retry.
 */
package tr.com.obvevik.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public final class NoticeJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters parameters) {
        AccountClient.IO.execute(() -> {
            try {
                AccountClient client = new AccountClient(this);
                client.sync();
                client.poll(true);
            } catch (Exception error) {
                Log.w("ZincirNotice", "Background notice refresh failed", error);
            }
            jobFinished(parameters, false);
        });
        // Returning true tells the scheduler the work goes on in the executor until jobFinished is
        // called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        return true;
    }
}
