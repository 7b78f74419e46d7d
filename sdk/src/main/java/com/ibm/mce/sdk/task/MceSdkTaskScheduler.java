/*
 * Hands tasks to MceJobManager and turns their string extras into a Bundle. One-time queue tasks
 * may be delayed by their listener's back-off, and repeating tasks are started or cancelled by job
 * class.
 */
package com.ibm.mce.sdk.task;

import android.content.Context;
import android.os.Bundle;

import com.ibm.mce.sdk.alarm.BackOff;
import com.ibm.mce.sdk.job.MceJobManager;

import java.util.Map;

/**
 * Starts the SDK's tasks through {@link MceJobManager}.
 */
public class MceSdkTaskScheduler {
    /**
     * Runs the task's job now, or after the listener's next back-off when backoff is true.
     */
    public static void startQueuedTask(Context context, MceSdkOneTimeTask task, Map<String, String> extra,
                                       boolean backoff) {
        // The delay is read before increaseBackoff is called, so this start waits the current step
        // and the next backed-off start waits the step after it; without backoff the delay stays
        // 0.
        long delay = 0;
        if (backoff) {
            BackOff backOff = task.getListener().getBackOff(context);
            delay = backOff.getBackoffInMs();
            backOff.increaseBackoff();
        }
        MceJobManager.scheduleOneTimeJob(context, task.getJob(), toBundle(extra), delay);
    }

    /**
     * Runs the task's job every interval, starting now or after the first interval.
     */
    public static void startRepeatingTask(Context context, MceSdkRepeatingTask task, Map<String, String> extra,
                                          boolean now) {
        MceJobManager.scheduleRepeatingJob(context, task.getJob(), toBundle(extra), now);
    }

    public static void cancel(Context context, MceSdkRepeatingTask task) {
        // Cancels by the job's class, not by this task object.
        MceJobManager.cancel(task.getJob().getClass());
    }

    static Bundle toBundle(Map<String, String> extra) {
        Bundle bundle = new Bundle();
        // A null extra gives an empty Bundle; otherwise every entry is copied in as a String under
        // its own key.
        if (extra != null) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }
}
