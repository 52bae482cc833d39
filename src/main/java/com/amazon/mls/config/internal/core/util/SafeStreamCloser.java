package com.amazon.mls.config.internal.core.util;

import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes streams without throwing; a null stream is ignored and a failure is logged.
 */
public final class SafeStreamCloser {
    private SafeStreamCloser() { }

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogcatProxy.log(LogLevel.WARN, "Failed to close stream", e);
        }
    }
}
