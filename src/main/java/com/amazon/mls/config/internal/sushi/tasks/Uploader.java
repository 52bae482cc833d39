/*
 * Contract for running an upload and reporting a source group string.
 */
package com.amazon.mls.config.internal.sushi.tasks;

public interface Uploader {
    void upload();
    String getSourceGroup();
}
