/*
 * Runs one scripted session for the plugins. It grants location permissions, starts the server,
 * records SDK feedback broadcasts, starts the SDK and waits for registration, then places the
 * device and replays the "calls" property through one CordovaHost that holds both plugins. All
 * output goes to standard out, and the finally block stops the server even when a step throws.
 */
package com.ibm.mce.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import com.ibm.mce.plugin.cordova.CordovaHost;
import com.ibm.mce.plugin.cordova.inapp.MceCordovaInAppPlugin;
import com.ibm.mce.plugin.cordova.location.MceCordovaLocationPlugin;
import com.ibm.mce.sdk.TestApp;
import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.registration.RegistrationDetails;
import com.ibm.mce.stubs.MceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start example: plays an Android app under Robolectric that starts the SDK with its
 * MceConfig.json against the stand-in server, and prints what comes out. The system property
 * "calls" adds JavaScript calls to the plugins, "plugin action jsonArgs" each (plugin: location
 * or inapp), separated by ";"; the device stands where the server's locations are.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before the SDK starts, so the location plugin can read the
        // last known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MceServer server = TestApp.startServer();
        List<String> received = new ArrayList<>();
        try {
            // The receiver is registered before MceSdk.start so that the SDK_REGISTERED broadcast
            // cannot be missed. RECEIVER_NOT_EXPORTED keeps it to this app's own broadcasts.
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent.getStringExtra(Constants.Feedback.BROADCAST_KEY));
                    System.out.println("Broadcast: " + received.get(received.size() - 1));
                }
            }, new IntentFilter(Constants.Feedback.BROADCAST_INTENT), Context.RECEIVER_NOT_EXPORTED);
            MceSdk.start(app);
            // Waits until the receiver has recorded SDK_REGISTERED, so the registration details
            // below are filled in.
            TestApp.waitFor(() -> received.contains("SDK_REGISTERED"));
            RegistrationDetails details = MceSdk.getRegistrationClient().getRegistrationDetails(app);
            System.out.println("Registered: user id " + details.getUserId() + ", channel id " + details.getChannelId());

            // Only the network provider's last known location is set. MceCordovaLocationPluginTest
            // uses the same coordinates.
            Location here = new Location(android.location.LocationManager.NETWORK_PROVIDER);
            here.setLatitude(32.0809);
            here.setLongitude(34.7806);
            shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, here);
            // The services are named "location" and "inapp", and each call's first word must be
            // one of them.
            CordovaHost host = new CordovaHost("location", MceCordovaLocationPlugin.class.getName(),
                    "inapp", MceCordovaInAppPlugin.class.getName());
            // An unset property splits into one empty entry, and the length check skips it. For
            // example, "inapp getInAppMessages [\"default\"]" becomes service inapp, action
            // getInAppMessages and args [\"default\"].
            for (String call : System.getProperty("calls", "").split(";")) {
                // The limit of 3 keeps any spaces inside the JSON arguments in the third part.
                String[] parts = call.trim().split(" ", 3);
                // Entries with fewer than three parts are skipped without a message.
                if (parts.length == 3) {
                    System.out.println("JavaScript " + parts[0] + "." + parts[1] + "(" + parts[2] + ") received: "
                            + host.exec(parts[0], parts[1], parts[2]));
                }
            }
        } finally {
            server.stop();
        }
    }
}
