/*
 * Null-safe check, true only for a string with at least one character.
 */
package com.amazon.mls.config.internal.core.util;

public final class Strings {
    private Strings() { }

    public static boolean isNotNullOrEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
