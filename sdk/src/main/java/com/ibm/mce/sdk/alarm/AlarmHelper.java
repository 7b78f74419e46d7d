/*
 * Gives SDK code one call that drops all of its scheduled work by cancelling every MceJobManager
 * job. The context argument is not used.
 */
package com.ibm.mce.sdk.alarm;

import android.content.Context;

import com.ibm.mce.sdk.job.MceJobManager;

public class AlarmHelper {
    /**
     * Cancels every scheduled SDK job.
     */
    public static void disableSdkAlarms(Context context) {
        MceJobManager.cancelAll();
    }
}
