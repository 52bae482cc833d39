package com.amazon.mls.config.internal.core.exceptions;

/**
 * An event could not be serialized.
 */
public class SerializeException extends Exception {
}
