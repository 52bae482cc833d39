/*
 * Immutable bundle of what InitializationTask needs: a parent directory for storage, a byte cap,
 * an Android Context and an application id.
 */
package com.amazon.mls.config.settings;

import android.content.Context;

import java.io.File;

/**
 * Settings the caller hands to InitializationTask.
 */
public class RuntimeSettings {
    private final File parentDir;
    private final long maxStorageSizeBytes;
    private final Context androidContext;
    private final String applicationId;

    /**
     * Stores the values as given, with no checks; JobsTest shows the application id becomes the
     * recorder's source group unless a test source group is set in SharedPreferences.
     */
    public RuntimeSettings(File parentDir, long maxStorageSizeBytes, Context androidContext,
                           String applicationId) {
        this.parentDir = parentDir;
        this.maxStorageSizeBytes = maxStorageSizeBytes;
        this.androidContext = androidContext;
        this.applicationId = applicationId;
    }

    public File getParentDir() {
        return parentDir;
    }

    public long getMaxStorageSizeBytes() {
        return maxStorageSizeBytes;
    }

    public Context getAndroidContext() {
        return androidContext;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
