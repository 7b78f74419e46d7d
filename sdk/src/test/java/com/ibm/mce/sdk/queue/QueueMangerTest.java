/*
 * Checks the registration task queue. Each add stores a task together with the listener that
 * supplies its job class and back-off; the queue runs the head task's Job, and the job reports
 * back through success or failed on a fresh RegistrationQueueManger over the same stored queue.
 * Static state links the test to jobs on other threads: runs records each run in order, and
 * failuresLeft sets how many runs fail. Tests advance the main looper to step through back-off
 * delays.
 */
package com.ibm.mce.sdk.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.ibm.mce.sdk.TestApp;
import com.ibm.mce.sdk.alarm.BackOff;
import com.ibm.mce.sdk.job.MceSdkOneTimeJob;
import com.ibm.mce.sdk.registration.RegistrationQueueManger;
import com.ibm.mce.sdk.wi.QueueAlarmListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QueueMangerTest {
    /**
     * Synchronized because jobs append from their own thread while the test polls it.
     */
    static final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile so a value set by the test is seen by the job thread.
     */
    static volatile int failuresLeft;
    private final Context context = RuntimeEnvironment.getApplication();
    private QueueManger queue;

    public static class Listener implements QueueAlarmListener {
        @Override
        public Class<?> getJobClass(Context context) {
            return Job.class;
        }

        @Override
        public BackOff getBackOff(Context context) {
            return new BackOff(context) {
                @Override
                public long[] getBackOffTimeInMin() {
                    // Retries wait 1 minute after the first failure and 5 minutes after the
                    // second, as the retry test times.
                    return new long[]{1, 5};
                }

                @Override
                public String getClassName() {
                    return "TestBackOff";
                }
            };
        }

        @Override
        public void cancelBackOff(Context context) {
            getBackOff(context).resetBackOff();
        }
    }

    public static class Job extends MceSdkOneTimeJob {
        @Override
        public void runJob(Context context, Bundle extras) {
            QueueManger queue = new RegistrationQueueManger(context);
            // The outcome is reported before the run is recorded, so once runs grows the queue
            // already reflects it.
            if (failuresLeft > 0) {
                failuresLeft--;
                queue.failed();
            } else {
                queue.success();
            }
            runs.add(extras.getString("n"));
        }
    }

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        runs.clear();
        failuresLeft = 0;
        queue = new RegistrationQueueManger(context);
    }

    private void add(String n) {
        queue.add(new Listener(), new java.util.HashMap<>(Map.of("n", n)));
    }

    @Test
    public void tasksRunOneAtATimeInOrderAndLeaveOnSuccess() throws Exception {
        add("1");
        add("2");
        add("3");
        // All three tasks are stored before any has left.
        assertEquals(3, RegistrationQueueManger.getRegistrationQueue(context).elementCount());
        TestApp.waitFor(() -> runs.size() == 3);
        assertEquals(List.of("1", "2", "3"), runs);
        assertTrue(queue.isQueueEmpty());
    }

    @Test
    public void failedHeadStaysAndRunsAgainAfterGrowingBackOff() throws Exception {
        failuresLeft = 2;
        add("1");
        add("2");
        // The first run of "1" failed, so it stays at the head and blocks "2".
        TestApp.waitFor(() -> runs.size() == 1 && !queue.isQueueEmpty());
        // 59 seconds into the one-minute back-off nothing has rerun; the last second triggers the
        // second attempt, which fails again.
        shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.SECONDS);
        assertEquals(List.of("1"), runs);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        TestApp.waitFor(() -> runs.size() == 2);
        // The next wait is 5 minutes: after 4 there are still two runs, and after the fifth "1"
        // succeeds and "2" follows.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.MINUTES);
        assertEquals(List.of("1", "1"), runs);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        TestApp.waitFor(() -> runs.size() == 4);
        assertEquals(List.of("1", "1", "1", "2"), runs);
        assertTrue(queue.isQueueEmpty());
    }

    @Test
    public void expiredHeadIsNeitherRemovedNorRetried() throws Exception {
        failuresLeft = 1;
        add("1");
        // A last clear time after now marks the task already added as expired: it runs once and
        // fails, is never retried, and success does not remove it, so only clearQueue empties the
        // queue.
        QueueManger.setLastClearTime(context, System.currentTimeMillis() + 1000);
        TestApp.waitFor(() -> runs.size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MINUTES);
        assertEquals(List.of("1"), runs);
        queue.success();
        assertEquals(1, RegistrationQueueManger.getRegistrationQueue(context).elementCount());
        queue.clearQueue();
        assertEquals(true, queue.isQueueEmpty());
    }
}
