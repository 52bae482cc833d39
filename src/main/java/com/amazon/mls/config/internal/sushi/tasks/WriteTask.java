/*
 * Writes one event through the shared writer once the future publishes it. Failures are logged and
 * counted instead of reaching the executor.
 */
package com.amazon.mls.config.internal.sushi.tasks;

import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;
import com.amazon.mls.config.internal.core.metrics.InternalMetrics;
import com.amazon.mls.config.internal.core.processing.Task;
import com.amazon.mls.config.internal.defaults.TransportedEvent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class WriteTask extends Task {
    private static final long TIMEOUT_SECONDS = 10L;
    /**
     * Held as a plain Future even though the constructor takes a CompletableFuture; only the timed
     * get is used.
     */
    private final Future<Writer> writerFuture;
    private final TransportedEvent message;

    public WriteTask(final CompletableFuture<Writer> writerFuture, final TransportedEvent message) {
        this.writerFuture = writerFuture;
        this.message = message;
    }

    @Override
    public void execute() {
        try {
            // Blocks for up to 10 seconds. A timeout or a null writer ends in the Throwable branch
            // under the uncaught counter, and the event is not written or retried.
            writerFuture.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .write(message);
        } catch (InterruptedException|ExecutionException e) {
            LogcatProxy.log(
                    LogLevel.ERROR,
                    "Sushi write task failed.",
                    e);
            InternalMetrics.logCounter("sushi_write_task_failed_w", 1L);
        } catch (Throwable e) {
            // This is to catch all MLS Sushi related uncaught exceptions
            LogcatProxy.log(
                    LogLevel.ERROR,
                    "Uncaught MLS Sushi exception for WriteTask.",
                    e);
            InternalMetrics.logCounter("sushi_write_task_uncaught_e", 1L);
        }
    }
}
