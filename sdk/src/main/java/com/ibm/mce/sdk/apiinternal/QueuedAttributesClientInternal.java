package com.ibm.mce.sdk.apiinternal;

/**
 * Marks the SDK's queued attributes client.
 */
public interface QueuedAttributesClientInternal {
}
