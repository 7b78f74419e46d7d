/*
 * Does the network work behind an attribute change. setAttributes and deleteAttributes wrap the
 * JSON they are given in a request body, send it to the user or channel URL, and pass the response
 * to result. result alone decides success. Only on success does it broadcast an
 * ATTRIBUTES_OPERATION feedback, which EventBroadcastUtil turns back into an AttributesOperation.
 */
package com.ibm.mce.sdk.attributes;

import android.content.Context;
import android.os.Bundle;

import com.ibm.mce.sdk.api.Constants.Feedback;
import com.ibm.mce.sdk.api.OperationResult;
import com.ibm.mce.sdk.api.attribute.AttributesOperation;
import com.ibm.mce.sdk.api.broadcast.EventBroadcastUtil;
import com.ibm.mce.sdk.registration.DeliveryChannel;
import com.ibm.mce.sdk.util.HttpHelper;
import com.ibm.mce.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Sends attribute changes to the server and broadcasts each one that it takes.
 */
class AttributesManager {
    private static final String TAG = "AttributesManager";

    /**
     * Update merges the attributes into those the server holds; set replaces them.
     */
    static OperationResult setAttributes(Context context, boolean channel, boolean update, String attributesJson,
                                         boolean fromQueue) throws JSONException, IOException {
        // attributesJson must be a JSON array string, which is nested under attributes, so [a,b]
        // goes out as {"attributes":[a,b]}.
        String body = new JSONObject().put("attributes", new JSONArray(attributesJson)).toString();
        // Update uses PUT and set uses POST, on the same URL.
        HttpHelper.Response response = HttpHelper.sendJson(url(context, channel),
                update ? HttpHelper.METHOD_PUT : HttpHelper.METHOD_POST, body);
        Bundle extras = new Bundle();
        extras.putString(Feedback.ATTRIBUTES_EXTRA, attributesJson);
        // Both set and update are reported as updateAttributes.
        return result(context, response, AttributesOperation.Type.updateAttributes, channel, extras, fromQueue);
    }

    static OperationResult deleteAttributes(Context context, boolean channel, String keysJson, boolean fromQueue)
            throws JSONException, IOException {
        // keysJson is nested the same way, under keys, and sent through HttpHelper.deleteJson.
        String body = new JSONObject().put("keys", new JSONArray(keysJson)).toString();
        HttpHelper.Response response = HttpHelper.deleteJson(url(context, channel), body);
        Bundle extras = new Bundle();
        extras.putString(Feedback.ATTRIBUTE_KEYS_EXTRA, keysJson);
        return result(context, response, AttributesOperation.Type.deleteAttributes, channel, extras, fromQueue);
    }

    private static String url(Context context, boolean channel) {
        return channel ? AttributesPreferences.URL.getChannelAttributesUrl(context)
                : AttributesPreferences.URL.getUserAttributesUrl(context);
    }

    /**
     * Only 200 and 202 count as success. Any other code, such as 400 or 500, is logged and
     * returned as a failure, with no broadcast.
     */
    private static OperationResult result(Context context, HttpHelper.Response response, AttributesOperation.Type type,
                                          boolean channel, Bundle extras, boolean fromQueue) {
        int code = response.getHttpResponseCode();
        if (code != 200 && code != 202) {
            Logger.e(TAG, "Attributes " + type + " failed" + (fromQueue ? " from the queue: " : ": ") + response);
            return new OperationResult(false, response.getResponseMessage(), null);
        }
        // Type and channel go into the same bundle as the attributes or keys, matching the extras
        // that EventBroadcastUtil.attributesOperation reads.
        extras.putString(Feedback.OPERATION_TYPE_EXTRA, type.name());
        extras.putBoolean(EventBroadcastUtil.CHANNEL_EXTRA, channel);
        DeliveryChannel.broadcastFeedback(context, Feedback.BroadcastAction.ATTRIBUTES_OPERATION, extras, null);
        return new OperationResult(true, response.getResponseMessage(), null);
    }
}
