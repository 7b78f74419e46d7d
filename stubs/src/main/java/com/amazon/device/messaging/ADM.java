/*
 * startRegister makes its id locally from a random UUID and broadcasts it at once, where real ADM
 * obtains one asynchronously from the ADM service.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging, which no registry serves: it plays the ADM service on the
 * device, handing the app's ADM receiver a registration id or a message as ADM broadcasts them.
 */
public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Registers the app; its receiver then gets a new registration id.
     */
    public void startRegister() {
        Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, "amzn1.adm-registration.v1." + UUID.randomUUID());
        context.sendBroadcast(intent);
    }

    /**
     * Delivers a message with the given data to the app's receiver.
     */
    public static void deliverMessage(Context context, Bundle data) {
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        intent.putExtras(data);
        context.sendBroadcast(intent);
    }
}
