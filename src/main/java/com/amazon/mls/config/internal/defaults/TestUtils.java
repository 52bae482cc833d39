package com.amazon.mls.config.internal.defaults;

import android.content.Context;

/**
 * Reads the source group set for test runs from the app's SharedPreferences.
 */
public class TestUtils {
    public static final String TEST_SETTINGS_FILE = "mls_test_settings";
    public static final String TEST_SOURCE_GROUP_KEY = "test_source_group";

    private final Context context;

    public TestUtils(Context context) {
        this.context = context;
    }

    /**
     * @return the test source group, or null when none is set.
     */
    public String getTestSourceGroup() {
        return context.getSharedPreferences(TEST_SETTINGS_FILE, Context.MODE_PRIVATE)
                .getString(TEST_SOURCE_GROUP_KEY, null);
    }
}
