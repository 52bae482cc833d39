package com.amazon.mls.config.internal.sushi.tasks;

import com.amazon.mls.config.internal.core.Priority;
import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;
import com.amazon.mls.config.internal.core.metrics.InternalMetrics;
import com.amazon.mls.config.internal.core.processing.Task;
import com.amazon.mls.config.internal.core.util.Strings;
import com.amazon.mls.config.internal.defaults.TestUtils;
import com.amazon.mls.config.internal.sushi.SushiRecorder;
import com.amazon.mls.config.internal.sushi.util.FileUtils;
import com.amazon.mls.config.settings.RuntimeSettings;

import java.io.File;

/**
 * Builds the SushiRecorder and publishes it through both futures, which the write, upload and
 * background tasks wait on.
 */
public class InitializationTask extends Task {
    private static final String SUSHI_DIR = "sushi_normal";

    /**
     * We need to share the same SushiRecorder instance between the WriteTask and the UploadTask.
     * To enforce this, both task will be sharing the same CompletableFuture.
     */
    private final CompletableFuture<Writer> writerFuture;
    /**
     * We need to share the same SushiRecorder instance between the WriteTask and the UploadTask.
     * To enforce this, both task will be sharing the same CompletableFuture.
     */
    private final CompletableFuture<Uploader> uploaderFuture;

    private final RuntimeSettings runtimeSettings;
    private final Priority priority;

    /**
     * @param writerFuture SushiRecorder singleton will be set by this task.
     * @param uploaderFuture SushiRecorder singleton will be set by this task.
     */
    public InitializationTask(
            final CompletableFuture<Writer> writerFuture,
            final CompletableFuture<Uploader> uploaderFuture,
            final RuntimeSettings runtimeSettings,
            final Priority priority) {
        this.writerFuture = writerFuture;
        this.uploaderFuture = uploaderFuture;
        this.runtimeSettings = runtimeSettings;
        this.priority = priority;
    }

    @Override
    public void execute() {
        LogcatProxy.logForAutomation("Executing Sushi InitializationTask...");

        // Stays null if creation throws; the finally block then completes both futures with null.
        SushiRecorder sushiRecorder = null;
        try {
            // Recorder files live in the "sushi_normal" child of the configured parent directory.
            final File sushiDir = FileUtils.getChildPath(runtimeSettings.getParentDir(), SUSHI_DIR);

            // Passing it to both complete calls requires SushiRecorder to be both a Writer and an
            // Uploader.
            sushiRecorder = SushiRecorder.getSushiRecorderInstance(
                    sushiDir,
                    getSourceGroup(runtimeSettings),
                    runtimeSettings.getMaxStorageSizeBytes(),
                    runtimeSettings.getAndroidContext());
        } catch (Throwable e) {
            // This is to catch all MLS Sushi related uncaught exceptions
            LogcatProxy.log(
                    LogLevel.ERROR,
                    "Uncaught MLS Sushi exception for InitializationTask.",
                    e);
            InternalMetrics.logCounter("sushi_init_task_uncaught_e", 1L);
        } finally {
            // Completing in finally always releases tasks blocked in get(), even on failure.
            // Without it they would wait for their full timeout, or forever in the background
            // hook.
            writerFuture.complete(sushiRecorder);
            uploaderFuture.complete(sushiRecorder);

            LogcatProxy.logForAutomation("Finished executing Sushi InitializationTask");
        }
    }

    RuntimeSettings getConfig() {
        return runtimeSettings;
    }

    /**
     * A non-empty test source group from TestUtils takes precedence over the application id.
     */
    private String getSourceGroup(final RuntimeSettings runtimeSettings) {
        final String testSourceGroup = new TestUtils(runtimeSettings.getAndroidContext()).getTestSourceGroup();
        if (Strings.isNotNullOrEmpty(testSourceGroup)) {
            return testSourceGroup;
        } else {
            return runtimeSettings.getApplicationId();
        }
    }
}
