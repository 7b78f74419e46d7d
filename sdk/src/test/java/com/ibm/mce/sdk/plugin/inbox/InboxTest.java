/*
 * Checks the inbox sync throttle kept in preferences: canSync returns 0 when a sync may run, 1001
 * while the last counted sync is under five minutes old, and 1002 once the day's count is used up.
 * updateSyncCount records each sync, and a true third argument or the one-shot
 * MCE_CAN_SYNC_OVERRIDE flag lets a sync through early. loadInboxMessages reports a refusal code
 * through onFailure.
 */
package com.ibm.mce.sdk.plugin.inbox;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.api.OperationCallback;
import com.ibm.mce.sdk.api.OperationResult;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void syncPolicyLimitsIntervalAndDailyCountUnlessOverridden() {
        Date now = new Date();
        assertEquals(0, InboxPreferences.canSync(context, now, false));
        InboxPreferences.updateSyncCount(context, false, now);
        // 299999 ms is one millisecond short of five minutes, so this sync is still too soon.
        assertEquals(1001, InboxPreferences.canSync(context, new Date(now.getTime() + 299999), false));
        assertEquals(0, InboxPreferences.canSync(context, new Date(now.getTime() + 1000), true));
        Preferences.setBoolean(context, "MCE_CAN_SYNC_OVERRIDE", true);
        assertEquals(0, InboxPreferences.canSync(context, new Date(now.getTime() + 1000), false));
        // The first check consumed the override, so the identical second check is refused again.
        assertEquals(1001, InboxPreferences.canSync(context, new Date(now.getTime() + 1000), false));
        // Together with the earlier call this records 288 syncs, the number of five-minute slots
        // in a day, so the daily limit refuses even after the interval has passed.
        for (int i = 1; i < 288; i++) {
            InboxPreferences.updateSyncCount(context, false, now);
        }
        assertEquals(1002, InboxPreferences.canSync(context, new Date(now.getTime() + 300000), false));
    }

    @Test
    public void refusedSyncFailsTheCallback() {
        InboxPreferences.updateSyncCount(context, false, new Date());
        List<String> heard = new ArrayList<>();
        InboxMessagesClient.loadInboxMessages(context, new OperationCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray messages, OperationResult result) {
                heard.add("success");
            }

            @Override
            public void onFailure(JSONArray messages, OperationResult result) {
                heard.add(result.getMessage());
            }
        });
        // The failure has already arrived when loadInboxMessages returns, with the refusal code as
        // its message.
        assertEquals(List.of("1001"), heard);
    }
}
