package com.amazon.mls.config.internal.core.exceptions;

/**
 * The request was rejected for a reason on this side; sending it again will not help.
 */
public class ClientSideException extends Exception {
    public ClientSideException(String message) {
        super(message);
    }

    public ClientSideException(String message, Throwable cause) {
        super(message, cause);
    }
}
