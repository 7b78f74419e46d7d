/*
 * Base type of every job the manager runs; runJob is called on a pool thread with the extras it
 * was scheduled with.
 */
package com.ibm.mce.sdk.job;

import android.content.Context;
import android.os.Bundle;

/**
 * Work that {@link MceJobManager} runs off the main thread. Job classes need a public no-argument constructor.
 */
public abstract class MceSdkJob {
    public abstract void runJob(Context context, Bundle extras);
}
