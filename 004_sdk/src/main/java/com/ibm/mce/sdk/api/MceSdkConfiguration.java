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
    private final Logger.LogLevel logLevel;
    private final boolean logFile;
    private final int logIterations;
    private final int logIterationDurationInHours;
    private final int logBufferSize;

    public MceSdkConfiguration(JSONObject json) {
        appKey = json.optString(Constants.Metadata.APP_KEY, null);
        baseUrl = json.optString(Constants.Metadata.SERVER, null);
        databaseImpl = json.optString(Constants.Metadata.DATABASE_IMPL, null);
        Logger.LogLevel level = Logger.LogLevel.toLogLevel(json.optString(Constants.Metadata.LOG_LEVEL, null));
        logLevel = level == null ? Logger.LogLevel.error : level;
        logFile = json.optBoolean(Constants.Metadata.LOG_TO_FILE, false);
        logIterations = json.optInt(Constants.Metadata.LOG_ITERATIONS, 1);
        logIterationDurationInHours = json.optInt(Constants.Metadata.LOG_ITERATION_DURATION, 24);
        logBufferSize = json.optInt(Constants.Metadata.LOG_BUFFER_SIZE, 10);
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
}
