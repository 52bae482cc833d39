/*
 * Turns a list of counters into one JSON body of the form {"events":[{"data":{...}},...]}.
 * formatCounters wraps each object built by formatEvent. formatEvent reads the current metadata
 * from ConfigurationApi for every counter and falls back to fixed defaults when a value is absent.
 * The marketplace field prefers the counter's own id over the global one and is written as
 * {"string":id}, or as JSON null when neither exists.
 */
package com.amazon.mls.config.internal.core.metrics.internal;

import com.amazon.mls.config.ConfigurationApi;
import com.amazon.mls.config.internal.core.logcat.LogLevel;
import com.amazon.mls.config.internal.core.logcat.LogcatProxy;
import com.amazon.mls.config.metadata.CommonMetadataKeys;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serialize a counter to a format usable by Sushi.
 */
class SushiSerializer {
    /**
     * The event's JSON text is inserted at %s, producing {"data":{...}}.
     */
    private static final String SUSHI_EVENT_FORMAT = "{\"data\":%s}";
    private static final String SUSHI_EVENT_LIST_PREFIX = "{\"events\":[";
    private static final String SUSHI_EVENT_LIST_SUFFIX = "]}";
    private static final String SUSHI_EVENT_DELIMITER = ",";


    private static final String SCHEMA_ID_KEY = "schemaId";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String PRODUCER_ID_KEY = "producerId";
    private static final String MESSAGE_ID_KEY = "messageId";
    private static final String MARKETPLACE_ID_KEY = "obfuscatedMarketplaceId";

    private static final String SERVICE_NAME_KEY = "serviceName";
    private static final String METRIC_NAME_KEY = "metricKey";
    private static final String METRIC_VALUE_KEY = "value";
    private static final String WEIGHT_KEY = "weight";
    private static final String UNIT_KEY = "unit";

    private static final String OS_KEY = "os";
    private static final String APP_VERSION_KEY = "app-version";

    private static final String MAP_KEY = "map";
    private static final String DIMENSIONS_KEY = "dimensions";
    private static final String STRING_KEY = "string";
    
    /**
     * The field names and nesting that formatEvent writes must match this schema id.
     */
    private static final String CURRENT_PMET_SCHEMA_ID = "nexus.GenericMetric.4";
    private static final String DEFAULT_PRODUCER_ID = "mls-im-android";
    private static final String DEFAULT_OS_VALUE = "GenericAndroid";
    private static final String DEFAULT_SERVICE_VALUE = "Unknown";

    /**
     * @param counters a list of {@link Counter} to format
     * @return The counter formatted for Sushi
     */
    static String formatCounters(List<Counter> counters) {
        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append(SUSHI_EVENT_LIST_PREFIX);
        int nrCounters = counters.size();
        for (int i = 0; i < nrCounters; i++) {
            try {
                // A counter that throws JSONException contributes no event and no delimiter.
                String event = String.format(SUSHI_EVENT_FORMAT, formatEvent(counters.get(i))
                        .toString());
                // Add a , before all but the first event written
                if (resultBuilder.length() > SUSHI_EVENT_LIST_PREFIX.length()) {
                    // The check uses the builder length, not i, so a failed first counter leaves
                    // no leading comma. For example, if counter 0 throws, counter 1 is appended
                    // directly after "[".
                    resultBuilder.append(SUSHI_EVENT_DELIMITER);
                }
                resultBuilder.append(event);
            } catch (JSONException e) {
                LogcatProxy.log(LogLevel.ERROR, "Failed to serialize counter to JSON", e);
            }
        }
        // An empty list, or one where every counter fails, still yields the valid body
        // {"events":[]}.
        resultBuilder.append(SUSHI_EVENT_LIST_SUFFIX);

        return resultBuilder.toString();
    }

    /**
     * Format a single Sushi PMET {@link org.json.JSONObject} from a single
     * {@link com.amazon.mls.config.internal.core.metrics.internal.Counter}
     *
     * @param counter Counter to format
     * @return a JSONObject with the fields properly formatted according to current schema version
     * If the schema ever changes, this will have to change too
     * @throws JSONException if the event cannot be serialized
     */
    private static JSONObject formatEvent(Counter counter) throws JSONException {
        String osName = null;
        String serviceName = null;
        String appVersion = null;
        String globalObfMarketplaceId = null;

        // Each link of the metadata chain is null-checked. If any link is null, all four values
        // stay null and the defaults below apply.
        if (ConfigurationApi.getInstance() != null && ConfigurationApi.getInstance()
                .getEventMetadata() != null && ConfigurationApi.getInstance().getEventMetadata()
                .getMetadataSnapshot() != null) {
            Map<String, String> currentMetadata = ConfigurationApi.getInstance().getEventMetadata()
                    .getMetadataSnapshot().getMetadata();

            osName = currentMetadata.get(CommonMetadataKeys.OsName.getKeyValue());
            serviceName = currentMetadata.get(CommonMetadataKeys.ApplicationName.getKeyValue());
            appVersion = currentMetadata.get(CommonMetadataKeys.ApplicationVersion.getKeyValue());
            globalObfMarketplaceId = currentMetadata.get(CommonMetadataKeys.ObfuscatedMarketplaceId.getKeyValue());
        }

        JSONObject eventJson = new JSONObject();
        eventJson.put(SCHEMA_ID_KEY, CURRENT_PMET_SCHEMA_ID);
        eventJson.put(TIMESTAMP_KEY, counter.getCreatedAt());
        eventJson.put(PRODUCER_ID_KEY, DEFAULT_PRODUCER_ID);
        eventJson.put(MESSAGE_ID_KEY, generateMessageId());
        // When no application name is present, the service name falls back to "Unknown".
        eventJson.put(SERVICE_NAME_KEY, (serviceName == null ? DEFAULT_SERVICE_VALUE : serviceName));
        eventJson.put(METRIC_NAME_KEY, counter.getCounterName());
        eventJson.put(METRIC_VALUE_KEY, counter.getCounterValue());
        eventJson.put(UNIT_KEY, counter.getMetricUnit().getName());
        eventJson.put(WEIGHT_KEY, counter.getMetricWeight());
        eventJson.put(MARKETPLACE_ID_KEY, getMarketplaceId(globalObfMarketplaceId, counter));

        Map<String, String> dims = new HashMap<>();
        // The os dimension always has a value, defaulting to "GenericAndroid". app-version is left
        // out entirely when unknown, rather than written as null.
        dims.put(OS_KEY, (osName == null ? DEFAULT_OS_VALUE : osName));
        if (appVersion != null) {
            dims.put(APP_VERSION_KEY, appVersion);
        }

        // Dimensions are nested as {"map":{"os":...,"app-version":...}}.
        JSONObject dimensions = new JSONObject().put(MAP_KEY, new JSONObject(dims));
        eventJson.put(DIMENSIONS_KEY, dimensions);

        return eventJson;
    }

    /**
     * @return A random ID generated by Java's UUID class.
     */
    private static String generateMessageId() {
        // A new random id is made on each call, so serializing the same counter twice gives two
        // different message ids.
        return UUID.randomUUID().toString();
    }

    /**
     * Returns Object because the result is either a JSONObject wrapper or JSONObject.NULL.
     */
    private static Object getMarketplaceId(String globalObfMarketplaceId, Counter counter) throws
            JSONException {
        String result = null;

        if (counter.getObfMarketplaceId() != null) {
            result = counter.getObfMarketplaceId();
        } else if (globalObfMarketplaceId != null) {
            result = globalObfMarketplaceId;
        }

        // JSONObject.NULL keeps the key in the output with a JSON null value. For example, a
        // counter with no id and a global id "X" gives {"string":"X"}.
        return (result != null ?
                new JSONObject().put(STRING_KEY, result) :
                JSONObject.NULL);
    }
}
