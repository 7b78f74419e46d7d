/*
 * Schedules the phone-home call as a repeating SDK task. The single PhoneHomeTask wraps a
 * PhoneHomeJob, whose interval is read from SdkPreferences on each call and whose run hands off to
 * PhoneHomeManager.
 */
package com.ibm.mce.sdk.registration;

import android.content.Context;
import android.os.Bundle;

import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.job.MceSdkRepeatingJob;
import com.ibm.mce.sdk.task.MceSdkRepeatingTask;

/**
 * Phones home every phoneHomeFrequencyHours hours, the interval the server set.
 */
public class PhoneHomeTask extends MceSdkRepeatingTask {
    private static final PhoneHomeTask instance = new PhoneHomeTask();

    private PhoneHomeTask() {
        super(new PhoneHomeJob());
    }

    public static PhoneHomeTask getInstance() {
        return instance;
    }

    public static class PhoneHomeJob extends MceSdkRepeatingJob {
        @Override
        public long getRepeatInterval(Context context) {
            // Hours times 3,600,000 ms; for example, 24 gives 86,400,000 ms. The long literal
            // keeps the product from overflowing int.
            return SdkPreferences.getPhoneHomeInterval(context) * 3600000L;
        }

        @Override
        public void runJob(Context context, Bundle extras) {
            PhoneHomeManager.phoneHome(context);
        }
    }
}
