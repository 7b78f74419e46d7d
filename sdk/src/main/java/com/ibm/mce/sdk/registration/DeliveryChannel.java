/*
 * Connects the push channel's callbacks to the rest of the SDK. Received messages go to
 * NotificationsUtility and are echoed to the app by broadcast. Registration ids are stored and
 * queued for the server through RegistrationIntentService. broadcastFeedback is the shared way
 * every part of the SDK reports events to the app.
 */
package com.ibm.mce.sdk.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.api.notification.NotificationDetails;
import com.ibm.mce.sdk.notification.NotificationsUtility;
import com.ibm.mce.sdk.util.Logger;

/**
 * Takes what the delivery channel (ADM) hands the SDK, and tells the app what the SDK did through
 * its feedback broadcast.
 */
public class DeliveryChannel {
    private static final String TAG = "DeliveryChannel";

    /**
     * A message read with the Constants.Notifications keys becomes a notification and a
     * MESSAGE_RECEIVED broadcast; one that is not the SDK's is broadcast as ILLEGAL_MESSAGE_RECEIVED.
     */
    public void handleReceivedMassages(Context context, Intent intent) {
        // Missing extras become an empty bundle, so the feedback always carries one.
        Bundle message = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        NotificationDetails details = null;
        try {
            // details stays null when fromBundle returns null or throws, and that selects
            // ILLEGAL_MESSAGE_RECEIVED below. A failure inside showNotification after details was
            // read still broadcasts MESSAGE_RECEIVED.
            details = NotificationDetails.fromBundle(message);
            if (details != null) {
                NotificationsUtility.showNotification(context, message, details);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Failed to read message", e);
        }
        Bundle feedback = new Bundle();
        // The received message is nested whole under BUNDLE_EXTRAS.
        feedback.putBundle(Constants.Feedback.BUNDLE_EXTRAS, message);
        broadcastFeedback(context, details == null ? Constants.Feedback.BroadcastAction.ILLEGAL_MESSAGE_RECEIVED
                : Constants.Feedback.BroadcastAction.MESSAGE_RECEIVED, feedback, null);
    }

    /**
     * A new registration id is stored, broadcast and sent to the server; with no id the
     * registration queue's head has failed.
     */
    public void handleOnRegisterationEvent(Context context, String registrationId, boolean updateServer) {
        if (registrationId == null) {
            new RegistrationQueueManger(context).failed();
            return;
        }
        // The id is stored before the broadcast and the queueing, so the queued update's device
        // JSON reads the new id.
        RegistrationPreferences.setRegistrationId(context, registrationId);
        broadcastFeedback(context, Constants.Feedback.BroadcastAction.DELIVERY_CHANNEL_REGISTERED, null, null);
        if (updateServer) {
            RegistrationIntentService.addToQueue(context, RegistrationIntentService.RegistrationType.DELIVERY_CHANNEL_REGISTRATION_UPDATE);
        }
    }

    /**
     * Sends the action under BROADCAST_KEY, the extras' keys (the Feedback extras) and the error
     * under ERROR_ID_EXTRA, to the app's own receivers.
     */
    public static void broadcastFeedback(Context context, Constants.Feedback.BroadcastAction action,
                                         Bundle extras, String error) {
        Intent intent = new Intent(Constants.Feedback.BROADCAST_INTENT);
        intent.setPackage(context.getPackageName());
        // The action is sent as its enum name text, for example MESSAGE_RECEIVED.
        intent.putExtra(Constants.Feedback.BROADCAST_KEY, action.name());
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (error != null) {
            intent.putExtra(Constants.Feedback.ERROR_ID_EXTRA, error);
        }
        context.sendBroadcast(intent);
    }
}
