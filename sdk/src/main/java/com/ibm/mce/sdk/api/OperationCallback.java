/*
 * Generic over the operation type T. Success and failure each get the operation and its
 * OperationResult through their own method.
 */
package com.ibm.mce.sdk.api;

/**
 * Hears how an operation ended.
 */
public interface OperationCallback<T> {
    void onSuccess(T operation, OperationResult result);

    void onFailure(T operation, OperationResult result);
}
