/*
 * Drives MceSdk against an in-process MceServer stub. start registers a channel once, and a second
 * start does not register again. stopSdk followed by restart gives a new channel, and a
 * registration that fails while the server is down stays queued until its back-off delay passes.
 * setUp resets the test app, starts a fresh server and records the key of every SDK feedback
 * broadcast. tearDown stops whichever server is current at the end, since the back-off test
 * replaces it.
 */
package com.ibm.mce.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.TestApp;
import com.ibm.mce.sdk.registration.RegistrationQueueManger;
import com.ibm.mce.stubs.MceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MceSdkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MceServer server;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        server = TestApp.startServer();
        // Dynamic, non-exported receiver for the SDK feedback intent. It keeps only the
        // BROADCAST_KEY extra, such as "SDK_REGISTERED".
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getStringExtra(Constants.Feedback.BROADCAST_KEY));
            }
        }, new IntentFilter(Constants.Feedback.BROADCAST_INTENT), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String channelId() {
        return MceSdk.getRegistrationClient().getRegistrationDetails(context).getChannelId();
    }

    /**
     * Reaches MceSdk static methods that are not public. getDeclaredMethod needs the exact
     * parameter types (boolean.class, not Boolean.class), and invoke gets a null target because
     * the methods are static.
     */
    private void callMceSdk(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = MceSdk.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(null, args);
    }

    @Test
    public void startRegistersOnceThenStopAndRestart() throws Exception {
        MceSdk.start(context);
        // Waiting for the broadcast and for an empty registration queue means registration is
        // finished and nothing is left pending.
        TestApp.waitFor(() -> broadcasts.contains("SDK_REGISTERED") && new RegistrationQueueManger(context).isQueueEmpty());
        String channelId = channelId();
        assertEquals("testAppKey", server.channels.get(channelId).getString("appKey"));
        assertEquals(server.channels.get(channelId).getString("userId"),
                MceSdk.getRegistrationClient().getRegistrationDetails(context).getUserId());

        // With the phone-home interval set to 24, a second start adds no registration: after
        // idling the queue is empty and the server still holds one channel.
        SdkPreferences.setPhoneHomeInterval(context, 24);
        MceSdk.start(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new RegistrationQueueManger(context).isQueueEmpty());
        assertEquals(1, server.channels.size());

        // stopSdk with true clears the stored channel id. restart then registers again, so the
        // server ends with a second channel under a different id.
        callMceSdk("stopSdk", new Class<?>[]{Context.class, boolean.class}, context, true);
        assertNull(channelId());
        callMceSdk("restart", new Class<?>[]{Context.class}, context);
        TestApp.waitFor(() -> channelId() != null);
        assertNotEquals(channelId, channelId());
        assertEquals(2, server.channels.size());
    }

    @Test
    public void failedRegistrationStaysQueuedAndRunsAfterBackOff() throws Exception {
        // The server is stopped before start, so the first registration attempt fails.
        server.stop();
        MceSdk.start(context);
        // When this preference reaches 1 and a task is scheduled on the main looper, one failure
        // has been counted and a retry is pending.
        String backOffIndex = "com.ibm.mce.sdk.registration.RegistrationIntentService_Index";
        TestApp.waitFor(() -> Preferences.getInt(context, backOffIndex, 0) == 1
                && !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        // The failed registration is still the one element in the queue.
        assertEquals(1, new RegistrationQueueManger(context).getRegistrationQueue(context).elementCount());

        server = TestApp.startServer();
        // Idling 59 seconds and then 1 more shows the retry does not run before 60 seconds but
        // does run at 60. Success then resets the back-off index to 0.
        shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.SECONDS);
        assertNull(channelId());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        TestApp.waitFor(() -> channelId() != null && new RegistrationQueueManger(context).isQueueEmpty());
        assertEquals(0, Preferences.getInt(context, backOffIndex, 0));
    }
}
