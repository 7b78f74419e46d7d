/*
 * Any intent that is not a message and carries no error or unregistered extra is treated as a
 * registration.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for ADM's handler service base: calls the app's callback for each ADM intent.
 */
public abstract class ADMMessageHandlerBase extends IntentService {
    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String error);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        } else if (intent.hasExtra(ADM.EXTRA_ERROR)) {
            onRegistrationError(intent.getStringExtra(ADM.EXTRA_ERROR));
        } else if (intent.hasExtra(ADM.EXTRA_UNREGISTERED)) {
            onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
        } else {
            onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
        }
    }
}
