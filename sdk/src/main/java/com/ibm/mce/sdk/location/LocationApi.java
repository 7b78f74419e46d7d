/*
 * Shared view of tracked locations; radius is in metres and dwell time in seconds.
 */
package com.ibm.mce.sdk.location;

/**
 * A location the SDK tracks: a geofence, an iBeacon or a custom location.
 */
public interface LocationApi {
    String getId();

    float getLatitude();

    float getLongitude();

    int getRadius();

    int getDwellTime();
}
