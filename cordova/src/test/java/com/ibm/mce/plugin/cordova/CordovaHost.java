/*
 * The constructor builds an activity, a system web view engine and a CordovaWebViewImpl that holds
 * the given plugin entries. It then takes the engine's private bridge by reflection and performs
 * the gap_init handshake to get the bridge secret. exec sends each call with a new callback id and
 * polls the bridge's queue into pending until a message with that id appears or ten seconds pass.
 * take and value then turn that message into a "STATUS value" string. callbackId and pending are
 * shared by all calls made on one host.
 */
package com.ibm.mce.plugin.cordova;

import android.app.Activity;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a Cordova app's JavaScript: Cordova's own web view, plugin manager and bridge load the
 * plugins, carry each call to their execute and each result back, which is read as cordova.js
 * reads it.
 */
public class CordovaHost {
    private final CordovaBridge bridge;
    /**
     * The secret comes from the gap_init handshake, and every jsExec and jsRetrieveJsMessages call
     * must present it.
     */
    private final int secret;
    /**
     * Incremented on every call, so each callback id is unique within this host.
     */
    private int callbackId;
    /**
     * Holds message text fetched from the bridge but not yet matched to a call. Results for other
     * callback ids wait here until someone asks for them.
     */
    private final StringBuilder pending = new StringBuilder();

    /**
     * @param plugins service name, class name pairs
     */
    public CordovaHost(String... plugins) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        CordovaPreferences preferences = new CordovaPreferences();
        SystemWebViewEngine engine = new SystemWebViewEngine(activity, preferences);
        List<PluginEntry> entries = new ArrayList<>();
        // The arguments come in service and class pairs, so an odd count throws on plugins[i + 1].
        // The true marks each plugin for loading when the web view starts.
        for (int i = 0; i < plugins.length; i += 2) {
            entries.add(new PluginEntry(plugins[i], plugins[i + 1], true));
        }
        new CordovaWebViewImpl(engine).init(new CordovaInterfaceImpl(activity), entries, preferences);
        // This reads the engine's private field by its name, "bridge", because the engine gives no
        // public access to its bridge.
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        bridge = (CordovaBridge) field.get(engine);
        // The handshake prompt answers with the secret as decimal text.
        secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
    }

    /**
     * Calls cordova.exec(service, action, args) and waits for its result, as JavaScript gets it:
     * its status ("OK", "ERROR", "INVALID_ACTION"...) and its value.
     */
    public String exec(String service, String action, String argsJson) throws Exception {
        // For example, the third call to service "inapp" gets the id "inapp3".
        String id = service + (++callbackId);
        // jsExec can hand back queued messages straight away, so they join pending before polling
        // starts.
        String returned = bridge.jsExec(secret, service, action, id, argsJson);
        if (returned != null) {
            pending.append(returned);
        }
        // Polls every 10 ms for up to ten seconds. Plugins that answer on another thread get this
        // time to queue their result.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            String result = take(id);
            if (result != null) {
                return result;
            }
            String more = bridge.jsRetrieveJsMessages(secret, false);
            if (more != null) {
                pending.append(more);
            }
            Thread.sleep(10);
        }
        // Throws an AssertionError so that the test fails and names the action that never
        // answered.
        throw new AssertionError("No result for " + action);
    }

    /**
     * Takes the first queued message for the callback. Messages are "length message"; a result
     * message is "S" or "F", the keep-callback flag, the status, the callback id and the value.
     */
    private String take(String id) {
        // Walks the concatenated messages. For example, "14 S01 inapp1 sOK" is 14 characters of
        // message "S01 inapp1 sOK", which splits into flags and status "S01", id "inapp1" and
        // value "sOK".
        int at = 0;
        while (at < pending.length()) {
            int space = pending.indexOf(" ", at);
            int length = Integer.parseInt(pending.substring(at, space));
            String message = pending.substring(space + 1, space + 1 + length);
            String[] parts = message.split(" ", 3);
            // Only the message with this id is removed. Messages for other ids stay in pending, in
            // order.
            if (parts[1].equals(id)) {
                pending.delete(at, space + 1 + length);
                // Drops the two flag characters. "S01" gives status 1, which is
                // PluginResult.Status.OK, so the example returns "OK OK". A message whose
                // keep-callback flag is set is still consumed on its first match.
                int status = Integer.parseInt(parts[0].substring(2));
                // A message without a value part gives the status followed by an empty value.
                return PluginResult.Status.values()[status] + " " + value(parts.length > 2 ? parts[2] : "");
            }
            at = space + 1 + length;
        }
        return null;
    }

    /**
     * The value as cordova.js decodes it: "s" a string, "n" a number, "t"/"f" a boolean, "N"
     * null, anything else JSON.
     */
    private static String value(String encoded) {
        if (encoded.isEmpty()) {
            return "";
        }
        switch (encoded.charAt(0)) {
            case 's':
                // String values lose their prefix and are not quoted, so "sOK" gives OK.
                return encoded.substring(1);
            case 'n':
                return encoded.substring(1);
            case 't':
                return "true";
            case 'f':
                return "false";
            case 'N':
                return "null";
            default:
                // Any other prefix passes through whole, so JSON arrays and objects come back as
                // their text.
                return encoded;
        }
    }
}
