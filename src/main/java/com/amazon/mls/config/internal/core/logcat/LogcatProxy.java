/*
 * Sends all library log output to Android Logcat under the single tag below. Level-based overloads
 * map a LogLevel to the matching Log call, and the class-based overload prefixes the caller's
 * simple class name. The automation variants delegate unchanged to the plain overloads, so they
 * produce the same output.
 */
package com.amazon.mls.config.internal.core.logcat;

import android.util.Log;

/**
 * Proxy for Logcat.
 *
 */
public class LogcatProxy {
    private static final String LOG_TAG = "MobileLoggingSuite";

    /**
     * Overloads without a level always log at debug priority.
     */
    public static void log(String msg) {
        Log.d(LOG_TAG, msg);
    }

    public static void log(String msg, Throwable t) {
        Log.d(LOG_TAG, msg, t);
    }

    public static void log(LogLevel level, String message) {
        switch (level) {
            case ERROR:
                Log.e(LOG_TAG, message);
                break;
            case WARN:
                Log.w(LOG_TAG, message);
                break;
            case DEBUG:
                Log.d(LOG_TAG, message);
                break;
            // Any level other than ERROR, WARN or DEBUG is written at info priority.
            default:
                Log.i(LOG_TAG, message);
                break;
        }
    }

    public static void log(LogLevel level, String message, Class sourceClass) {
        // For example, a call from a class named Foo with message "x" logs "Foo : x".
        log(level, sourceClass.getSimpleName() + " : " + message);
    }

    public static void log(LogLevel level, String message, Throwable t) {
        switch (level) {
            case ERROR:
                Log.e(LOG_TAG, message, t);
                break;
            case WARN:
                Log.w(LOG_TAG, message, t);
                break;
            case DEBUG:
                Log.d(LOG_TAG, message, t);
                break;
            default:
                Log.i(LOG_TAG, message, t);
                break;
        }
    }

    public static void logForAutomation(String msg) {
        log(msg);
    }

    public static void logForAutomation(LogLevel level, String message) {
        log(level, message);
    }

    public static void logForAutomation(LogLevel level, String message, Class sourceClass) {
        log(level, message, sourceClass);
    }
}
