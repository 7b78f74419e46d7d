package com.ibm.mce.sdk;

import android.content.Context;

import java.util.Date;

/**
 * Provides an interface for maintaining the SDK's preferences.
 */
public class SdkPreferences extends Preferences {

    public static final String COPYRIGHT = 
            "\n\nLicensed Materials - Property of Example Vendor\n" +
            "5725E28, 5725S01, 5725I03\n" +
            "© Copyright Example Vendor 2015, ${YEAR}.\n" +
            "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
            "restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";

    /**
     * In milliseconds, 20 × 60 × 1000 = 1,200,000. Returned by getEventsInterval until a value is
     * stored.
     */
    private static final long DEFAULT_EVENTS_INTERVAL = 1200000; // 20 minutes
    private static final String EVENTS_INTERVAL = "eventsInterval";
    
    /**
     * Key strings are the stored names, so renaming one leaves earlier saved values unread. This
     * key and the session tracking key are public, so other classes may use them directly.
     */
    public static final String PHONE_HOME_INTERVAL = "phoneHomeInterval";
    private static final long DEFAULT_PHONE_HOME_INTERVAL = 0;
    
    public static final String SESSION_TRACKING_INTERVAL = "sessionTrackingInterval";
    /**
     * Same 1,200,000 ms as the events default, but public so callers can compare against it.
     */
    public static final long DEFAULT_SESSION_TRACKING_INTERVAL = 1200000; // 20 minutes
    
    private static final String APP_OPENED = "APP_OPENED";
    private static final String LAST_PAUSE_TIME = "lastPauseTime";
    private static final String LAST_RESUME_TIME = "lastResumeTime";
    private static final String SESSION_START_TIME = "sessionStartTime";
    private static final String SESSION_TRACKING_ENABLED = "sessionTrackingEnabled";
    private static final String SESSION_SERVICE_ENABLED = "sessionServiceEnabled";
    private static final String SESSION_SERVICE_ACTIVATED = "sessionServiceActivated";
    private static final String SESSION_DURATION = "sessionDuration";
    private static final String NEXT_SERVICE_ACTIVATION = "nextServiceActivation";
    
    private static final String CURRENT_LOG_FOLDER = "currentLogFolder";
    private static final String CURRENT_LOG_ITERATION = "currentLogIteration";
    private static final String NEXT_LOG_ITERATION_TIME = "nextLogIterationTime";
    
    private static final String DATABASE_IMPL = "databaseImpl";
    
    private static final String OS_NOTIFICATIONS_ENABLED = "osNotificationsEnabled";
    
    private static final String LISTENERS_LIST = "listenersList";

    /**
     * Set the new Events Interval.
     * 
     * @param context
     *              App context
     * @param eventsInterval
     *            - The events Interval
     */
    public static void setEventsInterval(final Context context, final long eventsInterval) {
        setLong(context, EVENTS_INTERVAL, eventsInterval);
    }

    /**
     * @param context
     *              App context
     * @return Gets the Events uploading interval
     */
    public static final long getEventsInterval(final Context context) {
        return getLong(context, EVENTS_INTERVAL, DEFAULT_EVENTS_INTERVAL);
    }
    
    /**
     * Set the phone home interval. 
     * 
     * @param context
     *              App context
     * @param phoneHomeInterval
     *              Interval value
     */
    public static void setPhoneHomeInterval(final Context context, final long phoneHomeInterval) {
        setLong(context, PHONE_HOME_INTERVAL, phoneHomeInterval);
    }
    
    /**
     * Returns the Phone Home Interval. Default value is 0
     * @param context
     *              App context
     * @return The Phone home interval
     */
    public static final long getPhoneHomeInterval(final Context context) {
        return getLong(context, PHONE_HOME_INTERVAL, DEFAULT_PHONE_HOME_INTERVAL);
    }

    /**
     * Set the session tracking interval.
     * @param context
     *              App context
     * @param sessionTrackingInterval
     *              Interval value
     */
    public static void setSessionTrackingInterval(final Context context, final long sessionTrackingInterval) {
        setLong(context, SESSION_TRACKING_INTERVAL, sessionTrackingInterval);
    }

    /**
     * @param context
     *              App context
     * @return The session tracking interval value
     */
    public static final long getSessionTrackingInterval(final Context context) {
        return getLong(context, SESSION_TRACKING_INTERVAL, DEFAULT_SESSION_TRACKING_INTERVAL);
    }
    
    /**
     * 
     * @param context
     *              App context
     * @return Verifies that the app is opened for the first time
     */
    public static boolean isAppOpenFirstTime(Context context) {
        // Defaults to true, so a fresh install reports a first open until
        // setAppOpenFirstTime(false) is stored.
        return getBoolean(context, APP_OPENED, true);
    }
    
    /**
     * Sets the whether the app is opened for the first time or not
     * @param context
     *              App context
     * @param isAppOpen True, if the app is opened for the first time
     */
    public static void setAppOpenFirstTime(Context context, boolean isAppOpen) {
        setBoolean(context, APP_OPENED, isAppOpen);
    }
    
    /**
     * Sets the last app pause date
     * @param context
     *              App context
     * @param pauseTime the last app pause time
     */
    public static void setLastPauseTime(Context context, Date pauseTime) {
    	setDate(context, LAST_PAUSE_TIME, pauseTime);
    }

    /**
     * @param context
     *              App context
     * @return the last app pause date
     */
    public static Date getLastPauseTime(Context context) {
    	// Null until a pause time has been stored; callers must check before using it.
    	return getDate(context, LAST_PAUSE_TIME, null);
    }

    /**
     * Sets the last app resume date
     * @param context
     *              App context
     * @param resumeTime the last app resume time
     */
    public static void setLastResumeTime(Context context, Date resumeTime) {
    	setDate(context, LAST_RESUME_TIME, resumeTime);
    }

    /**
     * @param context
     *              App context
     * @return the last app resume date
     */
    public static Date getLastResumeTime(Context context) {
    	// Null until a resume time has been stored.
    	return getDate(context, LAST_RESUME_TIME, null);
    }
    
    /**
     * Sets session start time
     * @param context
     *              App context
     * @param sessionStartTime
     *              Session start date and time
     */
    public static void setSessionStarTime(Context context, Date sessionStartTime) {
        setDate(context, SESSION_START_TIME, sessionStartTime);
    }
    
    /**
     * @param context
     *              App context
     * @return The session start time
     */
    public static Date getSessionStarTime(Context context) {
        // Null until a session start has been stored.
        return getDate(context, SESSION_START_TIME, null);
    }
    
    /**
     * Sets whether the session tracking is enabled or not
     * @param context
     *              App context
     * @param enabled - true if the session tracking is enabled
     */
    public static void setSessionTrackingEnabled(Context context, boolean enabled) {
        setBoolean(context, SESSION_TRACKING_ENABLED, enabled);
    }
    
    /**
     * @param context
     *              App context
     * @return true if the session tracking is enabled
     */
    public static boolean isSessionTrackingEnabled(Context context) {
        // Off unless explicitly enabled.
        return getBoolean(context, SESSION_TRACKING_ENABLED, false);
    }
    
    /**
     * Sets whether the session service is enabled or not
     * @param context
     *              App context
     * @param enabled - true if session service is enabled
     */
    public static void setSessionServiceEnabled(Context context, boolean enabled) {
        setBoolean(context, SESSION_SERVICE_ENABLED, enabled);
    }
    
    /**
     * @param context
     *              App context
     * @return true if the session service is enabled
     */
    public static boolean isSessionServiceEnabled(Context context) {
        // False until something stores the flag. SdkManifestVerifier stores whether the session
        // tracking service is declared in the manifest.
        return getBoolean(context, SESSION_SERVICE_ENABLED, false);
    }
    
    /**
     * Sets whether the session service is activated or not
     * @param context
     *              App context
     * @param enabled - true if session service is activated
     */
    public static void setSessionServiceActivated(Context context, boolean enabled) {
        setBoolean(context, SESSION_SERVICE_ACTIVATED, enabled);
    }
    
    /**
     * @param context
     *              App context
     * @return true if the session service is activated
     */
    public static boolean isSessionServiceActivated(Context context) {
        // Kept separately from the enabled flag, which reflects the manifest. Both are false by
        // default.
        return getBoolean(context, SESSION_SERVICE_ACTIVATED, false);
    }
    
    /**
     * Sets last session duration
     * @param context
     *              App context
     * @param duration The last session duration
     */
    public static void setSessionDuration(Context context, long duration) {
        setLong(context, SESSION_DURATION, duration);
    }
    
    /**
     * @param context
     *              App context
     * @return Last session duration
     */
    public static long getSessionDuration(Context context) {
        // -1 is returned when no duration has been stored, and a stored -1 reads the same way.
        return getLong(context, SESSION_DURATION, -1);
    }
    
    /**
     * Sets next service activation
     * @param context
     *              App context
     * @param date The date for the next service activation
     */
    public static void setNextServiceActivation(Context context, long date) {
        setLong(context, NEXT_SERVICE_ACTIVATION, date);
    }
    
    /**
     * @param context
     *              App context
     * @return The time for next service activation
     */
    public static long getNextServiceActivation(Context context) {
        // -1 when no activation time has been stored.
        return getLong(context, NEXT_SERVICE_ACTIVATION, -1);
    }
    
    /**
     * Sets the current log folder
     * @param context
     *              App context
     * @param folder Contains the current log folder
     */
    public static void setCurrentLogIteration(Context context, String folder) {
        setString(context, CURRENT_LOG_FOLDER, folder);
    }

    /**
     * @param context
     *              App context
     * @return The current log folder
     */
    public static String getCurrentLogFolder(Context context) {
        return getString(context, CURRENT_LOG_FOLDER, null);
    }

    /**
     * Sets the current log iteration
     * @param context
     *              App context
     * @param iteration Contains the current log iteration
     */
    public static void setCurrentLogIteration(Context context, int iteration) {
        setInt(context, CURRENT_LOG_ITERATION, iteration);
    }
    
    /**
     * @param context
     *              App context
     * @return The last log iteration
     */
    public static int getCurrentLogIteration(Context context) {
        // -1 when no iteration has been stored.
        return getInt(context, CURRENT_LOG_ITERATION, -1);
    }
    
    /**
     * Sets time for next log iteration to go into effect
     * @param context
     *              App context
     * @param date when the next log iteration goes into effect
     */
    public static void setNextLogIterationTime(Context context, long date) {
        setLong(context, NEXT_LOG_ITERATION_TIME, date);
    }
    
    /**
     * @param context
     *              App context
     * @return next log iteration time
     */
    public static long getNextLogIterationTime(Context context) {
        // -1 when no time has been stored.
        return getLong(context, NEXT_LOG_ITERATION_TIME, -1);
    }
    
    /**
     * Sets database implementation
     * @param context
     *              App context
     * @param databaseImpl database implementation
     */
    public static void setDatabaseImpl(Context context, String databaseImpl) {
        setString(context, DATABASE_IMPL, databaseImpl);
    }
    
    /**
     * @param context
     *              App context
     * @return The database implementation
     */
    public static String getDatabaseImpl(Context context) {
        // Null until an implementation name has been stored.
        return getString(context, DATABASE_IMPL, null);
    }
    
    /**
     * @param context
     *              App context
     * @param enabled - if true OS notifications are enabled
     */
    public static void setOsNotificationsEnabled(Context context, boolean enabled) {
        setBoolean(context, OS_NOTIFICATIONS_ENABLED, enabled);
    }

    /**
     * @param context
     *              App context
     * @return - true, if OS notifications are enabled
     */
    public static boolean isOsNotificationsEnabled(Context context) {
        // Defaults to true, unlike the session flags, so notifications count as enabled until set
        // otherwise.
        return getBoolean(context, OS_NOTIFICATIONS_ENABLED, true);
    }

    /**
     * Returns a list of all the listeners
     * @param context App context
     * @return A String containing the listeners list
     */
    public static String getListenersList(Context context) {
        // Stored as one String; null until setListenersList has run.
        return getString(context, LISTENERS_LIST, null);
    }

    /**
     * Sets the active listeners list
     * @param context App context
     * @param listenersList  A String containing the listeners list
     */
    public static void setListenersList(Context context, String listenersList) {
        setString(context, LISTENERS_LIST, listenersList);
    }
}
