/*
 * Runs an attribute change at once and returns its OperationResult to the caller instead of using
 * a callback. update picks update over set, and channel picks the channel's attributes over the
 * user's. fromQueue marks a call made while draining the queue; AttributesManager takes the same
 * flags.
 */
package com.ibm.mce.sdk.apiinternal;

import android.content.Context;

import com.ibm.mce.sdk.api.OperationResult;
import com.ibm.mce.sdk.api.attribute.Attribute;

import org.json.JSONException;

import java.io.IOException;
import java.util.List;

/**
 * The SDK's own direct attribute calls, which skip the queue.
 */
public interface AttributesClientInternal {
    OperationResult setAttributesNow(Context context, List<Attribute> attributes, boolean channel, boolean update,
                                     boolean fromQueue) throws JSONException, IOException;

    OperationResult deleteAttributesNow(Context context, List<String> attributeKeys, boolean channel,
                                        boolean fromQueue) throws JSONException, IOException;
}
