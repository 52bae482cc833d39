package com.amazon.mls.config.internal.sushi.uploader;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;
import com.amazon.mls.config.internal.core.metrics.InternalMetrics;
import com.amazon.mls.config.internal.core.weblab.MlsWeblabs;
import com.amazon.mls.config.internal.sushi.SushiRecorder;

import java.io.File;

/**
 * A {@link JobScheduler JobService} implementation to enable backup uploading to run in the
 * background periodically. This service is scheduled by the {@link BackupUploaderScheduler} and
 * reuses {@link SushiRecorder} for uploading.
 */
@TargetApi(Build.VERSION_CODES.N)
public class BackupUploaderService extends JobService {
    /**
     * Returning false ends the job at once. Returning true means the upload continues on its own
     * thread and jobFinished must be called.
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        LogcatProxy.logForAutomation("MLS backup uploader job started");

        final String parentDir = jobParameters.getExtras().getString("PARENT_DIR");
        final String sourceGroup = jobParameters.getExtras().getString("SOURCE_GROUP");
        // getLong returns 0 for a missing key, so an absent value fails the <= 0 check below.
        final long maxStorageBytes = jobParameters.getExtras().getLong("MAX_STORAGE_BYTES");
        final long schedulingTime = jobParameters.getExtras().getLong("SCHEDULING_TIME");
        final int jobId = jobParameters.getJobId();

        // Invalid extras cancel the job for good, since every later run would get the same extras.
        if (parentDir == null) {
            cancelJob(jobId, "Cannot execute backup upload because parentDir is null");
            return false;
        } else if (sourceGroup == null) {
            cancelJob(jobId, "Cannot execute backup upload because sourceGroup is null");
            return false;
        } else if (maxStorageBytes <= 0) {
            cancelJob(jobId, "Cannot execute backup upload because maxStorageBytes is <= 0");
            return false;
        } else if (SystemClock.elapsedRealtime() - schedulingTime
                < BackupUploaderScheduler.SCHEDULED_INTERVAL_MILLIS) {
            // Make sure that the job has been running for the full time period because
            // there is no way to specify an exact period time for a job. So skip the job
            // here in the pathological case the job can be run too frequently.
            LogcatProxy.logForAutomation("Not executing backup job because it was "
                    + "called to soon after it was scheduled");
            // Returning false without cancelling keeps the periodic job, so a later run can pass
            // this check.
            return false;
        }

        final Context androidContext = getApplicationContext();

        // Launch async on a fresh thread so the job callback is not blocked by the upload
        MlsWeblabs.getInstance(androidContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final SushiRecorder sushiRecorder = SushiRecorder.getSushiRecorderInstance(
                            new File(parentDir), sourceGroup, maxStorageBytes, androidContext);
                    // With nothing to upload, the periodic job is cancelled and the scheduler flag
                    // is reset so a later schedule() call creates it again.
                    if (!sushiRecorder.hasEventsReadyForUpload()) {
                        LogcatProxy.log("Stopping MLS backup uploader because there are no more "
                                + "events to upload.");
                        cancelJob(jobId);
                        BackupUploaderScheduler.setShouldScheduleBackupUploader(true);
                    } else {
                        sushiRecorder.upload();
                    }
                } finally {
                    LogcatProxy.logForAutomation("MLS backup uploader upload finished");
                    // In finally so the job is always released, even if recorder creation or
                    // upload throws; false asks for no retry.
                    jobFinished(jobParameters, false);
                }
            }
        }).start();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Scheduler should not reschedule the job
        return false;
    }

    /**
     * Every invalid-extras case is counted under the same metric before the job is cancelled.
     */
    private void cancelJob(final int jobId, final String reason) {
        LogcatProxy.log(LogLevel.ERROR, reason);
        InternalMetrics.logCounter("sushi_backup_uploader_illegal_argument_exception_e");

        cancelJob(jobId);
    }

    private void cancelJob(final int jobId) {
        final JobScheduler jobScheduler = (JobScheduler) getApplicationContext()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.cancel(jobId);
        }
    }
}
