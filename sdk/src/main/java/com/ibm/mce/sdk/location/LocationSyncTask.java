/*
 * A single shared repeating task whose job, at each run, starts location updates only while
 * location support is on; the interval comes from the location preferences.
 */
package com.ibm.mce.sdk.location;

import android.content.Context;
import android.os.Bundle;

import com.ibm.mce.sdk.job.MceSdkRepeatingJob;
import com.ibm.mce.sdk.task.MceSdkRepeatingTask;

/**
 * While location support is on, asks for location updates every sync interval; each update
 * keeps the reference area and the tracked locations in step (LocationRetrieveService).
 */
public class LocationSyncTask extends MceSdkRepeatingTask {
    private static final LocationSyncTask instance = new LocationSyncTask();

    private LocationSyncTask() {
        super(new LocationSyncJob());
    }

    public static LocationSyncTask getInstance() {
        return instance;
    }

    public static class LocationSyncJob extends MceSdkRepeatingJob {
        @Override
        public long getRepeatInterval(Context context) {
            // Read from preferences on every call rather than stored in the job.
            return LocationPreferences.getSyncInterval(context);
        }

        @Override
        public void runJob(Context context, Bundle extras) {
            // When support is off nothing is stopped here; onLocation then ignores each update.
            if (LocationPreferences.isEnableLocations(context)) {
                LocationRetrieveService.startLocationUpdates(context);
            }
        }
    }
}
