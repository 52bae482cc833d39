package com.amazon.mls.config.internal.core;

/**
 * Priority a task is scheduled with.
 */
public enum Priority {
    NORMAL
}
