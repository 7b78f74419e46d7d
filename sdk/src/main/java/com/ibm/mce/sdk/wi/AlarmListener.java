/*
 * Names the job class that the job manager uses to run and cancel a listener's work.
 */
package com.ibm.mce.sdk.wi;

import android.content.Context;

/**
 * A component whose work runs as a job; implementations need a public no-argument constructor.
 */
public interface AlarmListener {
    Class<?> getJobClass(Context context);
}
