/*
 * Runs a persistent queue of listener tasks one at a time. add stamps each task's extra map with
 * the current time and a random id, stores it under the listener's class name, and schedules a job
 * only when the queue was empty. success drops the head and schedules the next task, while failed
 * reschedules the head with backoff. A static lock serialises add, success and failed across all
 * instances. A head stamped before the stored last-clear time counts as expired and is neither
 * completed nor retried, and any Throwable in these three methods disables the SDK's alarms.
 */
package com.ibm.mce.sdk.queue;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.alarm.AlarmHelper;
import com.ibm.mce.sdk.job.MceSdkOneTimeJob;
import com.ibm.mce.sdk.task.MceSdkOneTimeTask;
import com.ibm.mce.sdk.task.MceSdkTaskScheduler;
import com.ibm.mce.sdk.util.Iso8601;
import com.ibm.mce.sdk.util.Logger;
import com.ibm.mce.sdk.wi.AlarmScheduler;
import com.ibm.mce.sdk.wi.BaseAlarmReceiver;
import com.ibm.mce.sdk.wi.QueueAlarmListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class QueueManger {

   public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n5725E28, 5725S01, 5725I03\n© Copyright IBM Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

    private static final String TAG = "QueueManger";

    public static final String TIME_KEY = "QUEUE_TIME_KEY";
    public static final String ID_KEY = "QUEUE_TASK_ID";
    private static final String LAST_CLEAR_TIME_KEY = "QUEUE_LAST_CLEAR_TIME";

    private Context context;
    /**
     * Static, so every instance of every subclass shares one lock, even when they use different
     * queues.
     */
    private static final Object lock = new Object();

    private TasksQueue tasksQueue = null;

    public QueueManger(Context context, TasksQueue tasksQueue) {
        this.context = context;
        this.tasksQueue = tasksQueue;
    }

    private void disableSDK(){
            AlarmHelper.disableSdkAlarms(context);
    }

    /**
     * When extra is non-null, the caller's own map receives the time and id entries.
     */
    public void add(QueueAlarmListener listener, Map<String, String> extra) {
        try{
        synchronized (lock) {
            Map<String, String> newExtra;
            if (extra == null) {
                newExtra = new HashMap<String, String>();
            } else {
                newExtra = extra;
            }
            long curTime = System.currentTimeMillis();
            Logger.d(TAG, "Setting task time for listener " + listener.getClass().getName()
                     + " to " + curTime + " (" + Iso8601.toPrintableString(new Date(curTime)) + ")");
            newExtra.put(TIME_KEY, "" + curTime);
            newExtra.put(ID_KEY, UUID.randomUUID().toString());
            JSONObject jsonObject = new JSONObject(newExtra);

            // Only an empty queue schedules a job here; a queued task waits until success on the
            // task ahead of it starts it.
            if (isQueueEmpty()) {
                Logger.d(TAG, "____ (Add) Queue is empty for Listener: " + listener.getClass().getName()
                         + ", Start alarm ____");
                addToQueue(listener.getClass().getName(), jsonObject);
                startAlarm(listener, true, newExtra, false);
            } else {
                Logger.d(TAG, "____ (Add) Queue is not empty, just add task for Listener:"
                         + listener.getClass().getName() + " to the Queue ----");
                addToQueue(listener.getClass().getName(), jsonObject);
            }
        }
        }catch(Throwable t){disableSDK();}
    }

    /**
     * A missing or expired head leaves the queue unchanged, and so does a head whose listener
     * cannot be created, because removeFromQueue ignores a null listener.
     */
    public void success() {
        try {
            synchronized (lock) {
                Task curTask = tasksQueue.peek();
                if (curTask != null && !isExpired(curTask)) {
                    String curListenerName = curTask.getTask();
                    Logger.d(TAG, "[TASKQUEUE] Completed Successfully " + curTask);
                    QueueAlarmListener curListener = getListener(curListenerName);
                    removeFromQueue(curListener);
                    if (!isQueueEmpty()) {
                        Task nextTask = tasksQueue.peek();
                        if (nextTask != null) {
                            QueueAlarmListener nextListener = getListener(nextTask.getTask());
                            if (nextListener != null) {
                                Map<String, String> newExtra = null;
                                String extra = nextTask.getExtra();
                                if (extra != null) {
                                    try {
                                        // If the stored extra cannot be parsed, newExtra stays
                                        // null and the next task is still started.
                                        newExtra = convertStringExtratoMapExtra(extra);
                                    } catch (JSONException e) {
                                        Logger.e(TAG, "Failed to convert string to map extra", e);
                                    }
                                }
                                // The next task starts without backoff, so it runs as soon as the
                                // scheduler allows.
                                startAlarm(nextListener, true, newExtra, false);
                                Logger.d(TAG, "---- (Success) Queue is not start alarm for Listener: "
                                         + nextTask.getTask() + " ----");
                            }
                        }
                    } else {
                        Logger.d(TAG, "---- (Success) Queue is empty. ----");
                    }
                }
            }
        } catch(Throwable t) {
            disableSDK();
        }
    }

    /**
     * Tasks stamped earlier than this time are treated as expired by isExpired.
     */
    public static void setLastClearTime(Context context, long lastClearTime) {
        Logger.d(TAG, "Setting last queue clear time to " + lastClearTime);
        Preferences.setLong(context, LAST_CLEAR_TIME_KEY, lastClearTime);
    }

    public void failed() {
        try {
            synchronized (lock) {
                isQueueEmpty();
                Task curTask = tasksQueue.peek();
                if (curTask != null && !isExpired(curTask)) {
                    String curListenerName = curTask.getTask();
                    QueueAlarmListener curListener = getListener(curListenerName);
                    if (curListener != null) {
                        Map<String, String> extra = null;
                        String strExtra = curTask.getExtra();
                        if (strExtra != null) {
                            try {
                                extra = convertStringExtratoMapExtra(strExtra);
                            } catch (JSONException e) {
                                Logger.e(TAG, "Failed to convert string to map extra", e);
                            }
                        }
                        Logger.d(TAG, "[TASKQUEUE] Failed " + curTask);
                        // The failed task stays at the head and is rescheduled with backoff, so
                        // the retry runs that same task.
                        startAlarm(curListener, false, extra, true);
                    }
                }
            }
        } catch (Throwable t) {
            disableSDK();
        }
    }

    /**
     * A missing extra, a missing time key or unparsable JSON leaves time at 0. With no clear time
     * stored, the default of -1 means nothing expires; with a clear time of 1000, a task stamped
     * 999 is expired.
     */
    private boolean isExpired(Task curTask) {
        String extra = curTask.getExtra();
        long time = 0;
        if (extra != null) {
            try {
                JSONObject json = new JSONObject(extra);
                time = Long.parseLong(json.optString(TIME_KEY, "0"));
            } catch (JSONException e) {
            }
        }
        Logger.d(TAG, "Task time for task " + curTask + ": " + time + " ("
                    + Iso8601.toPrintableString(new Date(time)) + ")");
        long lastClearTime = Preferences.getLong(context, LAST_CLEAR_TIME_KEY, -1);
        Logger.d(TAG, "Task clear time " + lastClearTime + " ("
                + Iso8601.toPrintableString(new Date(lastClearTime)) + ")");

        if (time < lastClearTime) {
            Logger.d(TAG, "Task " + curTask + " is expired");
            return true;
        } else {
            return false;
        }
    }

   static class QueuedTask extends MceSdkOneTimeTask {
      public QueuedTask(QueueAlarmListener queueAlarmListener, MceSdkOneTimeJob job) {
         super(queueAlarmListener, job);
      }
   }

   /**
    * Errors while creating or scheduling the job are logged and not rethrown, so they never reach
    * the Throwable handlers that disable the SDK.
    */
   private void startAlarm(QueueAlarmListener listener, boolean scheduleNow, Map<String, String> extra,
                           boolean backoff) {
      Logger.d(TAG, "Start alarm: " + listener + " " + scheduleNow + " " + backoff);
      try {
         QueuedTask task = getTask(context, listener);
         MceSdkTaskScheduler.startQueuedTask(context, task, extra, backoff);
      } catch (Exception e) {
         Logger.e(TAG, "Failed to start alarm", e);
      }
   }

    public void clearQueue() {
        tasksQueue.removeAll();
    }

    public boolean isQueueEmpty() {
        int tasksQueueCount = tasksQueue.elementCount();
        Logger.i(TAG, "[TASKQUEUE] Queue count for " + this.getClass().getName() + " is: " +
                tasksQueueCount + " ----");
        return tasksQueueCount < 1;
    }

    private void addToQueue(String listenerName, JSONObject bundle) {
        String strBundle = null;
        if (bundle != null) {
            strBundle = bundle.toString();
        }
        tasksQueue.offer(listenerName, strBundle);
    }

    /**
     * Cancels the listener's backoff and its pending alarm before deleting the head row, so no
     * stale retry fires for a task that has already completed.
     */
    private void removeFromQueue(QueueAlarmListener listener) {
        if (listener != null) {
            listener.cancelBackOff(context);
            new AlarmScheduler(context).cancel(context, listener);
            tasksQueue.remove();
        }
    }

    /**
     * The listener is resolved from the class name stored with the task; when it cannot be
     * resolved, the method returns null and callers skip the scheduling step.
     */
    private static QueueAlarmListener getListener(String listenerName) {
        try {
            return (QueueAlarmListener) BaseAlarmReceiver.getListener(listenerName);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to create queue listener: " + listenerName);
            return null;
        }
    }

    /**
     * Rebuilds the map that add stored as JSON, reading every value back as a string.
     */
    Map<String, String> convertStringExtratoMapExtra(String strExtra) throws JSONException {
        JSONObject jObj = new JSONObject(strExtra);
        Map<String, String> map = new HashMap<String, String>();
        for (Iterator iter = jObj.keys(); iter.hasNext();) {
            String key = (String)iter.next();
            String value = jObj.getString(key);
            map.put(key, value);
        }
        return map;
    }

    static QueuedTask getTask(Context context, QueueAlarmListener listener) throws Exception {
        // The job is created reflectively from the listener's job class, so that class needs a
        // public no-argument constructor; failures go up to startAlarm.
        MceSdkOneTimeJob job = (MceSdkOneTimeJob)listener.getJobClass(context).newInstance();
        return new QueuedTask(listener, job);
    }
}
