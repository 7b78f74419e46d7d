/*
 * Subclass of MceBroadcastReceiver that turns every SDK callback into an entry in the static calls
 * list: the callback name followed by the arguments received, with the context left out. Tests
 * read, clear and remove entries to check which callback fired and with what values. No callback
 * does anything else, except onInboxCountUpdate, which records and then throws so that a failing
 * callback can be tested.
 */
package com.ibm.mce.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.ibm.mce.sdk.api.attribute.AttributesOperation;
import com.ibm.mce.sdk.api.event.Event;
import com.ibm.mce.sdk.api.notification.NotificationDetails;
import com.ibm.mce.sdk.location.MceLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The test app's receiver, declared in its manifest: it records each callback with its values.
 */
public class TestReceiver extends MceBroadcastReceiver {
    /**
     * Static, so tests see records from whatever receiver instance got the broadcast.
     * Synchronized, because tests poll it with waitFor while callbacks add to it.
     */
    public static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<List<Object>>());

    /**
     * Each entry is a fixed-size list compared by equals, so argument order matters: name first,
     * then the callback's arguments in declared order.
     */
    private static void record(Object... values) {
        calls.add(Arrays.asList(values));
    }

    @Override
    public void onSdkRegistered(Context context) {
        record("onSdkRegistered");
    }

    @Override
    public void onDeliveryChannelRegistered(Context context) {
        record("onDeliveryChannelRegistered");
    }

    @Override
    public void onSdkRegistrationChanged(Context context) {
        record("onSdkRegistrationChanged");
    }

    @Override
    public void onSdkRegistrationUpdated(Context context) {
        record("onSdkRegistrationUpdated");
    }

    @Override
    public void onMessage(Context context, NotificationDetails details, Bundle extras) {
        // The extras bundle is kept as given, so tests can read the alert string back from it.
        record("onMessage", details, extras);
    }

    @Override
    public void onC2dmError(Context context, String errorId) {
        record("onC2dmError", errorId);
    }

    @Override
    public void onSessionStart(Context context, Date sessionStartTime) {
        record("onSessionStart", sessionStartTime);
    }

    @Override
    public void onSessionEnd(Context context, Date sessionEndTime, long duration) {
        record("onSessionEnd", sessionEndTime, duration);
    }

    @Override
    public void onNotificationAction(Context context, Date eventTime, String pushId, String actionId, String actionValue) {
        record("onNotificationAction", eventTime, pushId, actionId, actionValue);
    }

    @Override
    public void onAttributesOperation(Context context, AttributesOperation operation) {
        record("onAttributesOperation", operation);
    }

    @Override
    public void onEventsSend(Context context, List<Event> events) {
        record("onEventsSend", events);
    }

    @Override
    public void onIllegalNotification(Context context, Intent intent) {
        // The whole Intent is kept, unlike onNonMceBroadcast below.
        record("onIllegalNotification", intent);
    }

    @Override
    public void onNonMceBroadcast(Context context, Intent intent) {
        // Only the action string is kept, so tests can compare it with a plain String.
        record("onNonMceBroadcast", intent.getAction());
    }

    @Override
    public void onLocationEvent(Context context, MceLocation location, LocationType locType, LocationEventType locEventType) {
        record("onLocationEvent", location, locType, locEventType);
    }

    @Override
    public void onLocationUpdate(Context context, Location location) {
        record("onLocationUpdate", location);
    }

    @Override
    public void onActionNotYetRegistered(Context context, String action) {
        record("onActionNotYetRegistered", action);
    }

    @Override
    public void onActionNotRegistered(Context context, String action) {
        record("onActionNotRegistered", action);
    }

    @Override
    public void onInboxCountUpdate(Context context) {
        record("onInboxCountUpdate");
        // The throw comes after record, so the call is on the list even though the callback fails.
        throw new IllegalStateException("a failing callback");
    }
}
