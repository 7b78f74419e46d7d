/*
 * Unchecked, so database failures can pass through the database interfaces, which declare no
 * exceptions.
 */
package com.ibm.mce.sdk.api.db;

public class SdkDatabaseException extends RuntimeException {
    public SdkDatabaseException(String message) {
        super(message);
    }

    public SdkDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
