/*
 * Shares one partial wake lock among tasks by counting acquisitions per task in an identity map.
 * acquire raises the task's count and takes the lock if it is not held. release lowers the count
 * and frees the lock once no task remains, and reset drops every count. All are synchronized on
 * the instance, so counts and lock state change together.
 */
package org.welrivel.service;

import android.os.PowerManager;

import org.welrivel.utils.Log;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Keeps the CPU awake while service tasks are queued or running: one partial wake lock, held
 * as long as at least one acquired task has not been released.
 */
public class SipWakeLock {

    private static final String THIS_FILE = "SipWakeLock";

    private final PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Identity keys: the same Runnable instance acquired twice needs two releases, while equal but
     * distinct instances are counted apart.
     */
    private final Map<Runnable, Integer> holders = new IdentityHashMap<>();

    public SipWakeLock(PowerManager powerManager) {
        this.powerManager = powerManager;
    }

    public synchronized void acquire(Runnable task) {
        Integer count = holders.get(task);
        holders.put(task, count == null ? 1 : count + 1);
        if (wakeLock == null && powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "org.welrivel:SipWakeLock");
            // Not reference-counted, so one release frees it however many acquires were made; the
            // counting lives in holders instead.
            wakeLock.setReferenceCounted(false);
        }
        if (wakeLock != null && !wakeLock.isHeld()) {
            Log.d(THIS_FILE, "Acquire wake lock");
            wakeLock.acquire();
        }
    }

    public synchronized void release(Runnable task) {
        Integer count = holders.get(task);
        // Releasing a task that was never acquired changes no count, but it still frees the lock
        // when the map is empty.
        if (count != null) {
            if (count > 1) {
                holders.put(task, count - 1);
            } else {
                holders.remove(task);
            }
        }
        if (holders.isEmpty()) {
            releaseLock();
        }
    }

    public synchronized void reset() {
        holders.clear();
        releaseLock();
    }

    private void releaseLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.d(THIS_FILE, "Release wake lock");
            wakeLock.release();
        }
    }
}
