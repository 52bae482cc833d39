/*
 * Maps each supported region to a fixed HTTPS host and builds the upload URL for a source group on
 * that host.
 */
package com.amazon.mls.config.internal.core.network;

import com.amazon.mls.config.internal.core.configuration.Region;

import java.net.MalformedURLException;
import java.net.URL;

public enum SushiEndpoint {

    NA("events-na.example", "na"),
    EU("events-eu.example", "eu"),
    FE("events-fe.example", "fe"),
    CN("events-cn.example", "cn"),
    ;

    private static final String PROTOCOL = "https";
    private static final int PORT = 443;
    private static final String EVENTS_PREFIX = "/1/events/";

    private final String endpoint;
    private final String region;

    SushiEndpoint(final String endpoint, final String region) {
        this.endpoint = endpoint;
        this.region = region;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getProtocol() {
        return PROTOCOL;
    }

    public int getPort() {
        return PORT;
    }

    public String getRegion() {
        return region;
    }

    public URL getURL(final String sourceGroup) throws MalformedURLException {
        // The path is /1/events/ followed by the source group exactly as given, on port 443, so
        // group abc yields path /1/events/abc.
        return new URL(PROTOCOL, endpoint, PORT, EVENTS_PREFIX + sourceGroup);
    }

    public static SushiEndpoint getEndpointFromRegion(final Region region) {
        switch (region) {
            case NA:
                return NA;
            case EU:
                return EU;
            case FE:
                return FE;
            case CN:
                return CN;
            default:
                // Any Region value without its own case falls back to NA instead of failing.
                return NA;
        }
    }
}
