/*
 * Defines the on-disk layout: a UTF-8 JSON object whose "events" array holds {"data":...} records.
 * Files are limited to 1 MiB and 500 records. The writer emits the prefix, the records, delimiters
 * and the suffix piece by piece, and parseSushiEntries reads the joined whole back.
 */
package com.amazon.mls.config.internal.sushi.writer;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SushiFormatter {
    private static final String SUSHI_EVENT_FORMAT = "{\"data\":%s}";
    private static final String SUSHI_EVENT_ARRAY_KEY = "events";
    private static final String SUSHI_EVENT_FILE_PREFIX_FORMAT = "{\"%s\":[";
    private static final String SUSHI_EVENT_FILE_SUFFIX = "]}";
    private static final String EVENT_DELIMITER = ",";
    public static final Charset CHARSET = Charset.forName("UTF-8");

    private static final int SUSHI_FILE_SIZE_LIMIT = 1048576; // 1 MiB in bytes (1024 * 1024)
    private static final int SUSHI_MAX_RECORDS_COUNT = 500;


    /**
     * The event text is inserted unescaped, so it must already be a valid JSON value, or parsing
     * the file later fails.
     */
    public String formatRecord(String event) {
        return String.format(SUSHI_EVENT_FORMAT, event);
    }

    public String getFilePrefix() {
        return String.format(SUSHI_EVENT_FILE_PREFIX_FORMAT, SUSHI_EVENT_ARRAY_KEY);
    }

    public String getFileSuffix() {
        return SUSHI_EVENT_FILE_SUFFIX;
    }

    public String getRecordDelimiter() {
        return EVENT_DELIMITER;
    }

    public Charset getCharset() {
        return CHARSET;
    }

    public long getMaxFileSizeBytes() {
        return SUSHI_FILE_SIZE_LIMIT;
    }

    public int getMaxRecordCount() {
        return SUSHI_MAX_RECORDS_COUNT;
    }

    /**
     * Expects the complete object including the suffix; a missing "events" key or malformed text
     * throws JSONException.
     */
    public JSONArray parseSushiEntries(String fileData) throws JSONException {
        JSONObject jsonObject = new JSONObject(fileData);
        return jsonObject.getJSONArray(SUSHI_EVENT_ARRAY_KEY);
    }
}
