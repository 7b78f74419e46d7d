/*
 * Stores attribute changes as string maps in the attributes queue and replays them. addToQueue
 * writes the map. The AttributesJob named by getJobClass turns job extras back into that map.
 * runTask sends it through AttributesManager, marks the queue head done or failed, and fires the
 * waiting callback by its request id.
 */
package com.ibm.mce.sdk.attributes;

import android.content.Context;
import android.os.Bundle;

import com.ibm.mce.sdk.api.OperationResult;
import com.ibm.mce.sdk.api.attribute.Attribute;
import com.ibm.mce.sdk.job.MceSdkOneTimeJob;
import com.ibm.mce.sdk.util.AttributesUtil;
import com.ibm.mce.sdk.util.Logger;
import com.ibm.mce.sdk.wi.QueueConsumerService;

import org.json.JSONException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Consumes the attributes queue: sends each queued change to the server, then fires its callback.
 */
public class AttributesQueueConsumer extends QueueConsumerService {
    private static final String TAG = "AttributesQueueConsumer";
    /**
     * These keys name the entries of the queued map; a map with KEYS_KEY is a delete, and any
     * other is a set or an update.
     */
    static final String ATTRIBUTES_KEY = "attributes";
    static final String KEYS_KEY = "keys";
    static final String CHANNEL_KEY = "channel";
    static final String UPDATE_KEY = "update";
    static final String REQUEST_ID_KEY = "requestId";

    public AttributesQueueConsumer() {
        super(TAG);
    }

    /**
     * Queues a set or update: the attributes become a JSON string, and the update flag becomes the
     * string true or false.
     */
    public static void addToQueue(Context context, List<Attribute> attributes, boolean channel, boolean update,
                                  String requestId) throws JSONException {
        Map<String, String> extra = extra(channel, requestId);
        extra.put(ATTRIBUTES_KEY, AttributesUtil.getAttributesAsString(attributes));
        extra.put(UPDATE_KEY, String.valueOf(update));
        new AttributesQueueManager(context).add(new AttributesQueueConsumer(), extra);
    }

    /**
     * Queues a delete: the keys become a JSON string, and no update entry is written.
     */
    public static void addToQueue(Context context, List<String> attributeKeys, boolean channel, String requestId)
            throws JSONException {
        Map<String, String> extra = extra(channel, requestId);
        extra.put(KEYS_KEY, AttributesUtil.getAttributeKeysAsString(attributeKeys));
        new AttributesQueueManager(context).add(new AttributesQueueConsumer(), extra);
    }

    private static Map<String, String> extra(boolean channel, String requestId) {
        Map<String, String> extra = new HashMap<String, String>();
        extra.put(CHANNEL_KEY, String.valueOf(channel));
        // A null request id is left out, so runTask fires no callback for that change.
        if (requestId != null) {
            extra.put(REQUEST_ID_KEY, requestId);
        }
        return extra;
    }

    @Override
    public Class<?> getJobClass(Context context) {
        return AttributesJob.class;
    }

    /**
     * Sends the queue's head change; on success it leaves the queue and its callback fires.
     */
    @Override
    protected void runTask(Context context, Map<String, String> meta) {
        AttributesQueueManager queue = new AttributesQueueManager(context);
        // Boolean.parseBoolean gives false for a missing entry, so an absent channel flag means
        // the user, and an absent update flag means set.
        boolean channel = Boolean.parseBoolean(meta.get(CHANNEL_KEY));
        OperationResult result = null;
        try {
            if (meta.containsKey(KEYS_KEY)) {
                result = AttributesManager.deleteAttributes(context, channel, meta.get(KEYS_KEY), true);
            } else {
                result = AttributesManager.setAttributes(context, channel, Boolean.parseBoolean(meta.get(UPDATE_KEY)),
                        meta.get(ATTRIBUTES_KEY), true);
            }
        } catch (Exception e) {
            // Any exception, such as a network or JSON error, leaves result null and is handled as
            // a failure below.
            Logger.e(TAG, "Attributes task failed", e);
        }
        // A response code other than 200 or 202 also gives a failed result; only a success calls
        // queue.success and the callback.
        if (result != null && result.isSuccess()) {
            queue.success();
            if (meta.get(REQUEST_ID_KEY) != null) {
                AttributesClientImpl.sendCallback(meta.get(REQUEST_ID_KEY));
            }
        } else {
            queue.failed();
        }
    }

    public static class AttributesJob extends MceSdkOneTimeJob {
        @Override
        public void runJob(Context context, Bundle extras) {
            new AttributesQueueConsumer().runTask(context, toMap(extras));
        }
    }
}
