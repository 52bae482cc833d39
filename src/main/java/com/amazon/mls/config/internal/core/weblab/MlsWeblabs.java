package com.amazon.mls.config.internal.core.weblab;

import android.content.Context;

/**
 * Stand-in for the client of the experiment (weblab) service, which is not part of this library.
 * It only makes the one instance a process that BackupUploaderService asks for; nothing reads a
 * treatment from it.
 */
public final class MlsWeblabs {
    private static MlsWeblabs instance;

    private MlsWeblabs() { }

    public static synchronized MlsWeblabs getInstance(Context context) {
        if (instance == null) {
            instance = new MlsWeblabs();
        }
        return instance;
    }
}
