/*
 * startBluetoothScanner runs one timed round. The ScanCallback adds parsed beacons to a set. A
 * delayed task on the main looper then stops the scan, clears the shared callback, and hands a
 * copy of the set to endRound on a new thread. It also schedules the next round while scanning
 * stays enabled. The static callback marks a running round, so starts, stops and endRound all use
 * the class lock.
 */
package com.ibm.mce.sdk.beacons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.location.LocationApi;
import com.ibm.mce.sdk.location.LocationEventsIntentService;
import com.ibm.mce.sdk.location.LocationManager;
import com.ibm.mce.sdk.location.LocationPreferences;
import com.ibm.mce.sdk.registration.DeliveryChannel;
import com.ibm.mce.sdk.util.Logger;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Scans for iBeacons in rounds while the scanner is enabled: a round keeps what it saw
 * (IBeaconsPreferences' last scan), and a tracked beacon that appears or is gone since the last
 * round gives a location event and an IBEACON_ENTRY or IBEACON_EXIT broadcast.
 */
public class MceBluetoothScanner {
    private static final String TAG = "@Location.@Bluetooth.@Scanner";
    private static final int APPLE_ID = 0x004C;
    /**
     * Set from the start of a round until its stop task; while it is set, startBluetoothScanner
     * returns early.
     */
    private static ScanCallback callback;

    public static synchronized void startBluetoothScanner(final Context context) {
        final Context app = context.getApplicationContext();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        final BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // No adapter, no LE scanner, a round already running, or scanning disabled in the
        // preferences each end the call without scanning.
        if (scanner == null || callback != null || !IBeaconsPreferences.isBluetoothScannerEnabled(app)) {
            return;
        }
        // Each round gets its own set, locked because the callback adds to it while the stop task
        // copies it.
        final Set<DetectedIBeacon> seen = new HashSet<DetectedIBeacon>();
        callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                DetectedIBeacon beacon = parse(result);
                if (beacon != null) {
                    synchronized (seen) {
                        // Adding a beacon already seen this round keeps the first detection, since
                        // DetectedIBeacon equality ignores RSSI and time.
                        seen.add(beacon);
                    }
                }
            }
        };
        try {
            // A null filter list scans every advertisement; parse then drops those that are not
            // iBeacons.
            scanner.startScan(null, new ScanSettings.Builder().build(), callback);
        } catch (SecurityException e) {
            Logger.e(TAG, "No bluetooth permission", e);
            // Clearing the callback after a failed start lets a later call try again.
            callback = null;
            return;
        }
        // The stop task fires after the foreground scan duration, and the next round starts one
        // scan interval after that stop.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stopping and clearing under the class lock means a concurrent start sees either
                // the running round or none.
                synchronized (MceBluetoothScanner.class) {
                    scanner.stopScan(callback);
                    callback = null;
                }
                final Set<DetectedIBeacon> round;
                synchronized (seen) {
                    // A copy is handed on so that endRound works on a fixed set.
                    round = new HashSet<DetectedIBeacon>(seen);
                }
                // endRound reads and writes preferences and sends broadcasts, so it runs off the
                // main looper.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        endRound(app, round);
                    }
                }).start();
                // The preference is checked again here, so disabling scanning ends the cycle after
                // the current round.
                if (IBeaconsPreferences.isBluetoothScannerEnabled(app)) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startBluetoothScanner(app);
                        }
                    }, IBeaconsPreferences.getBluetoothForegroundScanInterval(app));
                }
            }
        }, IBeaconsPreferences.getBluetoothForegroundScanDuration(app));
    }

    /**
     * An iBeacon advertisement: Apple's manufacturer data 0x02 0x15, the proximity UUID, major,
     * minor and the measured power.
     */
    static DetectedIBeacon parse(ScanResult result) {
        byte[] data = result.getScanRecord() == null ? null : result.getScanRecord().getManufacturerSpecificData(APPLE_ID);
        // 23 bytes are needed: 2 prefix bytes, then 16 for the UUID, 2 for major, 2 for minor and
        // 1 for power. That is why the buffer below reads 21 bytes from offset 2.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
        DetectedIBeacon beacon = new DetectedIBeacon();
        // The UUID is read as two big-endian longs, ByteBuffer's default order, and its text is
        // the standard UUID form.
        beacon.setProximityUUID(new UUID(buffer.getLong(), buffer.getLong()).toString());
        // Masking makes major and minor unsigned: bytes FF FE read as the short -2 and become
        // 65534.
        beacon.setMajor(buffer.getShort() & 0xffff);
        beacon.setMinor(buffer.getShort() & 0xffff);
        beacon.setTxPower(buffer.get());
        // The id joins UUID, major and minor with colons, the same identity that equals uses.
        beacon.setId(beacon.getProximityUUID() + ":" + beacon.getMajor() + ":" + beacon.getMinor());
        beacon.setRssi(result.getRssi());
        beacon.setFirstDetectionTime(System.currentTimeMillis());
        return beacon;
    }

    /**
     * Shares the class lock with starts and stops, so two rounds never interleave their reads and
     * writes of the last scan.
     */
    private static synchronized void endRound(Context context, Set<DetectedIBeacon> round) {
        Set<DetectedIBeacon> last = IBeaconsPreferences.getLastScanIBeacons(context);
        // This round is stored before comparing, so it becomes the last scan for the next round
        // even if a broadcast below fails.
        IBeaconsPreferences.setLastScanIBeacons(context, round);
        // Only tracked beacons give events; others are stored with the round but never reported.
        Set<String> trackedIds = LocationPreferences.getCurrentLocationsState(context).getTrackedBeaconsIds();
        for (LocationApi location : LocationManager.getLocations(context, trackedIds)) {
            if (!(location instanceof IBeacon)) {
                continue;
            }
            IBeacon tracked = (IBeacon) location;
            boolean now = contains(round, tracked);
            // An event fires only on a change. A beacon seen now but not last time gives enter,
            // and one seen last time but not now gives exit. A beacon present in both rounds gives
            // nothing.
            if (now != contains(last, tracked)) {
                LocationEventsIntentService.sendLocationEvent(context, "ibeacon", tracked.getId(), now ? "enter" : "exit");
                // The location event has already been sent, so a broadcast failure is only logged
                // and the loop goes on.
                try {
                    Bundle extras = new Bundle();
                    extras.putString(Constants.Feedback.IBEACON_EXTRA, IBeaconsJson.iBeaconToJSON(tracked).toString());
                    DeliveryChannel.broadcastFeedback(context, now ? Constants.Feedback.BroadcastAction.IBEACON_ENTRY
                            : Constants.Feedback.BroadcastAction.IBEACON_EXIT, extras, null);
                } catch (Exception e) {
                    Logger.e(TAG, "Failed to broadcast iBeacon " + tracked.getId(), e);
                }
            }
        }
    }

    /**
     * Matches the same identity as DetectedIBeacon.equals by hand, because the tracked beacon is a
     * plain IBeacon, which that equals rejects.
     */
    private static boolean contains(Set<DetectedIBeacon> beacons, IBeacon beacon) {
        for (DetectedIBeacon detected : beacons) {
            if (detected.getProximityUUID().equalsIgnoreCase(beacon.getProximityUUID())
                    && detected.getMajor() == beacon.getMajor() && detected.getMinor() == beacon.getMinor()) {
                return true;
            }
        }
        return false;
    }
}
