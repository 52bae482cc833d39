package com.amazon.mls.config.internal.core.metrics;

import com.amazon.mls.config.internal.core.Priority;
import com.amazon.mls.config.internal.core.metrics.internal.Counter;
import com.amazon.mls.config.internal.core.metrics.internal.InternalMetricsUploadTask;
import com.amazon.mls.config.internal.core.processing.TaskScheduler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * InternalMetrics This class is responsible for holding metrics data inside of the device prior to
 * making it available for an upload task.
 */
public class InternalMetrics {
    /**
     * Starts as a LinkedList but becomes an ArrayList after the first getCountersAndDelete swap.
     */
    private static  volatile List<Counter> counters = new LinkedList<>();
    /**
     * Maximum number of counters held in memory before the oldest ones are dropped.
     */
    private static final int maxEventsToKeepInMemory = 5000;

    /**
     * Sets up the internal metrics by scheduling the upload task.
     *
     * @param scheduler task scheduler used to schedule metrics upload task.
     */
    public static void enable(TaskScheduler scheduler) {
        // Each call schedules another upload task, so repeated enabling adds more tasks.
        scheduler.schedule(new InternalMetricsUploadTask(), Priority.NORMAL);
    }

    /**
     * Record an aggregate counter with the given value.
     *
     * @param counterName Must be of the form [KEY]_[DATA TYPE] where the data type is one of _e for
     *                    error, _w for warning, or _d for debug. All others are illegal.
     */
    public static synchronized void logCounter(String counterName, long counterValue) {
        // Every add is preceded by this check, so the store never holds more than 5000 counters. A
        // 5001st counter evicts the oldest one.
        if (counters.size() == maxEventsToKeepInMemory) {
            // Remove the oldest counter.
            // This drops the "head" counters but we assume that
            // older counters are less important than newer counters,
            // and dropping counters is better than crashing the app due to an
            // OOM exception.
            counters.remove(0);
        }
        counters.add(new Counter(counterName, counterValue));
    }

    /**
     * Record a counter at a default value of 1.
     *
     * @param counterName Must be of the form [KEY]_[DATA TYPE] where the data type is one of _e for
     *                    error, _w for warning, or _d for debug.
     */
    public static void logCounter(String counterName) {
        // Shares the lock taken by the two-argument overload.
        logCounter(counterName, 1);
    }

    /**
     * Retrieve and delete all data logged so far. This is called by the upload task.
     *
     * @return the contents of the current internal metrics store
     */
    public static synchronized List<Counter> getCountersAndDelete() {
        // Swapping the list under the same lock as logCounter puts every counter in exactly one
        // batch. The caller owns the returned list, and later counters go into the fresh empty
        // one.
        List<Counter> oldCounters = counters;
        counters = new ArrayList<>();
        return oldCounters;
    }
}
