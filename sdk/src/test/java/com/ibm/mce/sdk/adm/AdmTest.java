/*
 * Robolectric tests of ADM delivery. Each test starts a fresh SDK against MceServer and waits for
 * its first registration to settle. It then drives AdmDeliveryChannel or AdmMessageHandler and
 * checks what TestReceiver recorded and what the server stored.
 */
package com.ibm.mce.sdk.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ibm.mce.sdk.TestApp;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.TestReceiver;
import com.ibm.mce.sdk.registration.RegistrationClientImpl;
import com.ibm.mce.sdk.registration.RegistrationQueueManger;
import com.ibm.mce.stubs.MceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdmTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MceServer server;

    @Before
    public void setUp() throws Exception {
        // Order matters: reset runs before the server and the SDK start, so the SDK starts without
        // the previous test's singletons.
        TestApp.reset();
        server = TestApp.startServer();
        MceSdk.start(context);
        // Waiting for a channel id and an empty registration queue means the start-up registration
        // is done before the test begins.
        TestApp.waitFor(() -> MceSdk.getRegistrationClient().getRegistrationDetails(context).getChannelId() != null
                && new RegistrationQueueManger(context).isQueueEmpty());
        // Cleared after the wait, so each test sees only the broadcasts it causes.
        TestReceiver.calls.clear();
    }

    @After
    public void tearDown() {
        // Stopping the server frees SERVER_PORT for the next test's server.
        server.stop();
    }

    private String token() {
        // Reads the ADM token that the registration client stored.
        return ((RegistrationClientImpl) MceSdk.getRegistrationClient()).getStoredRegistrationId(context);
    }

    @Test
    public void registrationStoresTheTokenBroadcastsAndUpdatesTheServer() throws Exception {
        // ADM delivers to an app that asks for its permissions, and its receiver takes ADM's alone.
        PackageManager packages = context.getPackageManager();
        // The receiver accepts only broadcasts from senders that hold ADM's SEND permission.
        assertEquals("com.amazon.device.messaging.permission.SEND",
                packages.getReceiverInfo(new ComponentName(context, AdmMessageHandler.MessageAlertReceiver.class), 0).permission);
        assertTrue(List.of(packages.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
                .containsAll(List.of("com.amazon.device.messaging.permission.RECEIVE", "android.permission.POST_NOTIFICATIONS",
                        context.getPackageName() + ".permission.RECEIVE_ADM_MESSAGE")));

        AdmDeliveryChannel channel = new AdmDeliveryChannel();
        // register returns false and the token arrives later, so the test waits for it.
        assertEquals(false, channel.register(context));
        // Waits for a token with ADM's prefix and for at least two broadcasts, whose order is
        // checked below.
        TestApp.waitFor(() -> token().startsWith("amzn1.adm-registration.v1.")
                && TestReceiver.calls.size() >= 2);
        assertEquals(token(), channel.getRegistrationIdInternal(context));
        assertEquals(List.of("onDeliveryChannelRegistered"), TestReceiver.calls.get(0));
        assertEquals(List.of("onSdkRegistrationUpdated"), TestReceiver.calls.get(1));
        String channelId = MceSdk.getRegistrationClient().getRegistrationDetails(context).getChannelId();
        // The server's record for this channel holds the same token, which shows the update
        // reached the server.
        assertEquals(token(), server.channels.get(channelId).getString("registrationId"));
    }

    @Test
    public void unregistrationAndErrorsAreBroadcast() throws Exception {
        // A registration intent with an error extra should lead to one onC2dmError broadcast that
        // carries the error text.
        Intent error = new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE");
        Robolectric.buildService(AdmMessageHandler.class, error).create().startCommand(0, 1);
        TestApp.waitFor(() -> !TestReceiver.calls.isEmpty());
        assertEquals(List.of("onC2dmError", "SERVICE_NOT_AVAILABLE"), TestReceiver.calls.get(0));

        Intent unregistered = new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("unregistered", "old");
        Robolectric.buildService(AdmMessageHandler.class, unregistered).create().startCommand(0, 1);
        // The sleep gives background work from the unregistration time to post before a single
        // waitFor round flushes it.
        Thread.sleep(300);
        TestApp.waitFor(() -> true);
        // Still one call: the unregistration adds no broadcast and leaves no registration task
        // queued.
        assertEquals(1, TestReceiver.calls.size());
        assertTrue(new RegistrationQueueManger(context).isQueueEmpty());
    }
}
