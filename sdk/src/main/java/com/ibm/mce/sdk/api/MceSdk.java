/*
 * Holds the SDK's process-wide state: the configuration read at start and a single registration
 * client. start replaces the configuration, then sets up logging and the database choice. If the
 * SDK is marked stopped it returns there; otherwise it registers, schedules repeating phone-home
 * work, and finally calls PhoneHomeManager. stopSdk and restart are package-private and share
 * start's class lock.
 */
package com.ibm.mce.sdk.api;

import android.content.Context;

import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.alarm.AlarmHelper;
import com.ibm.mce.sdk.api.registration.RegistrationClient;
import com.ibm.mce.sdk.db.android.AndroidDatabaseImpl;
import com.ibm.mce.sdk.registration.PhoneHomeManager;
import com.ibm.mce.sdk.registration.PhoneHomeTask;
import com.ibm.mce.sdk.registration.RegistrationClientImpl;
import com.ibm.mce.sdk.registration.RegistrationPreferences;
import com.ibm.mce.sdk.registration.RegistrationQueueManger;
import com.ibm.mce.sdk.task.MceSdkTaskScheduler;
import com.ibm.mce.sdk.util.Logger;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The SDK's entry point: an app calls {@link #start(Context)} with its context.
 */
public class MceSdk {
    private static final String TAG = "MceSdk";
    private static final String SDK_VERSION = "3.8.0";
    static final String CONFIGURATION_FILE = "MceConfig.json";
    /**
     * There is one client for the whole process, and getRegistrationClient always returns it.
     */
    private static final RegistrationClientImpl registrationClient = new RegistrationClientImpl();
    /**
     * Stays null until a start reads the file. MceServerUrl.getBaseUrl checks for that null.
     */
    private static MceSdkConfiguration configuration;

    public static String getSdkVerNumber() {
        return SDK_VERSION;
    }

    public static MceSdkConfiguration getConfiguration() {
        return configuration;
    }

    public static RegistrationClient getRegistrationClient() {
        return registrationClient;
    }

    /**
     * Reads the app's assets/MceConfig.json, sets up logging and the database, and registers the
     * device unless it is registered or the SDK was stopped.
     */
    public static synchronized void start(Context context) {
        // The application context is used so the static state never holds an activity.
        Context app = context.getApplicationContext();
        try (InputStream in = app.getAssets().open(CONFIGURATION_FILE)) {
            // The "\\A" delimiter makes the Scanner read the whole file as one token. An empty
            // file, a missing file or bad JSON is caught below, and configuration then keeps any
            // earlier value.
            configuration = new MceSdkConfiguration(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        } catch (Exception e) {
            Logger.e(TAG, "Failed to read " + CONFIGURATION_FILE, e);
            return;
        }
        try {
            // A logging setup failure is only logged, and start goes on.
            Logger.initLogPersistence(app, configuration);
        } catch (IOException e) {
            Logger.e(TAG, "Failed to set up file logging", e);
        }
        String databaseImpl = configuration.getDatabaseImpl();
        // Falls back to AndroidDatabaseImpl when the configuration names no database
        // implementation.
        SdkPreferences.setDatabaseImpl(app, databaseImpl != null ? databaseImpl : AndroidDatabaseImpl.class.getName());
        // This check comes after the configuration and database setup, so even a stopped SDK has
        // those in place.
        if (RegistrationPreferences.isSdkStopped(app)) {
            Logger.i(TAG, "SDK is stopped");
            return;
        }
        RegistrationClientImpl.start(app, configuration.getAppKey(), configuration.isAutoReinitialize());
        // Repeating phone-home work is scheduled only when the interval is positive. An interval
        // of 0 or less leaves it off.
        if (SdkPreferences.getPhoneHomeInterval(app) > 0) {
            MceSdkTaskScheduler.startRepeatingTask(app, PhoneHomeTask.getInstance(), null, false);
        }
        // Runs on every start that gets this far, whether or not the repeating task was scheduled.
        PhoneHomeManager.onAppStartup(app);
    }

    /**
     * Cancels the SDK's scheduled work and empties its registration queue; with clearRegistration
     * the server's ids are forgotten too.
     */
    static synchronized void stopSdk(Context context, boolean clearRegistration) {
        AlarmHelper.disableSdkAlarms(context);
        // Emptying the queue keeps pending registration work from being sent after the stop.
        new RegistrationQueueManger(context).clearQueue();
        if (clearRegistration) {
            RegistrationClientImpl.clearRegistration(context);
        }
    }

    /**
     * Stops the SDK, forgetting its registration, and starts it again.
     */
    static synchronized void restart(Context context) {
        // Passes true so the server's ids are forgotten before start runs. start still returns
        // early if the SDK is marked stopped.
        stopSdk(context, true);
        start(context);
    }
}
