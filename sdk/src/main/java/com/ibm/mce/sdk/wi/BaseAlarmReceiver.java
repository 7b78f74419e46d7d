/*
 * Builds a new listener from a class name by reflection, using its no-argument constructor; a
 * class that is not an AlarmListener fails the cast.
 */
package com.ibm.mce.sdk.wi;

/**
 * Finds an alarm's listener by its class name.
 */
public class BaseAlarmReceiver {
    public static AlarmListener getListener(String className) throws Exception {
        return (AlarmListener) Class.forName(className).newInstance();
    }
}
