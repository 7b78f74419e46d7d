/*
 * Supports Robolectric tests of the SDK. reset clears the SDK's static state, startServer brings
 * up MceServer, and waitFor pumps the main looper and the started services until a condition
 * holds. Tests call reset before starting the server and the SDK, and stop the server themselves.
 */
package com.ibm.mce.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.ibm.mce.sdk.attributes.AttributesQueueManager;
import com.ibm.mce.sdk.db.DbAdapter;
import com.ibm.mce.sdk.job.MceJobManager;
import com.ibm.mce.sdk.beacons.MceBluetoothScanner;
import com.ibm.mce.sdk.location.GeofenceStateManager;
import com.ibm.mce.sdk.location.GeofencesManager;
import com.ibm.mce.sdk.location.LocationEventsIntentService;
import com.ibm.mce.sdk.location.LocationRetrieveService;
import com.ibm.mce.sdk.location.LocationsDatabaseHelper;
import com.ibm.mce.sdk.location.cognitive.CognitiveLocationDatabaseHelper;
import com.ibm.mce.sdk.plugin.inapp.InAppDatabaseHelper;
import com.ibm.mce.sdk.registration.RegistrationQueueManger;
import com.ibm.mce.stubs.MceServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Plays the app around the SDK in tests: each test starts from a fresh SDK, with the stand-in
 * server on the port that the test assets' MceConfig.json names.
 */
public class TestApp {
    public static final int SERVER_PORT = 18089;

    /**
     * Forgets the SDK's process-wide singletons, which hold the previous test's app.
     */
    public static void reset() throws Exception {
        // Jobs are cancelled first, so none scheduled by the previous test runs after its
        // singletons are cleared.
        MceJobManager.cancelAll();
        // Each pair is a class and the name of one of its static fields; a renamed field makes
        // reset throw NoSuchFieldException.
        Object[][] singletons = {{DbAdapter.class, "instance"}, {DbAdapter.class, "sdkDatabaseImplInstance"},
                {RegistrationQueueManger.class, "rqInstance"}, {AttributesQueueManager.class, "attributesQueueInstance"},
                {CognitiveLocationDatabaseHelper.class, "instance"}, {LocationsDatabaseHelper.class, "locationsDatabaseHelper"},
                {GeofenceStateManager.class, "instance"}, {GeofencesManager.class, "instance"},
                {LocationEventsIntentService.class, "queue"}, {LocationRetrieveService.class, "listener"},
                {MceBluetoothScanner.class, "callback"}, {InAppDatabaseHelper.class, "instance"}};
        for (Object[] singleton : singletons) {
            clear((Class<?>) singleton[0], (String) singleton[1]);
        }
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // Setting a field with a null target needs a static field; on an instance field it throws
        // NullPointerException.
        field.set(null, null);
    }

    public static MceServer startServer() throws Exception {
        // The caller owns the started server and must stop it, or the next test cannot bind the
        // same port.
        MceServer server = new MceServer(SERVER_PORT);
        server.start();
        return server;
    }

    /**
     * Starts the services that the app asked for, as Android would.
     */
    public static void runStartedServices() throws Exception {
        Intent intent;
        // Loops until no started service is left, so a service started by another service in this
        // loop also runs.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each intent gets a new service instance, which is created and then started with
            // flags 0 and start id 1.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Runs the main looper, where jobs are posted and broadcasts delivered, and the started
     * services, until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10000 ms, which is 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each round runs the posted work and the services before checking, so even a
            // condition that is already true runs one full round; waitFor(() -> true) flushes
            // pending work this way.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.call()) {
                return;
            }
            // The short sleep lets background threads make progress between rounds.
            Thread.sleep(10);
        }
        // An exception thrown by the condition ends the wait at once, instead of this error.
        throw new AssertionError("Timed out");
    }
}
