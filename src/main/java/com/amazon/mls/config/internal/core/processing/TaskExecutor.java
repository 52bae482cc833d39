package com.amazon.mls.config.internal.core.processing;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one at a time, in the order given, on one background thread.
 */
public class TaskExecutor {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void execute(final Task task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        });
    }
}
