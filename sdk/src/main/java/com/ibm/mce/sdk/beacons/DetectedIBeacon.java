/*
 * Adds what one scan measured to an IBeacon. Equality and hashing look only at the beacon's
 * identity, so a set of detections holds each beacon once.
 */
package com.ibm.mce.sdk.beacons;

/**
 * An iBeacon seen by a scan; equal to another when both are the same beacon.
 */
public class DetectedIBeacon extends IBeacon {
    private int rssi;
    private int txPower;
    private long firstDetectionTime;

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public long getFirstDetectionTime() {
        return firstDetectionTime;
    }

    public void setFirstDetectionTime(long firstDetectionTime) {
        this.firstDetectionTime = firstDetectionTime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DetectedIBeacon)) {
            return false;
        }
        DetectedIBeacon other = (DetectedIBeacon) o;
        // The UUID compares ignoring case, and String.valueOf lets a null UUID compare as the text
        // null.
        return String.valueOf(getProximityUUID()).equalsIgnoreCase(String.valueOf(other.getProximityUUID()))
                && getMajor() == other.getMajor() && getMinor() == other.getMinor();
    }

    @Override
    public int hashCode() {
        // Lowercasing keeps the hash equal for beacons that are equal despite case. For example,
        // ABC and abc with major 1 and minor 2 both hash the string abc:1:2.
        return (String.valueOf(getProximityUUID()).toLowerCase() + ":" + getMajor() + ":" + getMinor()).hashCode();
    }
}
