/*
 * Runs the location features end to end on Robolectric, with the SDK registered against the
 * MceServer stub. A simulated position syncs a reference area from the server, registers nearby
 * geofences, tracks nearby beacons and records cognitive visits. Geofence transitions delivered to
 * GeofenceIntentService become broadcasts, server events and geofence state. A simulated BLE
 * advertisement gives a beacon entry and, once it stops being seen, an exit. Search radius and
 * area syncing handle cached, deleted and replaced locations. setUp grants location and Bluetooth
 * scan permissions, turns the Bluetooth adapter on and waits for registration.
 */
package com.ibm.mce.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.ibm.mce.sdk.TestApp;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.TestReceiver;
import com.ibm.mce.sdk.beacons.IBeaconsPreferences;
import com.ibm.mce.sdk.location.cognitive.CognitiveLocationDatabaseHelper;
import com.ibm.mce.sdk.location.cognitive.CustomLocation;
import com.ibm.mce.sdk.location.cognitive.CustomLocationClassAccess;
import com.ibm.mce.sdk.location.cognitive.VisitClassAccess;
import com.ibm.mce.sdk.registration.RegistrationQueueManger;
import com.ibm.mce.sdk.util.Logger;
import com.ibm.mce.stubs.MceServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The platform LocationManager, written with its full name because this package has its own
     * LocationManager class.
     */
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

    /**
     * Network-provider location at the given coordinates, stamped with the current time.
     */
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

    /**
     * Enables location support, then waits until a platform update listener exists, because
     * simulateLocation only reaches registered listeners. It then waits until geofences are
     * registered and the reference area has a location, so callers start from a synced area.
     */
    private void enableAndMoveTo(Location location) throws Exception {
        LocationManager.enableLocationSupport(context);
        TestApp.waitFor(() -> !shadowOf(system).getLocationUpdateListeners().isEmpty());
        shadowOf(system).simulateLocation(location);
        TestApp.waitFor(() -> !GeofencesManager.getInstance(context).getRegisteredIds().isEmpty()
                && LocationPreferences.getCurrentRefArea(context).getLocation() != null);
    }

    @Test
    public void aLocationUpdateSyncsTheAreaAndTracksTheNearest() throws Exception {
        enableAndMoveTo(at(32.0809, 34.7806));
        // All four server locations are stored, but only the two nearby geofences are registered
        // and only the nearby beacon is tracked. haifa-beach stays unregistered.
        assertEquals(Set.of("tlv-square", "tlv-port", "tlv-store", "haifa-beach"), ids(LocationManager.getAllLocations(context)));
        assertEquals(34.773f, LocationManager.getLocation(context, "tlv-port").getLongitude(), 0.0001);
        assertEquals(Set.of("tlv-square", "tlv-port"), GeofencesManager.getInstance(context).getRegisteredIds());
        assertEquals(Set.of("tlv-store"), LocationPreferences.getCurrentLocationsState(context).getTrackedBeaconsIds());
        assertTrue(IBeaconsPreferences.isBluetoothScannerEnabled(context));

        // 4 km away in the same area, with nothing new on the server: the visit moves there.
        VisitClassAccess visits = CognitiveLocationDatabaseHelper.getInstance(context).getVisitAccess();
        // Latitude 32.1169 is 0.036 degrees north of the first point. The test waits for the
        // current visit's place to change from this one.
        String square = visits.getCurrentVisit().getPlaceId();
        shadowOf(system).simulateLocation(at(32.1169, 34.7806));
        TestApp.waitFor(() -> !visits.getCurrentVisit().getPlaceId().equals(square));
        // The earlier visit is kept, now with a departure date, next to the new one.
        assertEquals(2, visits.getAll(null).size());
        assertNotNull(visits.getAll(null).get(0).getDepartureDate());

        // Disabling, once that update is done, takes the geofences back from Play services.
        Logger.setLogLevel(Logger.LogLevel.verbose);
        // The test thread takes the geofence lock first. Any geofence operation holding it on
        // another thread finishes before disabling, and none can start there until disabling
        // returns.
        synchronized (GeofencesManager.GEOFENCE_OPERATIONS_SYNC) {
            LocationManager.disableLocationSupport(context);
        }
        assertTrue(GeofencesManager.getInstance(context).getRegisteredIds().isEmpty());
        List<ShadowLog.LogItem> handed = ShadowLog.getLogsForTag(Logger.TAG + "@Location.@Geofence.@Manager");
        // The last list handed over is empty, so every geofence was removed.
        assertEquals("Geofences handed to Play services: []", handed.get(handed.size() - 1).msg);
        // Play services' client first checks its version in the manifest; it throws when absent.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Disabling clears the enabled flag, the last search location, the reference area location
        // and the Bluetooth scanner flag.
        assertFalse(LocationPreferences.isEnableLocations(context));
        assertNull(LocationPreferences.getCurrentLocationsState(context).getLastSearchLocation());
        assertNull(LocationPreferences.getCurrentRefArea(context).getLocation());
        assertFalse(IBeaconsPreferences.isBluetoothScannerEnabled(context));
        // A new position plus an hour of looper time still leaves the reference area unset, so
        // location updates are no longer acted on.
        shadowOf(system).simulateLocation(at(32.8040, 34.9550));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.HOURS);
        Thread.sleep(200);
        assertNull(LocationPreferences.getCurrentRefArea(context).getLocation());
    }

    private List<Object> lastLocationEvent() throws Exception {
        // Waits until the most recent record is a location event, then removes it, so the next
        // wait needs a new event.
        TestApp.waitFor(() -> !TestReceiver.calls.isEmpty() && TestReceiver.calls.get(TestReceiver.calls.size() - 1).get(0).equals("onLocationEvent"));
        return TestReceiver.calls.remove(TestReceiver.calls.size() - 1);
    }

    private int serverEvents() {
        // Count of events the stub server holds, read while holding the events array's monitor.
        synchronized (server.events) {
            return server.events.length();
        }
    }

    private void deliverGeofenceEvent(String requestId, int transition) throws Exception {
        // A real Geofence with the wanted request id and transition, written to a Parcel. Its
        // marshalled bytes go in a list under the geofence-list extra, next to the transition
        // extra.
        Geofence geofence = new Geofence.Builder().setRequestId(requestId).setCircularRegion(32.0809, 34.7806, 150).setLoiteringDelay(60000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        context.startService(new Intent(context, GeofenceIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences));
        // Runs the started GeofenceIntentService so the transition is handled before the caller
        // checks results.
        TestApp.runStartedServices();
    }

    @Test
    public void geofenceTransitionsAreKeptSentAndBroadcast() throws Exception {
        enableAndMoveTo(at(32.0809, 34.7806));
        TestReceiver.calls.clear();
        int before = serverEvents();
        int[] transitions = {Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT, Geofence.GEOFENCE_TRANSITION_DWELL};
        String[] names = {"enter", "exit", "dwell"};
        // Each transition gives one broadcast and one more server event. With i = 0 the wait is
        // for before + 1 events, and the new one is read at index before.
        for (int i = 0; i < transitions.length; i++) {
            deliverGeofenceEvent("tlv-square", transitions[i]);
            List<Object> call = lastLocationEvent();
            MceLocation location = (MceLocation) call.get(1);
            assertEquals("tlv-square", location.getId());
            assertEquals(32.0809f, location.getLatitude(), 0.0001);
            assertEquals(names[i], call.get(3).toString());
            final int sent = before + i + 1;
            TestApp.waitFor(() -> serverEvents() == sent);
            JSONObject event = server.events.getJSONObject(sent - 1);
            assertEquals(names[i], event.getString("name"));
            assertEquals("tlv-square", event.getJSONObject("attributes").getString("locationId"));
        }
        // After enter, exit and dwell, the stored state is not entered but dwelled.
        GeofenceState state = GeofenceStateManager.getInstance(context).getGeofenceState("tlv-square");
        assertFalse(state.isEntered());
        assertTrue(state.isDwelled());

        // A second enter is broadcast and sent, making before + 4 server events. The duplicate
        // enter that follows, and the exit after disabling, add no event: the count stays before +
        // 4.
        deliverGeofenceEvent("tlv-square", Geofence.GEOFENCE_TRANSITION_ENTER);
        lastLocationEvent();
        deliverGeofenceEvent("tlv-square", Geofence.GEOFENCE_TRANSITION_ENTER);
        LocationManager.disableLocationSupport(context);
        deliverGeofenceEvent("tlv-square", Geofence.GEOFENCE_TRANSITION_EXIT);
        // The pause gives any further work time to add events or broadcasts that must not appear.
        Thread.sleep(300);
        TestApp.waitFor(() -> serverEvents() == before + 4);
        // Whatever the last record is, it is not a location event, and disabling removed the
        // stored geofence state.
        assertTrue(TestReceiver.calls.isEmpty() || !TestReceiver.calls.get(TestReceiver.calls.size() - 1).get(0).equals("onLocationEvent"));
        assertNull(GeofenceStateManager.getInstance(context).getGeofenceState("tlv-square"));
    }

    @Test
    public void trackedBeaconsAppearingAndGoneGiveEntryAndExit() throws Exception {
        enableAndMoveTo(at(32.0809, 34.7806));
        TestReceiver.calls.clear();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Enabling started exactly one BLE scan, with one callback to feed results into.
        Set<ScanCallback> callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        assertEquals(1, callbacks.size());
        byte[] advertisement = {26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                (byte) 0xf7, (byte) 0x82, 0x6d, (byte) 0xa6, 0x4f, (byte) 0xa2, 0x4e, (byte) 0x98,
                (byte) 0x80, 0x24, (byte) 0xbc, 0x5b, 0x71, (byte) 0xe0, (byte) 0x89, 0x3e, 0x00, 0x01, 0x00, 0x07, (byte) 0xC5};
        // The advertisement bytes are turned into a ScanRecord through reflection and wrapped in a
        // ScanResult for a remote device with RSSI -60.
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), (ScanRecord) parse.invoke(null, advertisement), -60, 0);
        callbacks.iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        // Five seconds of looper time let the scan result be handled: an ibeacon enter for
        // tlv-store is broadcast, and one beacon is stored as last scanned.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        List<Object> entry = lastLocationEvent();
        assertEquals("tlv-store", ((MceLocation) entry.get(1)).getId());
        assertEquals("ibeacon enter", entry.get(2) + " " + entry.get(3));
        assertEquals(1, IBeaconsPreferences.getLastScanIBeacons(context).size());

        // After 30 more seconds scanning is still running with one callback. Five more seconds
        // with no new sighting, 40 in all, give the exit and empty the last-scan list.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        List<Object> exit = lastLocationEvent();
        assertEquals("ibeacon exit", exit.get(2) + " " + exit.get(3));
        assertTrue(IBeaconsPreferences.getLastScanIBeacons(context).isEmpty());
    }

    @Test
    public void searchRadiusStepsAndSyncsTakeCachedAndDeletedResults() throws Exception {
        enableAndMoveTo(at(32.0809, 34.7806));
        // The search returns the radius its results came from. From 32.5, 34.9 it is 40000 metres,
        // with haifa-beach as the one result. From 0, 0 it is 100000.
        LocationManager.LocationsSearchResult found = LocationManager.getRelevantLocations(context, at(32.5, 34.9));
        assertEquals(40000, found.getResultsRadius());
        assertEquals(1, found.getSearchResults().getCount());
        assertEquals("haifa-beach", found.getSearchResults().getLocation().getId());
        assertEquals(100000, LocationManager.getRelevantLocations(context, at(0, 0)).getResultsRadius());

        LocationPreferences.ReferenceArea area = LocationPreferences.getCurrentRefArea(context);
        java.util.Date synced = area.getLastSynched();
        // Syncing with nothing changed on the server keeps lastSynched as it was.
        LocationManager.syncCurrentReferenceArea(context, area, at(32.0809, 34.7806));
        assertEquals(synced, LocationPreferences.getCurrentRefArea(context).getLastSynched());
        // The short sleep lets a later sync get a timestamp after the earlier one. After tlv-port
        // is deleted on the server, the sync removes it locally and moves lastSynched forward.
        Thread.sleep(5);
        server.deleteLocation("tlv-port");
        LocationManager.syncCurrentReferenceArea(context, area, at(32.0809, 34.7806));
        assertNull(LocationManager.getLocation(context, "tlv-port"));
        assertTrue(LocationPreferences.getCurrentRefArea(context).getLastSynched().after(synced));

        // A custom location sent again replaces the stored one and keeps its place.
        CustomLocationClassAccess custom = CognitiveLocationDatabaseHelper.getInstance(context).getCustomLocationAccess();
        CustomLocation office = custom.getInstance("office");
        // The office custom location gets a dailyProportion score for the last updated place and
        // is saved. The sync after the server raises its radius to 350 must keep that place link.
        String place = CognitiveLocationDatabaseHelper.getInstance(context).getPlaceAccess().getLastUpdatedPlace().getId();
        office.updatePlaceScore(place, Map.of("dailyProportion", 0.3));
        office.finishUpdate();
        custom.update(office);
        Thread.sleep(5);
        server.putLocation(new JSONObject(server.locations.get("office").toString()).put("radius", 350));
        LocationManager.syncCurrentReferenceArea(context, area, at(32.0809, 34.7806));
        // Locally the server's "office" is found under the id "custom_office".
        office = (CustomLocation) LocationManager.getLocations(context, Set.of("custom_office")).get(0);
        assertEquals(350, office.getRadius());
        assertEquals(place, office.getPlaceId());
    }
}
