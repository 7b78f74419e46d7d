package com.ibm.mce.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.ibm.mce.sdk.TestApp;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.TestReceiver;
import com.ibm.mce.sdk.beacons.IBeaconsPreferences;
import com.ibm.mce.sdk.registration.RegistrationQueueManger;
import com.ibm.mce.stubs.MceServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final android.location.LocationManager system =
            (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    private MceServer server;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestReceiver.calls.clear();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setState(BluetoothAdapter.STATE_ON);
        server = TestApp.startServer();
        MceSdk.start(context);
        TestApp.waitFor(() -> MceSdk.getRegistrationClient().getRegistrationDetails(context).getChannelId() != null
                && new RegistrationQueueManger(context).isQueueEmpty());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private Set<String> ids(List<LocationApi> locations) {
        Set<String> ids = new HashSet<>();
        for (LocationApi location : locations) {
            ids.add(location.getId());
        }
        return ids;
    }

    private void enableAndMoveTo(Location location) throws Exception {
        LocationManager.enableLocationSupport(context);
        TestApp.waitFor(() -> !shadowOf(system).getLocationUpdateListeners().isEmpty());
        shadowOf(system).simulateLocation(location);
        TestApp.waitFor(() -> !GeofencesManager.getInstance(context).getRegisteredIds().isEmpty());
    }

    @Test
    public void aLocationUpdateSyncsTheAreaAndTracksTheNearest() throws Exception {
        enableAndMoveTo(at(32.0809, 34.7806));
        assertEquals(Set.of("tlv-square", "tlv-port", "tlv-store", "haifa-beach"), ids(LocationManager.getAllLocations(context)));
        assertEquals(34.773f, LocationManager.getLocation(context, "tlv-port").getLongitude(), 0.0001);
        assertEquals(Set.of("tlv-square", "tlv-port"), GeofencesManager.getInstance(context).getRegisteredIds());
        assertEquals(Set.of("tlv-store"), LocationPreferences.getCurrentLocationsState(context).getTrackedBeaconsIds());
        assertTrue(IBeaconsPreferences.isBluetoothScannerEnabled(context));

        LocationManager.disableLocationSupport(context);
        assertFalse(LocationPreferences.isEnableLocations(context));
        assertNull(LocationPreferences.getCurrentLocationsState(context).getLastSearchLocation());
        assertNull(LocationPreferences.getCurrentRefArea(context).getLocation());
        assertFalse(IBeaconsPreferences.isBluetoothScannerEnabled(context));
        shadowOf(system).simulateLocation(at(32.8040, 34.9550));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.HOURS);
        Thread.sleep(200);
        assertNull(LocationPreferences.getCurrentRefArea(context).getLocation());
    }
}
