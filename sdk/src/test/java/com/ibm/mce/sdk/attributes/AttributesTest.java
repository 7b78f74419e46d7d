/*
 * Exercises AttributesClientImpl against the MceServer stub. Queued updates and deletes for user
 * and channel attributes reach the server in call order, and each is reported through the
 * OperationCallback and an onAttributesOperation broadcast. A send that fails while the server is
 * down stays queued until its back-off retry, and a device that never registered sends nothing.
 * heard collects one label per callback outcome, and held reads the attribute object the server
 * stores under the current user id or channel id.
 */
package com.ibm.mce.sdk.attributes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.TestApp;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.OperationCallback;
import com.ibm.mce.sdk.api.OperationResult;
import com.ibm.mce.sdk.api.TestReceiver;
import com.ibm.mce.sdk.api.attribute.Attribute;
import com.ibm.mce.sdk.api.attribute.AttributesOperation;
import com.ibm.mce.stubs.MceServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AttributesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Polled by waitFor on the test thread while callbacks add to it.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final AttributesClientImpl client = new AttributesClientImpl();
    private MceServer server;

    private final OperationCallback<AttributesOperation> callback = new OperationCallback<AttributesOperation>() {
        @Override
        public void onSuccess(AttributesOperation operation, OperationResult result) {
            // Label such as "updateAttributes user" or "deleteAttributes channel", so one list
            // comparison checks both order and target.
            heard.add(operation.getType() + (operation.isChannel() ? " channel" : " user"));
        }

        @Override
        public void onFailure(AttributesOperation operation, OperationResult result) {
            heard.add("failure");
        }
    };

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestReceiver.calls.clear();
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits for a channel id and an empty attribute queue, so each test starts from a registered
     * device with nothing pending.
     */
    private void register() throws Exception {
        MceSdk.start(context);
        TestApp.waitFor(() -> MceSdk.getRegistrationClient().getRegistrationDetails(context).getChannelId() != null
                && new AttributesQueueManager(context).isQueueEmpty());
    }

    /**
     * User attributes are stored under the user id and channel attributes under the channel id.
     */
    private JSONObject held(boolean channel) {
        String userId = MceSdk.getRegistrationClient().getRegistrationDetails(context).getUserId();
        String channelId = MceSdk.getRegistrationClient().getRegistrationDetails(context).getChannelId();
        return server.attributes.get(channel ? channelId : userId);
    }

    @Test
    public void updatesAndDeletesReachTheServerInOrderAndAreHeard() throws Exception {
        register();
        client.updateUserAttributes(context, List.of(new Attribute("name", Attribute.STRING, "Ann"),
                new Attribute("age", Attribute.NUMBER, 42)), callback);
        client.updateChannelAttributes(context, List.of(new Attribute("vip", Attribute.BOOLEAN, true),
                new Attribute("since", Attribute.DATE, new Date(0))), callback);
        client.deleteUserAttributes(context, List.of("age"), callback);
        client.deleteChannelAttributes(context, List.of("vip"), callback);
        // Other broadcasts may also be on TestReceiver.calls, so its count only needs to reach 4;
        // the attribute calls are picked out by name below.
        TestApp.waitFor(() -> heard.size() == 4 && TestReceiver.calls.size() >= 4);

        assertEquals(List.of("updateAttributes user", "updateAttributes channel", "deleteAttributes user",
                "deleteAttributes channel"), heard);
        // User side: name and age are set, then age is deleted, leaving only name. Channel side:
        // vip and since are set, then vip is deleted, leaving one key, since, stored with type
        // "date".
        assertEquals("{\"name\":{\"type\":\"string\",\"value\":\"Ann\"}}", held(false).toString());
        assertEquals("date", held(true).getJSONObject("since").getString("type"));
        assertEquals(1, held(true).length());
        List<Object> operations = new ArrayList<>();
        for (List<Object> call : TestReceiver.calls) {
            if (call.get(0).equals("onAttributesOperation")) {
                operations.add(((AttributesOperation) call.get(1)).getType());
            }
        }
        assertEquals(List.of(AttributesOperation.Type.updateAttributes, AttributesOperation.Type.updateAttributes,
                AttributesOperation.Type.deleteAttributes, AttributesOperation.Type.deleteAttributes), operations);
    }

    @Test
    public void failedSendStaysQueuedAndIsRetriedAfterBackOff() throws Exception {
        register();
        server.stop();
        client.updateUserAttributes(context, List.of(new Attribute("name", Attribute.STRING, "Bo")), callback);
        // The back-off preference key is the consumer class name with "_Index" appended.
        String backOffIndex = AttributesQueueConsumer.class.getName() + "_Index";
        TestApp.waitFor(() -> Preferences.getInt(context, backOffIndex, 0) == 1
                && !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        // After one failure the update stays queued, and neither callback has run yet.
        assertEquals(1, AttributesQueueManager.getMCEAttributesQueue(context).elementCount());
        assertTrue(heard.isEmpty());
        server = TestApp.startServer();
        // A minute of looper time runs the scheduled retry against the restarted server. The value
        // "Bo" then arrives, and the queue empties.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        TestApp.waitFor(() -> heard.size() == 1);
        assertEquals("Bo", held(false).getJSONObject("name").getString("value"));
        assertTrue(new AttributesQueueManager(context).isQueueEmpty());
    }

    @Test
    public void unregisteredDeviceEmptyListsAndMissingIds() throws Exception {
        // Without MceSdk.start there is no registration. Both calls leave nothing queued and
        // report nothing, even after a pause and a looper drain.
        client.updateUserAttributes(context, List.of(new Attribute("name", Attribute.STRING, "Cy")), callback);
        client.deleteChannelAttributes(context, List.of("name"), callback);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new AttributesQueueManager(context).isQueueEmpty());
        assertTrue(heard.isEmpty());

        // Direct calls: setting an empty list succeeds, setting one attribute fails without a
        // registration, and deleting an empty list fails. The server receives nothing from any of
        // them.
        assertTrue(client.setAttributesNow(context, List.of(), true, true, false).isSuccess());
        assertFalse(client.setAttributesNow(context, List.of(new Attribute("a", Attribute.STRING, "b")), true, true, false).isSuccess());
        assertFalse(client.deleteAttributesNow(context, List.of(), false, false).isSuccess());
        assertTrue(server.attributes.isEmpty());
    }
}
