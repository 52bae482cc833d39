/*
 * Waits for the shared uploader future and runs one upload. Failures become an error log and a
 * metric counter rather than propagating to the executor.
 */
package com.amazon.mls.config.internal.sushi.tasks;

import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;
import com.amazon.mls.config.internal.core.metrics.InternalMetrics;
import com.amazon.mls.config.internal.core.processing.Task;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class UploadTask extends Task {
    /**
     * Upper bound on how long the task waits for initialization to publish the uploader.
     */
    private static final long TIMEOUT_SECONDS = 10L;
    private final Future<Uploader> uploader;

    public UploadTask(final Future<Uploader> uploader) {
        this.uploader = uploader;
    }

    @Override
    public void execute() {
        LogcatProxy.log("Executing Sushi UploadTask...");
        try {
            // Waits at most 10 seconds. A TimeoutException, or a NullPointerException when the
            // future holds null, is not caught by the first clause, so it falls to the Throwable
            // branch and is counted as uncaught.
            uploader.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .upload();

            LogcatProxy.log("Sushi UploadTask completed successfully");
        } catch (InterruptedException|ExecutionException e) {
            LogcatProxy.log(
                    LogLevel.ERROR,
                    "Sushi upload task failed.",
                    e);
            InternalMetrics.logCounter("sushi_upload_task_failed_w", 1L);
        } catch (Throwable e) {
            // This is to catch all MLS Sushi related uncaught exceptions
            LogcatProxy.log(
                    LogLevel.ERROR,
                    "Uncaught MLS Sushi exception for UploadTask.",
                    e);
            InternalMetrics.logCounter("sushi_upload_task_uncaught_e", 1L);
        }
    }
}
