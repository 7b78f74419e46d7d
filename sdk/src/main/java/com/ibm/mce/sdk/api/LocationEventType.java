/*
 * Lists the kinds of location event. The constants are lowercase, so name() gives enter, exit or
 * dwell.
 */
package com.ibm.mce.sdk.api;

public enum LocationEventType {
    enter, exit, dwell
}
