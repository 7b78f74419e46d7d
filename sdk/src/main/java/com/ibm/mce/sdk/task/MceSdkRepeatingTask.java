/*
 * Wraps one repeating job so the scheduler can start it or cancel it, with cancelling done by the
 * job's class.
 */
package com.ibm.mce.sdk.task;

import com.ibm.mce.sdk.job.MceSdkRepeatingJob;

/**
 * A task that runs its job again and again, one interval apart.
 */
public class MceSdkRepeatingTask {
    private final MceSdkRepeatingJob job;

    public MceSdkRepeatingTask(MceSdkRepeatingJob job) {
        this.job = job;
    }

    public MceSdkRepeatingJob getJob() {
        return job;
    }
}
