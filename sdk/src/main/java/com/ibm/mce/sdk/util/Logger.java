package com.ibm.mce.sdk.util;

import android.content.Context;
import android.util.Log;

import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.MceSdkConfiguration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static facade over Logcat that can also mirror messages into rotating files. The level flags
 * start false, so nothing is logged until setLogLevel or initLogPersistence runs.
 */
public class Logger {
	
    public static final String COPYRIGHT = "\n\n"
        + "Licensed Materials - Property of IBM\n"
        + "5725E28, 5725S01, 5725I03\n"
        + "\u00a9 Copyright IBM Corp. 2015, ${YEAR}.\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
        + "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	
	/**
	 * Prefixed to every caller tag, so Logcat tags read "IBM.MCE <version> : <tag>".
	 */
	public static final String TAG = "IBM.MCE " + MceSdk.getSdkVerNumber() + " : ";

	public static final String LOGGING_FOLDER = "/ibm-mce-android-sdk/logs";
	
	private static boolean logToFile = false;
	
	private static LogPersistence logPersistence;

    /**
     * Set before any setup work in initLogPersistence, so only the first call does anything, even
     * when that call fails.
     */
    private static boolean logInitiated = false;
	
	public static void setLogToFile(boolean isLogToFile) {
		logToFile = isLogToFile;
	}
	
    /**
     * Log levels enumeration used in MCE SDK configuration.
     */
    public enum LogLevel {
    	
        /**
         * No logging.
         */
    	none,
    	
    	/**
         * Log errors.
         */
    	error, 
    	
    	/**
         * Log warnings.
         */
    	warn, 
    	
    	/**
         * Log info.
         */
    	info, 
    	
    	/**
         * Log verbose.
         */
    	verbose;
    	
    	/**
    	 * Returns null for null input. The "debug" match is exact; every other name is lowercased
    	 * before lookup, so "ERROR" gives error, and names with no matching constant give none.
    	 */
    	public static LogLevel toLogLevel(String logLevelStr) {
    		
            // "debug" is treated as verbose
    		LogLevel logLevel = null;
    		if (logLevelStr != null) {
                if ("debug".equals(logLevelStr)) {
                    logLevel = verbose;
                } else {
                    try {
                        logLevel = LogLevel.valueOf(logLevelStr.toLowerCase());
                    } catch (Exception ex) {
                        //nop
                    }
                    // unknown names default to none
                    if (logLevel == null) {
                        logLevel = none;
                    }
                }
    		}
    		return logLevel;
    	}
    }    
    
	/**
	 * Numbers rise with verbosity; setLogLevel relies on this order for its thresholds.
	 */
	private static final Map<LogLevel, Integer> LEVEL_TO_LEVEL_NUMBER = new HashMap<LogLevel, Integer>();
    static {
    	LEVEL_TO_LEVEL_NUMBER.put(LogLevel.none, 0);
    	LEVEL_TO_LEVEL_NUMBER.put(LogLevel.error, 1);
    	LEVEL_TO_LEVEL_NUMBER.put(LogLevel.warn, 2);
    	LEVEL_TO_LEVEL_NUMBER.put(LogLevel.info, 3);
    	LEVEL_TO_LEVEL_NUMBER.put(LogLevel.verbose, 4);
    }
	
	private static boolean logErrors = false;
	private static boolean logWarnings = false;
	private static boolean logInfo = false;
	private static boolean logVerbose = false;
	
	private static final int NONE_LOG_LEVEL = 0;
	private static final int ERROR_LOG_LEVEL = 1;
	private static final int WARN_LOG_LEVEL = 2;
	private static final int INFO_LOG_LEVEL = 3;
	private static final int VERBOSE_LOG_LEVEL = 4;
	
	/**
	 * logLevel must not be null, as the lookup then yields null and intValue throws.
	 */
	public static void setLogLevel(LogLevel logLevel) {

        Integer levelNumber = LEVEL_TO_LEVEL_NUMBER.get(logLevel);
        setLogLevel(levelNumber.intValue());
    }

    /**
     * Levels are cumulative: info (3) turns on error, warn and info but leaves verbose off; none
     * (0) turns everything off.
     */
    private static void setLogLevel(int logLevel) {
        logErrors = logLevel >= ERROR_LOG_LEVEL;
        logWarnings = logLevel >= WARN_LOG_LEVEL;
        logInfo = logLevel >= INFO_LOG_LEVEL;
        logVerbose = logLevel >= VERBOSE_LOG_LEVEL;
    }

    /**
     * Send a {@link Log#DEBUG} log message.
     * @param tag Used to identify the source of a log message. 
     * 	 It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void d(String tag, String msg) {
        // There is no separate debug level, so debug messages need verbose.
        if (logVerbose) {
            Log.d(TAG + tag, msg);
            // File mirroring needs both the flag and a persistence object. setLogToFile alone
            // writes nothing until initLogPersistence creates one.
            if (logToFile && logPersistence != null) {
                logPersistence.writeToLog(Log.DEBUG, TAG + tag, msg);
            }
        }
    }

    /**
     * Send a {@link Log#DEBUG} log message and log the exception.
     * @param tag Used to identify the source of a log message. 
     * 	It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (logVerbose) {
            Log.d(TAG + tag, msg, tr);
            if (logToFile && logPersistence != null) {
                // The file gets only the throwable's toString after " / "; the stack trace goes
                // only to Logcat.
                logPersistence.writeToLog(Log.DEBUG, TAG + tag, msg + (tr != null ? " / " + tr.toString() : ""));
            }
        }
    }

    /**
     * Send an {@link Log#ERROR} log message.
     * @param tag Used to identify the source of a log message. 
     * 	It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void e(String tag, String msg) {
        if (logErrors) {
            Log.e(TAG + tag, msg);
            if (logToFile && logPersistence != null) { 
                logPersistence.writeToLog(Log.ERROR, TAG + tag, msg);
            }
        }
    }

    /**
     * Send a {@link Log#ERROR} log message and log the exception.
     * @param tag Used to identify the source of a log message. 
     * 	It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr  An exception to log
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (logErrors) {
            Log.e(TAG + tag, msg, tr);
            if (logToFile && logPersistence != null) {
                logPersistence.writeToLog(Log.ERROR, TAG + tag, msg + (tr != null ? " / " + tr.toString() : ""));
            }
        }
    }

    /**
     * Send an {@link Log#INFO} log message.
     * @param tag Used to identify the source of a log message. 
     * 	It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void i(String tag, String msg) {
        if (logInfo) {
            Log.i(TAG + tag, msg);
            if (logToFile && logPersistence != null) {
                logPersistence.writeToLog(Log.INFO, TAG + tag, msg);
            }
        }
    }

    /**
     * Send a {@link Log#INFO} log message and log the exception.
     * @param tag Used to identify the source of a log message. 
     * 	It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static void i(String tag, String msg, Throwable tr) {
        if (logInfo) {
            Log.i(TAG + tag, msg, tr);
            if (logToFile && logPersistence != null) {
                logPersistence.writeToLog(Log.INFO, TAG + tag, msg + (tr != null ? " / " + tr.toString() : ""));
            }
        }
    }

    /**
     * Send a {@link Log#VERBOSE} log message.
     * @param tag Used to identify the source of a log message. 
     * 	It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void v(String tag, String msg) {
        if (logVerbose) {
            Log.v(TAG + tag, msg);
            if (logToFile && logPersistence != null) {
                logPersistence.writeToLog(Log.VERBOSE, TAG + tag, msg);
            }
        }
    }

    /**
     * Send a {@link Log#VERBOSE} log message and log the exception.
     * @param tag Used to identify the source of a log message. 
     *  It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static void v(String tag, String msg, Throwable tr) {
        if (logVerbose) {
            Log.v(TAG + tag, msg, tr);
            if (logToFile && logPersistence != null) {
                logPersistence.writeToLog(Log.VERBOSE, TAG + tag, msg + (tr != null ? " / " + tr.toString() : ""));
            }
        }
    }

    /**
     * Send a {@link Log#WARN} log message.
     * @param tag Used to identify the source of a log message. 
     * 	It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void w(String tag, String msg) {
        if (logWarnings) {
            Log.w(TAG + tag, msg);
            if (logToFile && logPersistence != null) { 
                logPersistence.writeToLog(Log.WARN, TAG + tag, msg);
            }
        }
    }

    /**
     * Send a {@link Log#WARN} log message and log the exception.
     * @param tag Used to identify the source of a log message. 
     * 	It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static void w(String tag, String msg, Throwable tr) {
        if (logWarnings) {
            Log.w(TAG + tag, msg, tr);
            if (logToFile && logPersistence != null) {
                logPersistence.writeToLog(Log.WARN, TAG + tag, msg + (tr != null ? " / " + tr.toString() : ""));
            }
        }
    }
    
    public static void writeToProfile(String key, String value) {
    	if (logToFile && logPersistence != null) {
    		logPersistence.writeToProfile(key, value);
    	}

    }
    
    /**
     * Logged at debug, so it appears only at verbose. Example: jobId "a", osJobId 7, action "run",
     * parameter null gives "[a] <7>: run -> null".
     */
    public static void jobLog(String jobId, int osJobId, String action, Object parameter) {
    	d("JobLogger", "[" + jobId + "] <" + osJobId + ">: " + action + " -> " + parameter);
    }

	/**
	 * Pseudo level code for event lines. It lies outside the Log priority constants (2 to 7), so
	 * writeToLog's switch can tell it apart.
	 */
	static final int event = 222;
	public enum LogEvent {
		SDK_REG,
		MCE_LOC_UPDATE,
		MCE_SEND_EVENTS,
		DEVICE_BOOT_COMPLETE,
		C2DM_REG, C2DM_ERROR,
		C2DM_MSG
	}

	/**
	 * Runs on the caller's thread, not the write queue; I/O errors are ignored.
	 */
	public static void flush() {
		if (logToFile && logPersistence != null) {
			try {
				logPersistence.flush();
			} catch (IOException ex) {
				// nop
			}
		}
	}

	/**
	 * Example: subtag "x" and tag "y" produce the value x, "y".
	 */
	public static void event(Logger.LogEvent eventtype,String subtag,String tag) {
		event(eventtype, subtag + ", \"" + tag + "\"");
	}

	/**
	 * Ignores the level flags. Events are written whenever file logging is set up, and never go to
	 * Logcat.
	 */
	public static void event(Logger.LogEvent eventtype,String value) {
		if (logToFile && logPersistence != null) {
			logPersistence.writeToLog(event, eventtype.toString(), value);
		}
	}
    
    /**
     * Writes to a ring of files 1.log to N.log in one folder, plus one profile.log. It moves to
     * the next slot when the iteration time passes. All file writes go through a single-thread
     * executor, so lines land in submission order.
     */
    private static class LogPersistence {

		private static ExecutorService logPersistenceQueue = Executors.newSingleThreadExecutor();
		
	    private static final String PROFILE_FILE_NAME = "profile.log";

    	private volatile BufferedWriter logWriter;

    	private BufferedWriter profileWriter;
		
	    private File logDirectory;
	    
        private int currentIteration;

        private int numOfIterations;
	    
	    private Date nextIterationTime;

        private long iterationDuration;
        
        private int logBufferSize;
        
        private int pendingBufferLines;
        
        private Context context;

		public LogPersistence(Context context, int numOfIterations, long iterationDuration, int logBufferSize, File logDirectory) 
                    throws IOException {
            this.context = context;
            this.numOfIterations = numOfIterations;
            this.iterationDuration = iterationDuration;
            this.logBufferSize = logBufferSize;
            this.logDirectory = logDirectory;

            currentIteration = SdkPreferences.getCurrentLogIteration(context);
            nextIterationTime = new Date(SdkPreferences.getNextLogIterationTime(context));
            
            File profileFile = new File(logDirectory, PROFILE_FILE_NAME);
            profileWriter = new BufferedWriter(new FileWriter(profileFile, profileFile.exists()));
            // Keeps writing the stored slot only if an iteration is stored (not -1) and its
            // deadline has not passed; otherwise it moves to the next slot at once.
            if (currentIteration != -1 && !(new Date(System.currentTimeMillis()).after(nextIterationTime))) {
	            File logFile = new File(logDirectory, getLogFileName());
	            // Appends to an existing non-empty file so a restart within the same iteration
	            // keeps earlier lines.
	            logWriter = new BufferedWriter(new FileWriter(logFile, logFile.length() > 0));
            } else {
            	nextIteration();
            }
		}
        
        public void flush()
        throws IOException {
			if (logWriter != null) {
				logWriter.flush();
			}
        }
        
        private String getLogFileName() {
        	// Slots are numbered from 1 on disk: iteration 0 writes "1.log".
        	return (currentIteration + 1) + ".log";
        }
        
        public void writeToProfile(final String key, final String value) {
        	if (profileWriter != null) {
        		logPersistenceQueue.submit(new Runnable() {
					
					// On failure the writer is rebuilt only when the file has gone. If the folder
					// cannot be made, profile logging stops until a later writeToProfile call
					// rebuilds the writer.
					public void run() {
						try {
		                	long currentTime = System.currentTimeMillis();
		                	String dateStr = DateFormat.getDateTimeInstance().format(currentTime);
		                	profileWriter.write("[" + dateStr + "] " + key + " : " + value);
		                	profileWriter.newLine();
		                	profileWriter.flush();
						} catch (Exception ex) {
							File profileFile = new File(logDirectory, PROFILE_FILE_NAME);
							if (!profileFile.exists()) {
								try {
		                    		if (!logDirectory.exists() && !logDirectory.mkdirs()) {
		                                Log.e(TAG, "Can't create log folder. Disabling profile logging", ex);
		                                profileWriter = null;
		                    		} else {
		                    			profileWriter = new BufferedWriter(new FileWriter(profileFile, true));
		                    		}
								} catch (Exception ex1) {
	                                Log.e(TAG, "Can't write to profile file. Disabling profile logging", ex);
	                                profileWriter = null;
								}
							}
						}
					}
				});            		            		
            } else {
            	// Attempt to recreate the writer
            	if (logDirectory.exists() || logDirectory.mkdirs()) {
            		try {
                    	File profileFile = new File(logDirectory, PROFILE_FILE_NAME);
                        profileWriter = new BufferedWriter(new FileWriter(profileFile, profileFile.exists()));
                        Log.i(TAG, "Re-enabling profile logging");
                        // Re-enters with a non-null writer, so the recursion goes one level and
                        // the message is queued.
                        writeToProfile(key, value);
            		} catch (Exception ex) {
            			// Nop Profile logging will be disabled for now
            		}
            	}
            }
        	
        }

		// Synchronized so that only one caller rebuilds a missing writer.
		public synchronized void writeToLog(final int level, final String tag, final String message) {
            if (logWriter != null) {
                logPersistenceQueue.submit(new Runnable() {

                    public void run() {
                        try {
                            long currentTime = System.currentTimeMillis();

                            // Rotation is checked only when a line is written, so an idle logger
                            // keeps its current file past the deadline.
                            if(new Date(currentTime).after(nextIterationTime)) {
                                nextIteration();
                            }

                            String dateStr = DateFormat.getDateTimeInstance().format(currentTime);
                            switch (level) {
                                case Log.VERBOSE:
                                    logWriter.write(dateStr + " VERBOSE / " + tag + " " + message);
                                    logWriter.newLine();
                                    break;

                                case Log.DEBUG:
                                    logWriter.write(dateStr + " DEBUG   / " + tag + " " + message);
                                    logWriter.newLine();
                                    break;

                                case Log.INFO:
                                    logWriter.write(dateStr + " INFO    / " + tag + " " + message);
                                    logWriter.newLine();
                                    break;

                                case Log.WARN:
                                    logWriter.write(dateStr + " WARN    / " + tag + " " + message);
                                    logWriter.newLine();
                                    break;

                                case Log.ERROR:
                                    logWriter.write(dateStr + " ERROR   / " + tag + " " + message);
                                    logWriter.newLine();
                                    break;

								case event:
									// Event lines take their own timestamp in a fixed pattern,
									// e.g. "event, <yyyy/MM/dd HH:mm:ss> , SDK_REG , value".
									logWriter.write( "event, " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date())
											+ " , " + tag +" , "+ message);
									logWriter.newLine();
									break;
                            }
                            // Lines stay buffered until logBufferSize of them have been written;
                            // with 10, the 10th line flushes. A size of 0 or less flushes every
                            // line. The count rises even for a level that matches no case and
                            // wrote nothing.
                            pendingBufferLines++;
                            if (pendingBufferLines >= logBufferSize) {
                                pendingBufferLines = 0;
                                logWriter.flush();
                            }
                        } catch (Exception ex) {
                            File logFile = new File(logDirectory, getLogFileName());
                            // The writer is rebuilt only when the file has gone; any other write
                            // error drops the line and keeps the current writer.
                            if (!logFile.exists()) {
                                try {
                                    if (!logDirectory.exists() && !logDirectory.mkdirs()) {
                                        Log.e(TAG, "Can't create log folder. Disabling logging", ex);
                                        // A null writer makes the next writeToLog try to rebuild
                                        // it on the caller's thread.
                                        logWriter = null;
                                    } else {
                                        if (logWriter != null) {
                                            try {
                                                logWriter.close();
                                            } catch (IOException closeError) {
                                                // The old writer is replaced either way.
                                            }
                                        }
                                        logWriter = new BufferedWriter(new FileWriter(logFile, true));
                                    }
                                } catch (Exception ex1) {
                                    Log.e(TAG, "Can't write to log file. Disabling logging", ex);
                                    logWriter = null;
                                }
                            }
                        }
                    }
                });
            } else {
                // Attempt to recreate the writer
                if (logDirectory.exists() || logDirectory.mkdirs()) {
                    try {
                        File logFile = new File(logDirectory, getLogFileName());
                        logWriter = new BufferedWriter(new FileWriter(logFile, logFile.exists()));
                        Log.i(TAG, "Re-enabling logging");
                        // Re-enters with a non-null writer, so the recursion goes one level and
                        // the message is queued rather than lost.
                        writeToLog(level, tag, message);
                    } catch (Exception ex) {
                        // Nop Logging will be disabled for now
                    }
                }
            }
        }

        /**
         * numOfIterations must be at least 1, since the slot index is taken modulo it. Example:
         * with 3 iterations, slot 2 moves to 0 (file "1.log"), and a stored -1 also moves to 0.
         */
        private void nextIteration() throws IOException {
            if (logWriter != null) {
                logWriter.flush();
                logWriter.close();
            }
            currentIteration = (currentIteration + 1) % numOfIterations;
            File logFile = new File(logDirectory, getLogFileName());
            // Opened without append, so a reused slot drops what the previous round wrote.
            logWriter = new BufferedWriter(new FileWriter(logFile, false));
            pendingBufferLines = 0;

            // The duration is added to the clock as milliseconds; a non-positive value falls back
            // to a fixed offset.
            if(iterationDuration > 0) {
                nextIterationTime = new Date(System.currentTimeMillis() + iterationDuration);
            } else {
                nextIterationTime = new Date(System.currentTimeMillis() + 1094004736L);
            }

            // Persisted so the constructor after a restart resumes the same slot and deadline.
            SdkPreferences.setCurrentLogIteration(context, currentIteration);
            SdkPreferences.setNextLogIterationTime(context, nextIterationTime.getTime());

        }
		
	}

    /**
     * Returns true only when a new timestamped folder was made. Reusing the stored folder still
     * sets up file logging but returns false. Later calls return false without doing anything.
     */
    public static boolean initLogPersistence(Context context, MceSdkConfiguration prop)
            throws IOException {
        if(logInitiated) {
            return false;
        }
        logInitiated = true;

        boolean result = false;
        setLogLevel(prop.getLogLevel());
        setLogToFile(prop.isLogFile());

        StringBuilder sb = new StringBuilder("MCE SDK Log to File initialization failed:\n");

        // File logging is skipped at level none even if the file flag is set.
        if(logToFile && !LogLevel.none.equals(prop.getLogLevel())) {

            File loggingFolder = null;
            String currentLogFolder = SdkPreferences.getCurrentLogFolder(context);
            sb.append("Current log folder: ").append(currentLogFolder).append("\n");
            if (currentLogFolder != null) {
            	loggingFolder = new File(currentLogFolder);
            	if (!loggingFolder.exists()) {
            		sb.append("Current log folder does not exist\n");
            		if (!loggingFolder.mkdirs())  {
            			sb.append("Current log folder failed to create");
            			Log.e(TAG, sb.toString());
            			return false;
            		}
            	}
            } else {
                //create one if not exist
                sb.append("External Cache Dir = ").append(context.getExternalCacheDir()).append("\n");
                if(context.getExternalCacheDir() != null) {
                    loggingFolder =new File(context.getExternalCacheDir() + LOGGING_FOLDER);

                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                    // Each fresh setup gets its own subfolder under the external cache dir plus
                    // LOGGING_FOLDER, named by local time as yyyy-MM-dd-HH-mm-ss.
                    loggingFolder = new File(loggingFolder, dateFormat.format(new Date(System.currentTimeMillis())));
                    sb.append("Log Folder = ").append(loggingFolder).append("\n");
                    if(!loggingFolder.mkdirs()) {
                        //log use normal android log
                        sb.append("Log folder does not exist: " + loggingFolder);

                        Log.e(TAG, sb.toString());

                        return false;
                    } else{
                        SdkPreferences.setCurrentLogIteration(context, loggingFolder.getAbsolutePath());
                        result = true;
                    }
                } else{
                    Log.e(TAG, sb.toString());
                    return false;
                }
            }

            // At least one iteration; a negative duration is clamped to 0. The duration is
            // configured in hours and kept in milliseconds.
            logPersistence = new LogPersistence(context, Math.max(1, prop.getLogIterations()),
                    Math.max(0, prop.getLogIterationDurationInHours()) * 3600000L,
                    prop.getLogBufferSize(), loggingFolder);
        }
        return result;

    }
}
