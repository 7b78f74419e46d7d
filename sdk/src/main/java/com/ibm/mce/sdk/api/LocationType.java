/*
 * Lists the kinds of location. The constants are lowercase, so name() gives geofence or ibeacon.
 */
package com.ibm.mce.sdk.api;

public enum LocationType {
    geofence, ibeacon
}
