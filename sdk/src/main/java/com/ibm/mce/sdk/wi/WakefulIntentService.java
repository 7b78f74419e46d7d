package com.ibm.mce.sdk.wi;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.ibm.mce.sdk.job.MceJobManager;
import com.ibm.mce.sdk.job.MceSdkJob;
import com.ibm.mce.sdk.job.MceSdkOneTimeJob;
import com.ibm.mce.sdk.job.MceSdkRepeatingJob;
import com.ibm.mce.sdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the method for intent services that need to run while the
 * device is asleep.
 */
public abstract class WakefulIntentService extends IntentService {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n5725E28, 5725S01, 5725I03\n© Copyright Example Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$
    
    private static final String TAG = "WakefulIntentService";
    static final String SERVICE_TAG = "com.ibm.mce.WakefulIntentService";

    /**
     * Sends the given work intent to the wake-beneficial intent service.
     * 
     * On API 21 and above a job is scheduled instead when the listener provides a job class.
     * 
     * @param ctxt
     * @param i
     */
    public static void sendWakefulWork(Context ctxt, Intent i) {
        // The intent must name a component. Its class name is both the listener key and the wake
        // lock name.
        String listenerClass = i.getComponent().getClassName();

        Logger.d(TAG, "Found listener class: " + listenerClass);
        Logger.d(TAG, "OS version is " + Build.VERSION.SDK_INT);

        // Lollipop and above, try to use a job first
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.d(TAG, "Trying to use job first...");

            try {
                AlarmListener listener = BaseAlarmReceiver.getListener(listenerClass);
                if(listener == null) {
                    Logger.d(TAG, "Listener does not exist: " + listenerClass);
                    // An unknown listener ends here. No job is scheduled, no service is started
                    // and no lock is taken.
                    return;
                }

                Class<?> cls = listener.getJobClass(ctxt);
                if(cls != null) {
                    Logger.d(TAG, "Found listener job class: " + cls);

                    if(cls != null) {
                        Logger.d(TAG, "Scheduling job " + cls);

                        // The job class needs a public no-argument constructor. If it fails here,
                        // or if the job is neither one-time nor repeating and the cast below
                        // fails, the catch falls back to starting the service.
                        MceSdkJob job = (MceSdkJob)cls.newInstance();
                        if(job instanceof MceSdkOneTimeJob) {
                            MceJobManager.scheduleOneTimeJob(ctxt, (MceSdkOneTimeJob) job, i.getExtras());
                        } else {
                            // Otherwise the job is treated as a repeating job
                            MceJobManager.scheduleRepeatingJob(ctxt, (MceSdkRepeatingJob) job, i.getExtras(), true);
                        }
                        return;
                    }
                    Logger.d(TAG, "No job class found. Quiting");
                } else {
                    Logger.d(TAG, "Listener has no Job implementation. Using service instead");
                }
            } catch(Exception e) {
                // Do not propagate, fall back to starting the service below.
            	Logger.d(TAG, "Failed to instantiate listener " + listenerClass, e);
            }
        }

        // The lock is taken before startService so the device stays awake until the service runs.
        // It is named after the component class, which is the name onHandleIntent releases under.
        MceSdkWakeLock.acquire(ctxt.getApplicationContext(), false, i.getComponent().getClassName());

        try {
            ComponentName cn = ctxt.startService(i);

            Logger.d(TAG, "Starting service for listener " + listenerClass + ". Got component " + cn);

            // Release the wake lock if the service could not be started
            if(cn == null) {
                // startService returns null when the service does not exist, so onHandleIntent
                // will never release this lock.
                releaseLock(ctxt, i.getComponent().getClassName());
            }
        } catch(Exception e) {
            // Starting the service failed, do not propagate. Just release the lock
            releaseLock(ctxt, i.getComponent().getClassName());
        }
    }
    
    /**
     * All extras go into one Bundle under SERVICE_TAG, which onHandleIntent unpacks into the meta
     * map. A null map adds no bundle, so doWakefulWork gets null meta.
     */
    public static void sendWakefulWork(Context ctxt, Class<?> cls, Map<String, String> extras) {
    	Intent i = new Intent(ctxt, cls);
    	if(extras != null) {
    		Bundle b = new Bundle();
    		for(String key : extras.keySet()) {
    			b.putString(key, extras.get(key));
    		}
    		i.putExtra(SERVICE_TAG, b);
    	}
    	
    	sendWakefulWork(ctxt, i);
    }
    
    public static void sendWakefulWork(Context ctxt, Class<?> cls) {
    	sendWakefulWork(ctxt, cls, null);
    }

    /**
     * Constructor
     * 
     * @param name
     */
    public WakefulIntentService(String name) {
        super(name);
        
        // If the process dies before onHandleIntent finishes, its intent is redelivered. This
        // matches the START_REDELIVER_INTENT returned below.
        setIntentRedelivery(true);
    }

    /**
     * Acquires the lock and then forwards onto the IntentService. You should never override this method,
     * override doWakefulWork instead. However, if you do, please do call this super to start off.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The second argument is true only when this start redelivers an earlier intent.
        MceSdkWakeLock.acquire(getApplicationContext(), (flags & START_FLAG_REDELIVERY) != 0, this.getClass().getName());

        super.onStartCommand(intent, flags, startId);
        
        return START_REDELIVER_INTENT;
    }

    /**
     * Override of onHandleIntent. Releases the lock once finished with the work.
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
    	if(intent == null) {
    		return;
    	}
    	
    	// Throwable is caught so errors from doWakefulWork never escape, and the finally block
    	// always releases the lock.
    	try {
    		// Extract additional meta data
    		Bundle extras = intent.getBundleExtra(SERVICE_TAG);
    		Map<String, String> metaData = null;
    		if(extras != null) {
    			Logger.d(TAG, "Found intent extras: " + extras.size());
    		
    			// metaData stays null when the intent carries no SERVICE_TAG bundle. Values are
    			// read with getString, so non-string entries map to null.
    			metaData = new HashMap<String, String>();
    			for(String key : extras.keySet()) {
    				metaData.put(key, extras.getString(key));
    				Logger.d(TAG, "Intent extra " + key + ": " + extras.getString(key));
    			}
    		} else {
    			Logger.d(TAG, "Intent extras are null");
    		}
    		
        	doWakefulWork(intent, metaData);
    	} catch(Throwable t) {
    		Logger.e(TAG, "Unexpected error", t);
    	} finally {
    	    MceSdkWakeLock.release(getApplicationContext(), this.getClass().getName());
    	}
    }
    
    /**
     * Override this to do the work required for this intent. Will automatically release the wake lock
     *
     * @param intent the Intent
     */
    protected abstract void doWakefulWork(Intent intent, Map<String, String> meta);

    /**
     * Acquires a static lock for the service
     * @param ctxt
     * @param name
     */
    public static void acquireLock(Context ctxt, String name) {
    	MceSdkWakeLock.acquire(ctxt, false, name);
    }
    
    /**
     * Releases the lock for the service
     * @param ctxt
     * @param name
     */
    public static void releaseLock(Context ctxt, String name) {
    	MceSdkWakeLock.release(ctxt, name);
    }
}
