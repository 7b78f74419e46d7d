/*
 * Each method matches one decoded BroadcastAction, and onNonMceBroadcast catches any intent with
 * another action. EventBroadcastUtil.handleBroadcast calls at most one of them per intent, on the
 * caller's thread, before it returns.
 */
package com.ibm.mce.sdk.api.broadcast;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.ibm.mce.sdk.api.LocationEventType;
import com.ibm.mce.sdk.api.LocationType;
import com.ibm.mce.sdk.api.attribute.AttributesOperation;
import com.ibm.mce.sdk.api.event.Event;
import com.ibm.mce.sdk.api.notification.NotificationDetails;
import com.ibm.mce.sdk.location.MceLocation;

import java.util.Date;
import java.util.List;

/**
 * The callbacks that {@link EventBroadcastUtil} hands the SDK's broadcasts to.
 */
public interface EventBroadcastHandler {
    void onSdkRegistered(Context context);

    void onDeliveryChannelRegistered(Context context);

    void onSdkRegistrationChanged(Context context);

    void onSdkRegistrationUpdated(Context context);

    /**
     * details is null when the message extras hold no alert; extras is the same bundle that
     * details was read from.
     */
    void onMessage(Context context, NotificationDetails details, Bundle extras);

    void onC2dmError(Context context, String errorId);

    void onSessionStart(Context context, Date sessionStartTime);

    void onSessionEnd(Context context, Date sessionEndTime, long duration);

    /**
     * pushId receives the push type extra and actionId the action type extra, as handleBroadcast
     * maps them.
     */
    void onNotificationAction(Context context, Date eventTime, String pushId, String actionId, String actionValue);

    /**
     * For a delete the operation's attribute list is null, and for an update its key list is null.
     */
    void onAttributesOperation(Context context, AttributesOperation operation);

    void onEventsSend(Context context, List<Event> events);

    void onIllegalNotification(Context context, Intent intent);

    void onNonMceBroadcast(Context context, Intent intent);

    /**
     * Called for geofence and iBeacon entry, exit and dwell; locType says which kind of location
     * it is.
     */
    void onLocationEvent(Context context, MceLocation location, LocationType locType, LocationEventType locEventType);

    void onLocationUpdate(Context context, Location location);

    void onActionNotYetRegistered(Context context, String action);

    void onActionNotRegistered(Context context, String action);

    void onInboxCountUpdate(Context context);
}
