package com.amazon.mls.config.internal.core.processing;

import com.amazon.mls.config.internal.core.Priority;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs each scheduled task at once and then again after every delay, on its own background
 * thread.
 */
public class TaskScheduler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final long delayMillis;

    public TaskScheduler(final long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void schedule(final Task task, final Priority priority) {
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        }, 0, delayMillis, TimeUnit.MILLISECONDS);
    }
}
