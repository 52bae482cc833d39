/*
 * Registers a periodic JobScheduler job that runs BackupUploaderService for one sushi directory.
 * schedule first checks device support, which is computed once and cached. It then reads a static
 * flag: when the flag is set, it cancels any job whose id is the directory's hash, submits a fresh
 * job, and clears the flag so later calls skip. setShouldScheduleBackupUploader sets the flag
 * again, and the service calls it when no events remain to upload. Both public methods are
 * synchronized on the class, which guards the static state.
 */
package com.amazon.mls.config.internal.sushi.uploader;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;

import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;
import com.amazon.mls.config.internal.core.metrics.InternalMetrics;

import java.util.Locale;
import java.util.Random;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BackupUploaderScheduler {
    /**
     * Tri-state cache: null until the first check, then reused for the life of the process. It is
     * only touched from inside synchronized schedule.
     */
    private static Boolean deviceNotSupported = null;

    //** set this boolean back to "true" when number of uploaded events changes to 0
    private static boolean shouldScheduleBackupUploader = true;

    private enum SchedulerAction {
        Schedule,
        Unschedule,
        Skip,
    }

    // Schedule a job to run every 30 minutes
    static final long SCHEDULED_INTERVAL_MILLIS = 30 * 60 * 1000;

    // Job scheduler will introduce random div in scheduled interval
    private static final long SCHEDULED_INTERVAL_RAND_MILLIS = 60 * 60 * 1000;

    /**
     * Returns true whenever the Schedule branch runs. A failed registration inside scheduleJob is
     * logged and counted, not reported through this result.
     */
    public static synchronized boolean schedule(final String sourceGroup,
                                                final String sushiDir, final Context context,
                                                final long maxStorage) {
        if (deviceNotSupported(context)) {
            return false;
        }

        final SchedulerAction shouldSchedule = getSchedulerAction();

        switch (shouldSchedule) {
            case Schedule:
                // The cancel uses the same id that scheduleJob builds, parentDir.hashCode() with
                // sushiDir passed as parentDir. This replaces the directory's earlier job instead
                // of adding a second one.
                cancelSchedule(sushiDir.hashCode(), context);
                scheduleJob(sushiDir, sourceGroup, context, maxStorage);
                // Once cleared, every later call returns false without touching JobScheduler until
                // the flag is set back to true.
                shouldScheduleBackupUploader = false;
                return true;

            case Unschedule:
                cancelSchedule(sushiDir.hashCode(), context);
                return false;

            case Skip:
            default:
                return false;
        }
    }

    /**
     * Determine if the Backup uploader is supported on this device.
     * @param context the app context. used for getting the job scheduler service
     * @return true if we think this device is not supported and false otherwise
     */
    private static boolean deviceNotSupported(final Context context) {
        // Evaluated only on the first call. Later calls return the cached answer whatever context
        // they pass.
        if (deviceNotSupported == null) {
            deviceNotSupported = false;

            // MLS BackupUploaderService is an implementation of JobService class which
            // requires min API level of 21.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                LogcatProxy.log(String.format(Locale.US,
                        "MLS BackupUploader is not supported on devices running API level "
                                + "(%d). Level 21 or more required.", Build.VERSION.SDK_INT));
                deviceNotSupported = true;
            }

            // A missing JobScheduler service also marks the device unsupported, and that answer
            // stays cached for the process.
            final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler == null) {
                LogcatProxy.log(LogLevel.ERROR, "Failed to get reference to Job Scheduler Service");
                deviceNotSupported = true;
            }
        }

        return deviceNotSupported;
    }

    private static SchedulerAction getSchedulerAction() {
        if (shouldScheduleBackupUploader) {
            return SchedulerAction.Schedule;
        } else {
            return SchedulerAction.Skip;
        }
    }

    private static void scheduleJob(final String parentDir, final String sourceGroup, final Context context,
                                    final long maxStorageBytes) {
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        final ComponentName uploadComponent = new ComponentName(context.getApplicationContext(),
                BackupUploaderService.class);

        // These keys must match the ones BackupUploaderService reads. SCHEDULING_TIME uses
        // elapsedRealtime so the service can skip runs that come less than 30 minutes after
        // scheduling.
        final PersistableBundle bundle = new PersistableBundle();
        bundle.putString("PARENT_DIR", parentDir);
        bundle.putString("SOURCE_GROUP", sourceGroup);
        bundle.putLong("MAX_STORAGE_BYTES", maxStorageBytes);
        bundle.putLong("SCHEDULING_TIME", SystemClock.elapsedRealtime());

        // Periodic interval not guaranteed to be exactly a certain length because of
        // random interval div introduced by Android JobScheduler. We guarantee ourselves
        // in the service that we will not actually run jobs back-to-back.
        final JobInfo uploadJobInfo = new JobInfo.Builder(parentDir.hashCode(), uploadComponent)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(SCHEDULED_INTERVAL_MILLIS
                        + new Random().nextInt((int) SCHEDULED_INTERVAL_RAND_MILLIS))
                .setRequiresDeviceIdle(false)
                .setRequiresCharging(false)
                .setExtras(bundle)
                .build();

        // When the service is missing, the failure is only counted, with no log line.
        if (jobScheduler != null) {
            final int status = jobScheduler.schedule(uploadJobInfo);
            if (status == JobScheduler.RESULT_SUCCESS) {
                LogcatProxy.logForAutomation("Successfully scheduled upload job; sourceGroup: "
                        + sourceGroup + "; sushiDir: " + parentDir);
            } else {
                LogcatProxy.log(LogLevel.ERROR, "Failed to schedule upload job; sourceGroup: "
                        + sourceGroup + "; sushiDir: " + parentDir);
                InternalMetrics.logCounter("sushi_backup_uploader_schedule_failed_e");
            }
        } else {
            InternalMetrics.logCounter("sushi_backup_uploader_schedule_failed_e");
        }
    }

    private static void cancelSchedule(final int jobId, final Context context) {
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            LogcatProxy.log("Unschedule BackupUploader for MLS with jobId: " + jobId);
            jobScheduler.cancel(jobId);
        }
    }

    public static synchronized void setShouldScheduleBackupUploader(final boolean shouldSchedule) {
        shouldScheduleBackupUploader = shouldSchedule;
    }
}
