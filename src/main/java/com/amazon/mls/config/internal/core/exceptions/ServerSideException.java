package com.amazon.mls.config.internal.core.exceptions;

/**
 * The service could not take the request now; it may be sent again later.
 */
public class ServerSideException extends Exception {
    public ServerSideException(String message) {
        super(message);
    }
}
