/*
 * Adds back-off control to a listener, so a failed queue run can be retried later and its delay
 * reset.
 */
package com.ibm.mce.sdk.wi;

import android.content.Context;

import com.ibm.mce.sdk.alarm.BackOff;

/**
 * The consumer of a task queue; its job class is a one-time job.
 */
public interface QueueAlarmListener extends AlarmListener {
    BackOff getBackOff(Context context);

    void cancelBackOff(Context context);
}
