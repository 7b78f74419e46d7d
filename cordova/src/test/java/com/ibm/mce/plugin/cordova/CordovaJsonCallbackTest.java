/*
 * Checks how CordovaJsonCallback turns its noResult, success and failure calls into PluginResults.
 * The results are caught by a CallbackContext subclass that has no web view and records what it is
 * sent instead of delivering it. last() and assertResult compare the status ordinal, the encoded
 * message text and the keep-callback flag of the latest result.
 */
package com.ibm.mce.plugin.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CordovaJsonCallbackTest {
    private final List<PluginResult> sent = new ArrayList<>();
    private final CordovaJsonCallback callback = new CordovaJsonCallback(new CallbackContext("id", null) {
        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            sent.add(pluginResult);
        }
    });

    private PluginResult last() {
        return sent.get(sent.size() - 1);
    }

    private void assertResult(PluginResult.Status status, String message, boolean keep) {
        assertEquals(status.ordinal(), last().getStatus());
        assertEquals(message, last().getMessage());
        assertEquals(keep, last().getKeepCallback());
    }

    @Test
    public void resultsMapToPluginResults() throws Exception {
        // noResult sends NO_RESULT and does not keep the callback.
        callback.noResult();
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), last().getStatus());
        assertFalse(last().getKeepCallback());
        // The single-argument success form keeps the callback open.
        callback.success(true);
        assertEquals(PluginResult.Status.OK.ordinal(), last().getStatus());
        assertTrue(last().getKeepCallback());
        callback.success(new JSONObject("{\"a\":1}"), false);
        assertResult(PluginResult.Status.OK, "{\"a\":1}", false);
        callback.success(new JSONArray("[1,2]"), true);
        assertResult(PluginResult.Status.OK, "[1,2]", true);
        callback.success("text", false);
        // String messages are JSON-quoted in the encoded text.
        assertResult(PluginResult.Status.OK, "\"text\"", false);
        callback.success(2.7, false);
        // A double reaches the result as its integer part, so 2.7 gives "2".
        assertResult(PluginResult.Status.OK, "2", false);
        callback.success(Boolean.TRUE, false);
        assertResult(PluginResult.Status.OK, "true", false);
        callback.failure("bad", false);
        // A failure string gives status ERROR with the string quoted.
        assertResult(PluginResult.Status.ERROR, "\"bad\"", false);
        callback.failure(new JSONObject("{\"e\":\"x\"}"), true);
        assertResult(PluginResult.Status.ERROR, "{\"e\":\"x\"}", true);
    }
}
