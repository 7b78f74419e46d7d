/*
 * Keeps named partial wake locks, which keep the CPU running, in a static map guarded by the class
 * lock. acquire creates a lock when a name is first used, and release drops it from the map.
 */
package com.ibm.mce.sdk.wi;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * One wake lock per name; acquiring a held name again keeps the one lock, and one release frees it.
 */
class MceSdkWakeLock {
    private static final Map<String, PowerManager.WakeLock> locks = new HashMap<String, PowerManager.WakeLock>();

    static synchronized void acquire(Context context, boolean redelivery, String name) {
        PowerManager.WakeLock lock = locks.get(name);
        if (lock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
            lock.setReferenceCounted(false);
            locks.put(name, lock);
        }
        // Acquired with no timeout, so the lock stays held until release is called for its name.
        lock.acquire();
    }

    static synchronized void release(Context context, String name) {
        // The lock leaves the map even when it is not held, so the next acquire for that name
        // makes a new lock.
        PowerManager.WakeLock lock = locks.remove(name);
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }
}
