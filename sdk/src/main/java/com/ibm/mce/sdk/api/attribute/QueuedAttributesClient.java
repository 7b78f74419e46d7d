/*
 * Mirrors AttributesClient but with no callback, so a caller learns nothing of the server's
 * answer. The JSONException can come from turning the lists into the JSON strings that
 * AttributesQueueConsumer.addToQueue stores in the queue.
 */
package com.ibm.mce.sdk.api.attribute;

import android.content.Context;

import org.json.JSONException;

import java.util.List;

/**
 * Queues changes of the user's and the channel's attributes for the server.
 */
public interface QueuedAttributesClient {
    void setUserAttributes(Context context, List<Attribute> attributes) throws JSONException;

    void updateUserAttributes(Context context, List<Attribute> attributes) throws JSONException;

    void deleteUserAttributes(Context context, List<String> attributeKeys) throws JSONException;

    void updateChannelAttributes(Context context, List<Attribute> attributes) throws JSONException;

    void deleteChannelAttributes(Context context, List<String> attributeKeys) throws JSONException;
}
