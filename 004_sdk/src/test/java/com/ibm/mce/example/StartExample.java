package com.ibm.mce.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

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
 * MceConfig.json against the stand-in server, and prints what comes out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MceServer server = TestApp.startServer();
        List<String> received = new ArrayList<>();
        try {
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent.getStringExtra(Constants.Feedback.BROADCAST_KEY));
                    System.out.println("Broadcast: " + received.get(received.size() - 1));
                }
            }, new IntentFilter(Constants.Feedback.BROADCAST_INTENT), Context.RECEIVER_NOT_EXPORTED);
            MceSdk.start(app);
            TestApp.waitFor(() -> received.contains("SDK_REGISTERED"));
            RegistrationDetails details = MceSdk.getRegistrationClient().getRegistrationDetails(app);
            System.out.println("Registered: user id " + details.getUserId() + ", channel id " + details.getChannelId());
        } finally {
            server.stop();
        }
    }
}
