package com.amazon.mls.config.internal.core.processing;

/**
 * A unit of work run by a TaskExecutor or a TaskScheduler.
 */
public abstract class Task {
    public abstract void execute();
}
