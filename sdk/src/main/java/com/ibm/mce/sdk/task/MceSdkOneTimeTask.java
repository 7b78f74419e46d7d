/*
 * Pairs a queue listener with its one-time job, so the scheduler can read the listener's back-off
 * and schedule the job in one step; both are fixed when the task is built.
 */
package com.ibm.mce.sdk.task;

import com.ibm.mce.sdk.job.MceSdkOneTimeJob;
import com.ibm.mce.sdk.wi.QueueAlarmListener;

/**
 * A queue listener's task and the job that runs it.
 */
public class MceSdkOneTimeTask {
    private final QueueAlarmListener listener;
    private final MceSdkOneTimeJob job;

    public MceSdkOneTimeTask(QueueAlarmListener listener, MceSdkOneTimeJob job) {
        this.listener = listener;
        this.job = job;
    }

    public QueueAlarmListener getListener() {
        return listener;
    }

    public MceSdkOneTimeJob getJob() {
        return job;
    }
}
