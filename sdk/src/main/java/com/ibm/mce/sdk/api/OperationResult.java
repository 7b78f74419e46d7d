/*
 * Stores a fixed success flag, message and Throwable, all set once in the constructor without
 * checks, so the message and the error may both be null.
 */
package com.ibm.mce.sdk.api;

public class OperationResult {
    private final boolean success;
    private final String message;
    private final Throwable error;

    public OperationResult(boolean success, String message, Throwable error) {
        this.success = success;
        this.message = message;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getError() {
        return error;
    }
}
