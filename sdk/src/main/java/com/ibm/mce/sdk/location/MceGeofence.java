/*
 * A geofence carries the same five fields as MceLocation and adds no behaviour of its own.
 */
package com.ibm.mce.sdk.location;

public class MceGeofence extends MceLocation {
    public MceGeofence(String id, float latitude, float longitude, int radius, int dwellTime) {
        super(id, latitude, longitude, radius, dwellTime);
    }
}
