package com.amazon.mls.config.internal.core.logcat;

/**
 * Levels that LogcatProxy maps to the Logcat levels of the same name.
 */
public enum LogLevel {
    ERROR,
    WARN,
    INFO,
    DEBUG
}
