/*
 * Turns every EventBroadcastHandler callback into an abstract method, so a concrete subclass must
 * implement all of them, and supplies onReceive as the single entry point. onReceive drops intents
 * that are null or have no action. It passes the rest to EventBroadcastUtil.handleBroadcast with
 * this receiver as the handler, and anything thrown during that call is logged under TAG rather
 * than passed on to the framework.
 */
package com.ibm.mce.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.ibm.mce.sdk.api.attribute.AttributesOperation;
import com.ibm.mce.sdk.api.broadcast.EventBroadcastHandler;
import com.ibm.mce.sdk.api.broadcast.EventBroadcastUtil;
import com.ibm.mce.sdk.api.event.Event;
import com.ibm.mce.sdk.api.notification.NotificationDetails;
import com.ibm.mce.sdk.location.MceLocation;
import com.ibm.mce.sdk.util.Logger;

import java.util.Date;
import java.util.List;

/**
 * To customize all the notification callback methods and drop in your own code to handle them, subclass
 * this abstract class and implement its callback methods.
 * <p>
 * Because the BroadcastReceiver is destroyed as soon as the code execution is finished, executing anything
 * that involves asynchronous callbacks will result in the BroadcastReceiver gone before the
 * callbacks are complete.
 */

public abstract class MceBroadcastReceiver extends BroadcastReceiver implements EventBroadcastHandler {
    /** The copyright. */
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Acme Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Corp.\n\n";

    private static final String TAG = "MceBroadcastReceiver";

    @Override
    public abstract void onSdkRegistered(Context context);

    @Override
    public abstract void onDeliveryChannelRegistered(Context context);

    @Override
    public abstract void onSdkRegistrationChanged(Context context);

    @Override
    public abstract void onSdkRegistrationUpdated(Context context);

    @Override
    public abstract void onMessage(Context context, NotificationDetails details, Bundle extras);

    @Override
    public abstract void onC2dmError(Context context, String errorId);

    @Override
    public abstract void onSessionStart(Context context, Date sessionStartTime);

    @Override
    public abstract void onSessionEnd(Context context, Date sessionEndTime, long duration);

    @Override
    public abstract void onNotificationAction(Context context, Date eventTime, String pushId, String actionId, String actionValue);

    @Override
    public abstract void onAttributesOperation(Context context, AttributesOperation operation);

    @Override
    public abstract void onEventsSend(Context context, List<Event> events);

    @Override
    public abstract void onIllegalNotification(Context context, Intent intent);

    @Override
    public abstract void onNonMceBroadcast(Context context, Intent intent);

    // Generic location event callback
    @Override
    public abstract void onLocationEvent(Context context, MceLocation location, LocationType locType, LocationEventType locEventType);

    @Override
    public abstract void onLocationUpdate(Context context, Location location);

    @Override
    public abstract void onActionNotYetRegistered(Context context, String action);

    @Override
    public abstract void onActionNotRegistered(Context context, String action);

    @Override
    public abstract void onInboxCountUpdate(Context context);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Rejecting these before dispatch means handleBroadcast is never called with a null intent
        // or a null action.
        if (intent == null || intent.getAction() == null)
            return;

        // If handleBroadcast invokes a subclass callback, anything that callback throws during
        // this call is caught below as well.
        try {
            EventBroadcastUtil.handleBroadcast(context, intent, this);
        } catch (Throwable t) {
            // Catching Throwable rather than Exception also stops Errors such as OutOfMemoryError
            // from leaving onReceive; they are only logged and nothing is rethrown.
            Logger.e(TAG, "Unexpected error", t);
        }
    }
}
