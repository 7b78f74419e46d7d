/*
 * Tests the location Cordova plugin against an SDK that is really started and registered with the
 * server. setUp resets state, grants location permissions, starts the server and the SDK, and
 * waits for a channel id before it builds the host; tearDown stops the server. The first test
 * walks through enabling, syncing, reading and disabling, and the second checks the error results
 * for malformed arguments and a missing device location.
 */
package com.ibm.mce.plugin.cordova.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.ibm.mce.plugin.cordova.CordovaHost;
import com.ibm.mce.sdk.TestApp;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.stubs.MceServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MceCordovaLocationPluginTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private MceServer server;
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server = TestApp.startServer();
        MceSdk.start(context);
        // Waiting for a channel id makes every plugin call run on a registered device.
        TestApp.waitFor(() -> MceSdk.getRegistrationClient().getRegistrationDetails(context).getChannelId() != null);
        host = new CordovaHost("MCELocationPlugin", MceCordovaLocationPlugin.class.getName());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String exec(String action, String args) throws Exception {
        return host.exec("MCELocationPlugin", action, args);
    }

    @Test
    public void javascriptEnablesSyncsReadsAndDisablesLocations() throws Exception {
        Location here = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        here.setLatitude(32.0809);
        here.setLongitude(34.7806);
        // The device position must be set before syncLocations, because the sync needs a location.
        shadowOf((android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(
                android.location.LocationManager.NETWORK_PROVIDER, here);
        // Location support starts out disabled after TestApp.reset().
        assertEquals("OK false", exec("isLocationSupportEnabled", "[]"));
        // Syncing is refused while support is disabled.
        assertEquals("ERROR Location support is disabled", exec("syncLocations", "[]"));
        assertEquals("OK OK", exec("enableLocationSupport", "[]"));
        assertEquals("OK true", exec("isLocationSupportEnabled", "[]"));
        assertEquals("OK OK", exec("syncLocations", "[]"));
        String all = exec("getLocations", "[]");
        assertTrue(all, all.startsWith("OK ["));
        // The server returns four locations for this position.
        assertEquals(4, new JSONArray(all.substring(3)).length());
        // The first argument is an array of location ids, and it narrows the result to those ids.
        JSONObject port = new JSONArray(exec("getLocations", "[[\"tlv-port\"]]").substring(3)).getJSONObject(0);
        assertEquals("tlv-port", port.getString("id"));
        // Latitude and longitude come back as strings, so they are compared as text.
        assertEquals("32.097", port.getString("latitude"));
        assertEquals("34.773", port.getString("longitude"));
        assertEquals(300, port.getInt("radius"));

        assertEquals("OK OK", exec("disableLocationSupport", "[]"));
        assertEquals("OK false", exec("isLocationSupportEnabled", "[]"));
        assertEquals("INVALID_ACTION unknownAction", exec("unknownAction", "[]"));
    }

    @Test
    public void badArgumentsGiveErrorResults() throws Exception {
        // A number where the id array belongs is rejected.
        String result = exec("getLocations", "[5]");
        assertTrue(result, result.startsWith("ERROR getLocations takes an array of location ids"));
        // A bare id that is not wrapped in an array is rejected in the same way.
        assertTrue(exec("getLocations", "[\"tlv-port\"]").startsWith("ERROR getLocations takes an array of location ids"));
        // This test sets no device location. The missing location is reported even though support
        // was never enabled, so the plugin checks for a location before it checks the enabled
        // flag.
        assertEquals("ERROR No location yet", exec("syncLocations", "[]"));
    }
}
