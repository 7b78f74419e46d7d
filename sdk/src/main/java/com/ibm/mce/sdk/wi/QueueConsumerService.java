/*
 * Runs one queue consumer inside a wakeful service: each delivered intent's extras reach runTask.
 * The service is also the queue's listener and supplies its back-off, which the scheduler reads
 * when it delays a retry.
 */
package com.ibm.mce.sdk.wi;

import android.content.Context;
import android.content.Intent;

import com.ibm.mce.sdk.alarm.BackOff;

import java.util.Collections;
import java.util.Map;

/**
 * A service that consumes a task queue: it runs the head task, and a failed task is tried again
 * after 1, 5, 15, then every 60 minutes.
 */
public abstract class QueueConsumerService extends WakefulIntentService implements QueueAlarmListener {
    protected QueueConsumerService(String name) {
        super(name);
    }

    /**
     * Runs the queue's head task, whose extra is meta, and reports its outcome to the queue.
     */
    protected abstract void runTask(Context context, Map<String, String> meta);

    @Override
    protected void doWakefulWork(Intent intent, Map<String, String> meta) {
        // The application context is passed, and a null meta becomes an empty map, so runTask
        // never sees null.
        runTask(getApplicationContext(), meta == null ? Collections.<String, String>emptyMap() : meta);
    }

    @Override
    public BackOff getBackOff(final Context context) {
        // A new BackOff is built on each call, with its step list and class name fixed here.
        return new BackOff(context) {
            @Override
            public long[] getBackOffTimeInMin() {
                return new long[]{1, 5, 15, 60};
            }

            @Override
            public String getClassName() {
                // Gives the running subclass's name rather than QueueConsumerService's, so each
                // consumer is named on its own.
                return QueueConsumerService.this.getClass().getName();
            }
        };
    }

    @Override
    public void cancelBackOff(Context context) {
        getBackOff(context).resetBackOff();
    }
}
