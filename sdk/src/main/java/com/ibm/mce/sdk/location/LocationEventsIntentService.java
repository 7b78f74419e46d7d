/*
 * Queues location events in a database-backed task queue and sends each one to the server's events
 * endpoint. sendLocationEvent stores the event fields and its time as string metadata; the queue's
 * job class, LocationEventJob, rebuilds that map from the job extras and calls runTask, which
 * posts a one-event batch and tells the queue manager whether it succeeded.
 */
package com.ibm.mce.sdk.location;

import android.content.Context;
import android.os.Bundle;

import com.ibm.mce.sdk.db.Provider;
import com.ibm.mce.sdk.job.MceSdkOneTimeJob;
import com.ibm.mce.sdk.queue.QueueManger;
import com.ibm.mce.sdk.queue.TasksQueueImpl;
import com.ibm.mce.sdk.util.HttpHelper;
import com.ibm.mce.sdk.util.Iso8601;
import com.ibm.mce.sdk.util.Logger;
import com.ibm.mce.sdk.wi.QueueConsumerService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Consumes the location events queue: sends each location event to the server.
 */
public class LocationEventsIntentService extends QueueConsumerService {
    private static final String TAG = "@Location.@Events";
    private static TasksQueueImpl queue;

    public LocationEventsIntentService() {
        super(TAG);
    }

    static synchronized QueueManger getQueueManager(Context context) {
        // The queue is created once and kept; each call wraps it in a new manager.
        if (queue == null) {
            queue = new TasksQueueImpl(context, new Provider.ContentUriData(context).getLocationEventsContentURI(),
                    LocationEventsTasksTable.TABLE_NAME) {
            };
        }
        return new QueueManger(context, queue) {
        };
    }

    /**
     * Queues the event ("enter", "exit" or "dwell") of a location ("geofence", "ibeacon" or
     * "custom") for the server.
     */
    public static void sendLocationEvent(Context context, String locationType, String locationId, String event) {
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("locationType", locationType);
        extra.put("locationId", locationId);
        extra.put("event", event);
        // The time is taken when the event is queued, so a delayed send still reports when it
        // happened.
        extra.put("time", Iso8601.toString(new Date()));
        getQueueManager(context).add(new LocationEventsIntentService(), extra);
    }

    @Override
    public Class<?> getJobClass(Context context) {
        return LocationEventJob.class;
    }

    @Override
    protected void runTask(Context context, Map<String, String> meta) {
        QueueManger queueManager = getQueueManager(context);
        try {
            // Example body: {"events":[{"type":"location","name":"enter","timestamp":<queued
            // time>,"attributes":{"locationType":"geofence","locationId":<id>}}]}.
            JSONObject event = new JSONObject().put("type", "location").put("name", meta.get("event"))
                    .put("timestamp", meta.get("time"))
                    .put("attributes", new JSONObject().put("locationType", meta.get("locationType"))
                            .put("locationId", meta.get("locationId")));
            HttpHelper.Response response = HttpHelper.postJson(LocationPreferences.URL.getEventsUrl(context),
                    new JSONObject().put("events", new JSONArray().put(event)).toString());
            // Only 200 and 202 count as sent; any other status, or any exception, falls through to
            // report failure to the queue manager.
            if (response.getHttpResponseCode() == 200 || response.getHttpResponseCode() == 202) {
                queueManager.success();
                return;
            }
            Logger.e(TAG, "Location event failed: " + response);
        } catch (Exception e) {
            Logger.e(TAG, "Location event failed", e);
        }
        queueManager.failed();
    }

    public static class LocationEventJob extends MceSdkOneTimeJob {
        @Override
        public void runJob(Context context, Bundle extras) {
            // A new service instance is used because runTask needs no instance state beyond the
            // static queue.
            new LocationEventsIntentService().runTask(context, toMap(extras));
        }
    }
}
