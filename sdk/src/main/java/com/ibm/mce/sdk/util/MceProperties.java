/*
 * Holds the SDK's push, session and logging settings, built either from constructor arguments or
 * from the mce.properties asset. load reads the asset once through loadFromFile and caches the
 * result in a static field, so later calls return the same instance whatever context is passed.
 * loadFromFile starts from the private no-argument constructor's defaults and replaces each one
 * only when its key is present. Session duration is clamped to at least one minute on both paths,
 * and the log level falls back to error when a name is missing or not recognised.
 */
package com.ibm.mce.sdk.util;

import android.content.Context;

import com.ibm.mce.sdk.api.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MceProperties {

    public static final String COPYRIGHT = "\n\n"
        + "Licensed Materials - Property of IBM\n"
        + "5725E28, 5725S01, 5725I03\n"
        + "\u00a9 Copyright IBM Corp. 2015, ${YEAR}.\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
        + "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	private boolean enableClickEvents;
	private boolean enableGcm;
	private String gcmAppKey;
	private String gcmProjectNum;
	private boolean enableAdm;
	private String admAppKey;
	private boolean enableSessionTracking;
	private int sessionDurationInMinutes;
	/**
	 * Stays error unless a recognised level name is given; after construction it is never null.
	 */
	private Logger.LogLevel logLevel;
	private boolean logToFile;
	private boolean groupByAttribution;
	
	private static final String PROPERTIES_NAME = "mce.properties";
	
	private static MceProperties mceProperties;
	
	/**
	 * Push through this constructor is always enabled. The level name is matched case-sensitively,
	 * so "ERROR" or an unknown name falls back to error. A duration of 0 or -3 becomes 1.
	 */
	public MceProperties(String gcmAppKey, String gcmProjectNum, boolean enableSessionTracking, int sessionDuration, String logLevel, boolean logFile) {
        this.gcmAppKey = gcmAppKey;
        this.gcmProjectNum = gcmProjectNum;
        this.enableGcm = true;

        this.enableSessionTracking = enableSessionTracking;
        this.sessionDurationInMinutes = Math.max(sessionDuration, 1);

        if(logLevel != null) {
            try {
                this.logLevel = Logger.LogLevel.valueOf(logLevel);
            } catch(Exception e) {
                this.logLevel = Logger.LogLevel.error;
            }
        }
        else {
            this.logLevel = Logger.LogLevel.error;
        }
        this.logToFile = logFile;
    }

    /**
     * Uses the error level with file logging off.
     */
    public MceProperties(String gcmAppKey, String gcmProjectNum, boolean enableSessionTracking, int sessionDuration) {
        this(gcmAppKey, gcmProjectNum, enableSessionTracking, sessionDuration, Logger.LogLevel.error.name(), false);
    }
	
	public MceProperties(String gcmAppKey, String gcmProjectNum, boolean enableSessionTracking) {
		this(gcmAppKey, gcmProjectNum, enableSessionTracking, Constants.Session.DEFAULT_SESSION_DURATION_IN_MINUTES);
	}
	
	/**
	 * Session tracking defaults to on, with the default duration.
	 */
	public MceProperties(String gcmAppKey, String gcmProjectNum) {
		this(gcmAppKey, gcmProjectNum, true);
	}
	
	/**
	 * Gives loadFromFile its starting values: null push keys, tracking on, default duration, error
	 * level and no file logging.
	 */
	private MceProperties() {
		this(null, null);
	}

	/**
	 * Synchronized so that concurrent first calls read the asset only once. If loading throws,
	 * nothing is cached and the next call tries again.
	 */
	public static synchronized MceProperties load(Context context) {
		if(mceProperties != null) {
			return mceProperties;
		}
		return (mceProperties = loadFromFile(context));
	}

	private static MceProperties loadFromFile(Context context) {
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(PROPERTIES_NAME);
			Properties prop = new Properties();
			prop.load(is);

			MceProperties mceProperties = new MceProperties();
			mceProperties.setEnableSessionTracking(prop.getProperty("session.tracking"), true);
			// Integer.valueOf throws NumberFormatException on non-numeric text. That exception is
			// not caught here, so it leaves load and nothing is cached.
			mceProperties.setSessionDurationInMinutes(prop.getProperty("session.duration"),Constants.Session.DEFAULT_SESSION_DURATION_IN_MINUTES);
            mceProperties.setEnableGcm(prop.getProperty("enable.gcm"), true);
			mceProperties.setGcmAppKey(prop.getProperty("gcm.app.key"));
			mceProperties.setGcmProjectNum(prop.getProperty("gcm.project.number"));
			// ADM stays off unless enable.adm is present and true, while GCM stays on unless
			// enable.gcm gives another value; text such as "yes" counts as false.
			mceProperties.setEnableAdm(prop.getProperty("enable.adm"), false);
			mceProperties.setAdmAppKey(prop.getProperty("adm.app.key"));
            String logToFile = prop.getProperty("logfile");
            if(logToFile != null) {
                try {
                    mceProperties.setLogToFile(Boolean.parseBoolean(logToFile));
                } catch (Exception e) {
                    // no-op
                }
            }
            String logLevel = prop.getProperty("loglevel");
            if(logLevel != null) {
                try {
                    // The name is lower-cased first, so "ERROR" matches. An unknown name such as
                    // "debug" keeps the error default.
                    mceProperties.setLogLevel(Logger.LogLevel.valueOf(logLevel.toLowerCase()));
                }
                catch(Exception e) {
                    // no-op
                }
            }
            String groupByAttribution = prop.getProperty("groupByAttribution");
            if(groupByAttribution != null) {
                try {
                    mceProperties.setGroupByAttribution(Boolean.parseBoolean(groupByAttribution));
                } catch (Exception e) {
                    // no-op
                }
            }

			return mceProperties;
			
		} catch (IOException e) { 
			throw new IllegalArgumentException("Error loading MceConfig.json file", e);
		} finally {
			 try { 
				 if (is != null) {
					 is.close();
				 }
			} catch (Exception ex1) {
				// nop
			}			
		}
	}

    public boolean isEnableSessionTracking() {
        return enableSessionTracking;
    }

    public void setEnableSessionTracking(String enableSessionTracking, boolean defaultValue) {
        this.enableSessionTracking = enableSessionTracking != null ? Boolean.valueOf(enableSessionTracking) : defaultValue;
    }

    public int getSessionDurationInMinutes() {
        return sessionDurationInMinutes;
    }

    public void setSessionDurationInMinutes(String sessionDurationInMinutes, int defaultValue) {
        // For example, "0" or "-5" gives 1 and "30" gives 30. A missing value uses defaultValue
        // without clamping.
        this.sessionDurationInMinutes =  sessionDurationInMinutes != null ? Math.max(Integer.valueOf(sessionDurationInMinutes), 1) : defaultValue;
    }

    public boolean isEnableClickEvents() {
        return enableClickEvents;
    }

    /**
     * loadFromFile never calls this, so a loaded instance reports click events as off.
     */
    public void setEnableClickEvents(String enableClickEvents, boolean defaultValue) {
        this.enableClickEvents = enableClickEvents != null ? Boolean.valueOf(enableClickEvents) : defaultValue;
    }

    public boolean isEnableGcm() {
        return enableGcm;
    }

    private void setEnableGcm(String enableGcm, boolean defaultValue) {
        this.enableGcm = (enableGcm != null ? Boolean.valueOf(enableGcm) : defaultValue);
    }

    public String getGcmAppKey() {
        return gcmAppKey;
    }

    private void setGcmAppKey(String gcmAppKey){
        this.gcmAppKey = gcmAppKey;
    }

    public String getGcmProjectNum() {
        return gcmProjectNum;
    }

    private void setGcmProjectNum(String gcmProjectNum){
        this.gcmProjectNum = gcmProjectNum;
    }

    public boolean isEnableAdm() {
        return enableAdm;
    }

    private void setEnableAdm(String enableAdm, boolean defaultValue) {
        this.enableAdm = (enableAdm != null ? Boolean.valueOf(enableAdm) : defaultValue);
    }

    public String getAdmAppKey() {
        return admAppKey;
    }

    private void setAdmAppKey(String admAppKey){
        this.admAppKey = admAppKey;
    }

    public Logger.LogLevel getLogLevel() {
        return logLevel;
    }

    private void setLogLevel(Logger.LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public boolean isLogToFile() {
        return logToFile;
    }

    private void setLogToFile(boolean logToFile) {
        this.logToFile = logToFile;
    }

    public boolean isGroupByAttribution() {
        return groupByAttribution;
    }

    private void setGroupByAttribution(boolean groupByAttribution) {
        this.groupByAttribution = groupByAttribution;
    }
}
