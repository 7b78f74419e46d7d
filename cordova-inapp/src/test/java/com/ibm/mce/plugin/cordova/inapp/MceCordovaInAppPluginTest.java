/*
 * Tests the in-app message Cordova plugin by sending JavaScript-style calls through CordovaHost,
 * which answers each call with a "STATUS value" string such as "OK OK" or "OK [...]". Each test
 * starts from TestApp.reset() and a new host. The message helper builds message JSON, and the ids
 * helper reads the ids out of a listing. The tests cover the add, list, view and delete round
 * trip, the error results for malformed arguments, and the in-force rule checked directly on the
 * database access object.
 */
package com.ibm.mce.plugin.cordova.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ibm.mce.plugin.cordova.CordovaHost;
import com.ibm.mce.sdk.TestApp;
import com.ibm.mce.sdk.plugin.inapp.InAppDatabaseHelper;
import com.ibm.mce.sdk.plugin.inapp.InAppMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MceCordovaInAppPluginTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so every test measures its expiration and
     * trigger dates from its own single instant.
     */
    private final long now = System.currentTimeMillis();
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // The service name given here must match the first argument that exec passes to host.exec,
        // or the call has no plugin to reach.
        host = new CordovaHost("MCEInAppPlugin", MceCordovaInAppPlugin.class.getName());
    }

    private String exec(String action, String args) throws Exception {
        return host.exec("MCEInAppPlugin", action, args);
    }

    /**
     * Dates are epoch milliseconds. The in-force test shows that 0 counts as no limit for both
     * expirationDate and triggerDate.
     */
    private JSONObject message(int id, String template, int maxViews, long expiration, long trigger) throws Exception {
        return new JSONObject().put("id", id).put("templateName", template).put("maxViews", maxViews)
                .put("expirationDate", expiration).put("triggerDate", trigger);
    }

    /**
     * Fails with the whole result as its message unless the result is an OK array. substring(3)
     * drops "OK ", so "OK [{\"id\":2}]" gives [2].
     */
    private List<Integer> ids(String result) throws Exception {
        assertTrue(result, result.startsWith("OK ["));
        JSONArray messages = new JSONArray(result.substring(3));
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            ids.add(messages.getJSONObject(i).getInt("id"));
        }
        return ids;
    }

    @Test
    public void javascriptAddsListsViewsAndDeletesMessages() throws Exception {
        JSONObject inForce = message(2, "default", 1, now + 3600000, now - 1000)
                .put("templateContent", new JSONObject().put("text", "Hi")).put("rules", new JSONArray().put("all"))
                .put("actions", new JSONObject().put("click", new JSONObject().put("type", "url")))
                .put("attribution", "spring").put("mailingId", "m5");
        // Message 1 expired a second before now, so only message 2 should list. The messages array
        // is wrapped again below because Cordova args are an array whose first element is the
        // message array.
        JSONArray added = new JSONArray().put(message(1, "default", 1, now - 1000, 0)).put(inForce);
        // "OK OK" means status OK and the string value "OK".
        assertEquals("OK OK", exec("addInAppMessages", "[" + added + "]"));
        String listed = exec("getInAppMessages", "[\"default\"]");
        assertEquals(List.of(2), ids(listed));
        JSONObject read = new JSONArray(listed.substring(3)).getJSONObject(0);
        assertEquals("Hi", read.getJSONObject("templateContent").getString("text"));
        assertEquals("all", read.getJSONArray("rules").getString(0));
        assertEquals("url", read.getJSONObject("actions").getJSONObject("click").getString("type"));
        assertEquals("spring", read.getString("attribution"));
        // A template with no messages gives an empty array, not an error.
        assertEquals(List.of(), ids(exec("getInAppMessages", "[\"other\"]")));

        // Message 2 has maxViews 1, so this one view uses it up. Message 1 is already expired, so
        // the unfiltered listing below is empty.
        assertEquals("OK OK", exec("viewInAppMessage", "[2]"));
        // "[]" passes no template and lists messages of every template.
        assertEquals(List.of(), ids(exec("getInAppMessages", "[]")));
        // JSON nulls are accepted for the optional fields. Below they read back as 0 dates and
        // null strings.
        JSONObject nulls = message(4, "banner", 2, 0, 0).put("expirationDate", JSONObject.NULL).put("triggerDate", JSONObject.NULL)
                .put("attribution", JSONObject.NULL).put("mailingId", JSONObject.NULL);
        assertEquals("OK OK", exec("addInAppMessages", "[[" + message(3, "banner", 2, 0, 0) + "," + nulls + "]]"));
        assertEquals("OK OK", exec("deleteInAppMessage", "[3]"));
        listed = exec("getInAppMessages", "[]");
        assertEquals(List.of(4), ids(listed));
        read = new JSONArray(listed.substring(3)).getJSONObject(0);
        // Both dates must read back as 0, which is checked through their sum.
        assertEquals(0, read.getLong("expirationDate") + read.getLong("triggerDate"));
        assertTrue(read.isNull("attribution") && read.isNull("mailingId"));

        // Message 4 still lists after TestApp.reset() and a new host, so the listing comes from
        // stored messages rather than from plugin instance state.
        TestApp.reset();
        host = new CordovaHost("MCEInAppPlugin", MceCordovaInAppPlugin.class.getName());
        // An explicit null template filters nothing, the same as passing no argument.
        assertEquals(List.of(4), ids(exec("getInAppMessages", "[null]")));
        // An unknown action gives Cordova's INVALID_ACTION status with the action name as its
        // value.
        assertEquals("INVALID_ACTION unknownAction", exec("unknownAction", "[]"));
    }

    @Test
    public void badArgumentsGiveErrorResults() throws Exception {
        // An object where the message array belongs makes the whole call fail.
        assertTrue(exec("addInAppMessages", "[{}]").startsWith("ERROR addInAppMessages"));
        // A message that has only an id is rejected.
        assertTrue(exec("addInAppMessages", "[[{\"id\":1}]]").startsWith("ERROR addInAppMessages"));
        // A triggerDate that is an unreadable string fails. The in-force test shows that a date
        // string in ISO form is accepted.
        assertTrue(exec("addInAppMessages", "[[" + message(1, "t", 1, 0, 0).put("triggerDate", "tomorrow") + "]]").startsWith("ERROR"));
        // A non-numeric id fails, and so does an id with no message, which gives "No message 9".
        assertTrue(exec("viewInAppMessage", "[\"x\"]").startsWith("ERROR viewInAppMessage"));
        assertEquals("ERROR No message 9", exec("viewInAppMessage", "[9]"));
    }

    @Test
    public void inForceMeansUnexpiredTriggeredAndWithViewsLeft() throws Exception {
        // This goes around the plugin and checks the in-force rule on the database access object
        // itself.
        InAppDatabaseHelper.InAppMessageClassAccess messages = InAppDatabaseHelper.getInstance(context).getMessageAccess();
        // Message 1 has no expiration and no trigger, so it is in force.
        messages.put(InAppMessage.fromJSON(message(1, "a", 1, 0, 0)));
        // Message 2 expires after now, so it is in force.
        messages.put(InAppMessage.fromJSON(message(2, "a", 1, now + 10, 0)));
        // Message 3 expires exactly at now and is left out, so expiry must lie strictly after now.
        messages.put(InAppMessage.fromJSON(message(3, "a", 1, now, 0)));
        // Message 4 triggers after now, so it is not in force yet.
        messages.put(InAppMessage.fromJSON(message(4, "a", 1, 0, now + 1)));
        // Message 5 triggers exactly at now and counts, so the trigger may be at or before now.
        messages.put(InAppMessage.fromJSON(message(5, "b", 2, 0, now)));
        // Message 6 has maxViews 0, so it has no views left from the start.
        messages.put(InAppMessage.fromJSON(message(6, "b", 0, 0, 0)));
        // Message 7 has a trigger date given as a past date string, so it is in force.
        messages.put(InAppMessage.fromJSON(message(7, "b", 1, 0, 0).put("triggerDate", "2001-01-01T00:00:00.000+0000")));
        List<Integer> inForce = new ArrayList<>();
        // A null template means every template.
        for (InAppMessage message : messages.getInForce(now, null)) {
            inForce.add(message.getId());
        }
        // The result comes back in id order.
        assertEquals(List.of(1, 2, 5, 7), inForce);
        // Message 5 allows 2 views. After one view, template "b" still has messages 5 and 7 in
        // force.
        messages.view(5);
        assertEquals(2, messages.getInForce(now, "b").size());
        // The second view uses up message 5, which leaves only message 7.
        messages.view(5);
        assertEquals(1, messages.getInForce(now, "b").size());
        // Putting the same id again replaces the message and gives it back its views.
        messages.put(InAppMessage.fromJSON(message(5, "b", 2, 0, now)));
        assertEquals(2, messages.getInForce(now, "b").size());
    }
}
