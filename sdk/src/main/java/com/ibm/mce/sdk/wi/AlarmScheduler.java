/*
 * Cancels a listener's scheduled work through the job class the listener names; an instance keeps
 * no state.
 */
package com.ibm.mce.sdk.wi;

import android.content.Context;

import com.ibm.mce.sdk.job.MceJobManager;

/**
 * Cancels what is scheduled for a listener.
 */
public class AlarmScheduler {
    public AlarmScheduler(Context context) {
    }

    public void cancel(Context context, AlarmListener listener) {
        MceJobManager.cancel(listener.getJobClass(context));
    }
}
