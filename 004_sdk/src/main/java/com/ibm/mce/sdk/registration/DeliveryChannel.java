package com.ibm.mce.sdk.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ibm.mce.sdk.api.Constants;

/**
 * Tells the app what the SDK did, through its feedback broadcast.
 */
public class DeliveryChannel {
    /**
     * Sends the action under BROADCAST_KEY, the extras' keys (the Feedback extras) and the error
     * under ERROR_ID_EXTRA, to the app's own receivers.
     */
    public static void broadcastFeedback(Context context, Constants.Feedback.BroadcastAction action,
                                         Bundle extras, String error) {
        Intent intent = new Intent(Constants.Feedback.BROADCAST_INTENT);
        intent.setPackage(context.getPackageName());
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
