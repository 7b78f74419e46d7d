/*
 * Reads each setting once from its own key, taking a fixed default when the key is missing, and
 * keeps the result in final fields. The string keys default to null. autoReinitialize defaults to
 * true and logging to error level, a single 24-hour iteration and a buffer of 10. The sync radius
 * defaults to 100000, the sync interval to 300, the search radius to 10000, and the locations per
 * search to between 1 and 20. optInt also gives the default when a value can't be read as a
 * number.
 */
package com.ibm.mce.sdk.api;

import com.ibm.mce.sdk.util.Logger;

import org.json.JSONObject;

/**
 * The app's SDK configuration, read from the keys of {@link Constants.Metadata}.
 */
public class MceSdkConfiguration {
    private final String appKey;
    private final String baseUrl;
    private final String databaseImpl;
    private final boolean autoReinitialize;
    private final Logger.LogLevel logLevel;
    private final boolean logFile;
    private final int logIterations;
    private final int logIterationDurationInHours;
    private final int logBufferSize;
    private final int syncRadius;
    private final int syncInterval;
    private final int locationsSearchRadius;
    private final int minLocationsForSearch;
    private final int maxLocationsForSearch;

    public MceSdkConfiguration(JSONObject json) {
        appKey = json.optString(Constants.Metadata.APP_KEY, null);
        baseUrl = json.optString(Constants.Metadata.SERVER, null);
        databaseImpl = json.optString(Constants.Metadata.DATABASE_IMPL, null);
        autoReinitialize = json.optBoolean(Constants.Metadata.AUTO_REINITIALIZE, true);
        Logger.LogLevel level = Logger.LogLevel.toLogLevel(json.optString(Constants.Metadata.LOG_LEVEL, null));
        // A missing or unknown log level name falls back to error.
        logLevel = level == null ? Logger.LogLevel.error : level;
        logFile = json.optBoolean(Constants.Metadata.LOG_TO_FILE, false);
        logIterations = json.optInt(Constants.Metadata.LOG_ITERATIONS, 1);
        logIterationDurationInHours = json.optInt(Constants.Metadata.LOG_ITERATION_DURATION, 24);
        logBufferSize = json.optInt(Constants.Metadata.LOG_BUFFER_SIZE, 10);
        syncRadius = json.optInt(Constants.Metadata.REF_AREA_RADIUS, 100000);
        syncInterval = json.optInt(Constants.Metadata.SYNC_INTERVAL, 300);
        locationsSearchRadius = json.optInt(Constants.Metadata.LOCATIONS_SEARCH_RADIUS, 10000);
        minLocationsForSearch = json.optInt(Constants.Metadata.MIN_LOCATIONS_FOR_SEARCH, 1);
        maxLocationsForSearch = json.optInt(Constants.Metadata.MAX_LOCATIONS_FOR_SEARCH, 20);
    }

    public String getAppKey() {
        return appKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getDatabaseImpl() {
        return databaseImpl;
    }

    /**
     * Whether the SDK starts again when the server reports its user deleted; else it stops.
     */
    public boolean isAutoReinitialize() {
        return autoReinitialize;
    }

    public Logger.LogLevel getLogLevel() {
        return logLevel;
    }

    public boolean isLogFile() {
        return logFile;
    }

    public int getLogIterations() {
        return logIterations;
    }

    public int getLogIterationDurationInHours() {
        return logIterationDurationInHours;
    }

    public int getLogBufferSize() {
        return logBufferSize;
    }

    /**
     * The radius of the area whose locations are synced, in meters.
     */
    public int getSyncRadius() {
        return syncRadius;
    }

    /**
     * The time between location syncs, in seconds.
     */
    public int getSyncInterval() {
        return syncInterval;
    }

    public int getLocationsSearchRadius() {
        return locationsSearchRadius;
    }

    public int getMinLocationsForSearch() {
        return minLocationsForSearch;
    }

    public int getMaxLocationsForSearch() {
        return maxLocationsForSearch;
    }
}
