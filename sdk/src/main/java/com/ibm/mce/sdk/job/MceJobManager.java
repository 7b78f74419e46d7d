/*
 * Runs SDK jobs after a delay by posting a runnable to the main looper that, when it fires, hands
 * the job to a shared cached thread pool. A static map keyed by job class holds each class's one
 * pending runnable, and every method that touches it locks the class itself, so scheduling,
 * cancelling and firing never interleave. Repeating jobs post their next run as they fire.
 */
package com.ibm.mce.sdk.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs jobs after their delay on worker threads. A job class has at most one pending run:
 * scheduling it again replaces that run.
 */
public class MceJobManager {
    private static final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * Keyed by the job's class, not the instance, so two instances of one class replace each
     * other.
     */
    private static final Map<Class<?>, Runnable> pending = new HashMap<Class<?>, Runnable>();

    public static void scheduleOneTimeJob(Context context, MceSdkOneTimeJob job, Bundle extras) {
        scheduleOneTimeJob(context, job, extras, 0);
    }

    public static void scheduleOneTimeJob(Context context, MceSdkOneTimeJob job, Bundle extras, long delay) {
        schedule(context.getApplicationContext(), job, extras, delay, 0);
    }

    /**
     * @param now true runs the job at once, false after one interval
     */
    public static void scheduleRepeatingJob(Context context, MceSdkRepeatingJob job, Bundle extras, boolean now) {
        // Example: an interval of 60000 ms with now false fires first after 60 s and then every 60
        // s; with now true the first run is immediate.
        long interval = job.getRepeatInterval(context);
        schedule(context.getApplicationContext(), job, extras, now ? 0 : interval, interval);
    }

    public static synchronized void cancel(Class<?> jobClass) {
        Runnable run = pending.remove(jobClass);
        if (run != null) {
            new Handler(Looper.getMainLooper()).removeCallbacks(run);
        }
    }

    public static synchronized void cancelAll() {
        Handler handler = new Handler(Looper.getMainLooper());
        for (Runnable run : pending.values()) {
            handler.removeCallbacks(run);
        }
        pending.clear();
    }

    private static synchronized void schedule(final Context context, final MceSdkJob job, final Bundle extras,
                                              long delay, final long repeatInterval) {
        // Removes any earlier pending run of this class first; the lock is reentrant, so calling
        // the synchronized cancel here is allowed.
        cancel(job.getClass());
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (MceJobManager.class) {
                    // A run that was replaced or cancelled after the looper had already dequeued
                    // it no longer matches the map entry, so it stops here.
                    if (pending.get(job.getClass()) != this) {
                        return;
                    }
                    pending.remove(job.getClass());
                    if (repeatInterval > 0) {
                        // The next run is posted before this one executes, so intervals count from
                        // each firing, and a slow job may overlap its next run on the pool.
                        schedule(context, job, extras, repeatInterval, repeatInterval);
                    }
                }
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        job.runJob(context, extras);
                    }
                });
            }
        };
        pending.put(job.getClass(), run);
        new Handler(Looper.getMainLooper()).postDelayed(run, delay);
    }
}
