/*
 * Repeating jobs, whose interval the job manager reads each time one is scheduled.
 */
package com.ibm.mce.sdk.job;

import android.content.Context;

public abstract class MceSdkRepeatingJob extends MceSdkJob {
    /**
     * The time between runs, in milliseconds.
     */
    public abstract long getRepeatInterval(Context context);
}
