/*
 * Drives PhoneHomeManager against an in-process MceServer under Robolectric and checks what the
 * SDK stores and broadcasts in response. setUp gives every test a fresh server and an empty
 * TestReceiver call list. It also waits until the SDK has finished its first registration, so each
 * test starts from one known channel. Tests then change the server's channels, inbox, deleted
 * users or phone home interval, and trigger phoneHome or onAppStartup. They read the outcome from
 * RegistrationPreferences, SdkPreferences or the calls the receiver recorded. Work that should
 * happen is awaited with TestApp.waitFor, while checks that something did not happen fall back to
 * a fixed sleep.
 */
package com.ibm.mce.sdk.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.TestApp;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.MceSdkConfiguration;
import com.ibm.mce.sdk.api.OperationCallback;
import com.ibm.mce.sdk.api.OperationResult;
import com.ibm.mce.sdk.api.TestReceiver;
import com.ibm.mce.sdk.plugin.inbox.InboxMessagesClient;
import com.ibm.mce.stubs.MceServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhoneHomeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MceServer server;

    @Before
    public void setUp() throws Exception {
        // Earlier state is cleared before the server and SDK start, so a leftover callback cannot
        // satisfy heard() and an old channel id cannot pass the wait below.
        TestApp.reset();
        TestReceiver.calls.clear();
        server = TestApp.startServer();
        MceSdk.start(context);
        // Without waiting for both a channel id and an empty registration queue, a test could
        // trigger phone home while the first registration is still in flight and see its effects
        // mixed in.
        TestApp.waitFor(() -> channelId() != null && new RegistrationQueueManger(context).isQueueEmpty());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String channelId() {
        return RegistrationPreferences.getChannelId(context);
    }

    /**
     * Each recorded call is a list whose first element is the callback name. The scan holds the
     * list's monitor because callbacks are recorded while the test thread polls.
     */
    private boolean heard(String callback) {
        synchronized (TestReceiver.calls) {
            for (List<Object> call : TestReceiver.calls) {
                if (call.get(0).equals(callback)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void newIdsIntervalAndInboxSyncAreApplied() throws Exception {
        // One answer carries a new interval, a new user id and, through that user, three inbox
        // messages, so a single phoneHome call exercises all three updates.
        server.phoneHomeFrequencyHours = 6;
        server.channels.get(channelId()).put("userId", "user-2");
        server.inbox.put("user-2", new JSONArray("[{\"id\":\"m1\"},{\"id\":\"m2\"},{\"id\":\"m3\"}]"));
        assertTrue(PhoneHomeManager.phoneHome(context));
        assertEquals("user-2", RegistrationPreferences.getUserId(context));
        assertEquals(6, SdkPreferences.getPhoneHomeInterval(context));
        // phoneHome also ran an inbox sync. The server's token counts the messages already sent,
        // so three messages give "3", and that stored value limits later syncs.
        assertEquals("3", Preferences.getString(context, "inboxLastSync", null));
        // These callbacks may arrive after phoneHome returns, so they are awaited rather than
        // asserted.
        TestApp.waitFor(() -> heard("onSdkRegistrationChanged") && heard("onInboxCountUpdate"));

        // The app's next sync gets what the forced sync fetched; a later one only newer messages.
        List<JSONArray> synced = new ArrayList<>();
        // Collects the messages of each successful load in call order. Failures are ignored, so a
        // failed load shows up only as a missing entry in synced.
        OperationCallback<JSONArray> app = new OperationCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray messages, OperationResult result) {
                synced.add(messages);
            }

            @Override
            public void onFailure(JSONArray messages, OperationResult result) {
            }
        };
        // The override is set before each load so that both calls are allowed to sync.
        Preferences.setBoolean(context, "MCE_CAN_SYNC_OVERRIDE", true);
        InboxMessagesClient.loadInboxMessages(context, app);
        server.inbox.get("user-2").put(new JSONObject().put("id", "m4"));
        Preferences.setBoolean(context, "MCE_CAN_SYNC_OVERRIDE", true);
        InboxMessagesClient.loadInboxMessages(context, app);
        // Traced for the second load: the SDK sends lastSync "3", the server copies from index 3
        // of [m1, m2, m3, m4], and so only m4 comes back.
        assertEquals("[[{\"id\":\"m1\"},{\"id\":\"m2\"},{\"id\":\"m3\"}], [{\"id\":\"m4\"}]]", synced.toString());

        // The repeating task phones home every 6 hours.
        server.channels.get(channelId()).put("userId", "user-3");
        // idleFor moves the main looper's clock six hours ahead and runs what was scheduled in
        // that span. The wait covers a phone home that completes after idleFor returns.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.HOURS);
        TestApp.waitFor(() -> "user-3".equals(RegistrationPreferences.getUserId(context)));

        // An interval of 0 cancels it.
        server.phoneHomeFrequencyHours = 0;
        // The answer carrying 0 is applied by this call, before the clock is advanced.
        assertTrue(PhoneHomeManager.phoneHome(context));
        server.channels.get(channelId()).put("userId", "user-4");
        shadowOf(Looper.getMainLooper()).idleFor(12, TimeUnit.HOURS);
        // That the user id stays user-3 cannot be awaited, so after twelve simulated hours the
        // test gives background work 200 ms before asserting nothing changed.
        Thread.sleep(200);
        assertEquals("user-3", RegistrationPreferences.getUserId(context));
    }

    @Test
    public void lostTokenUnknownChannelAndDeletedUserRestartOrStop() throws Exception {
        // The server's channel has no token, the SDK holds one: it registers again.
        String lost = channelId();
        // An ADM-shaped id is stored locally so the new registration has a token to send. The last
        // assertion of this step checks that it reached the new channel.
        RegistrationPreferences.setRegistrationId(context, "amzn1.adm-registration.v1.a");
        assertTrue(PhoneHomeManager.phoneHome(context));
        TestApp.waitFor(() -> channelId() != null && !channelId().equals(lost));
        assertEquals("amzn1.adm-registration.v1.a", server.channels.get(channelId()).getString("registrationId"));

        String first = channelId();
        // With its channel gone, the server answers channelState unknown, which the SDK follows by
        // registering afresh.
        server.channels.remove(first);
        assertTrue(PhoneHomeManager.phoneHome(context));
        TestApp.waitFor(() -> channelId() != null && !channelId().equals(first));

        String second = channelId();
        // Marking the current user deleted gives userState deleted. With the default
        // configuration, the SDK records GDPR and registers again under a new channel.
        server.deletedUsers.add(RegistrationPreferences.getUserId(context));
        assertTrue(PhoneHomeManager.phoneHome(context));
        assertTrue(RegistrationPreferences.isGdpr(context));
        TestApp.waitFor(() -> channelId() != null && !channelId().equals(second));

        // Restarting with autoReinitialize false changes how a deleted user is handled: the SDK
        // stops and clears its channel id instead of registering again.
        RegistrationClientImpl.start(context, "testAppKey",
                new MceSdkConfiguration(new JSONObject("{\"autoReinitialize\":false}")).isAutoReinitialize());
        server.deletedUsers.add(RegistrationPreferences.getUserId(context));
        assertTrue(PhoneHomeManager.phoneHome(context));
        assertTrue(RegistrationPreferences.isSdkStopped(context));
        assertNull(channelId());
        // A start after a stop must not register. The sleep and the looper idle let any posted
        // work run before the channel id is checked.
        MceSdk.start(context);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(channelId());
        // Traced: the setUp channel stays and the one registered after the lost token was removed.
        // The unknown-channel and deleted-user steps each added one, giving 3. A fourth would mean
        // the stopped SDK registered.
        assertEquals(3, server.channels.size());
    }

    @Test
    public void unmatchedTokenQueuesARegistrationUpdate() throws Exception {
        // The delivery channel is marked registered and the SDK holds token-a while the server
        // holds token-b, which sets up the mismatch.
        RegistrationPreferences.setServerDeliveryChannelRegistered(context, true);
        RegistrationPreferences.setRegistrationId(context, "token-a");
        server.channels.get(channelId()).put("registrationId", "token-b");
        // phoneHome records the server's token right away but sends the SDK's own token later. So
        // the server holds token-a only once onSdkRegistrationUpdated has been heard.
        assertTrue(PhoneHomeManager.phoneHome(context));
        assertEquals("token-b", RegistrationPreferences.getServerRegistrationId(context));
        TestApp.waitFor(() -> heard("onSdkRegistrationUpdated"));
        assertEquals("token-a", server.channels.get(channelId()).getString("registrationId"));
    }

    @Test
    public void startupPhonesHomeOnlyWhenRegisteredWithoutInterval() throws Exception {
        server.channels.get(channelId()).put("userId", "user-2");
        // With a non-zero stored interval, onAppStartup is expected not to phone home, so after
        // 300 ms the user id must not have become user-2.
        SdkPreferences.setPhoneHomeInterval(context, 4);
        PhoneHomeManager.onAppStartup(context);
        Thread.sleep(300);
        assertNotEquals("user-2", RegistrationPreferences.getUserId(context));
        SdkPreferences.setPhoneHomeInterval(context, 0);
        PhoneHomeManager.onAppStartup(context);
        TestApp.waitFor(() -> "user-2".equals(RegistrationPreferences.getUserId(context)));

        // With the registration cleared and the server emptied, startup must not phone home or
        // register; either would show up as a new channel.
        RegistrationClientImpl.clearRegistration(context);
        server.channels.clear();
        PhoneHomeManager.onAppStartup(context);
        Thread.sleep(300);
        assertFalse(server.channels.size() > 0);
    }
}
