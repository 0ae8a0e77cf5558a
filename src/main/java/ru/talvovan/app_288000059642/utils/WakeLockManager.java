/*
 * Shares one partial wake lock among any number of holder objects. The lock is taken when the
 * first holder is added and released when the last one is removed. Both steps run under the
 * holders set's monitor, so adds and removals do not interleave.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashSet;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.network.SessionManager;

public class WakeLockManager {

    private static HashSet<Object> holders = new HashSet<>();
    private static volatile PowerManager.WakeLock wakeLock = null; // Блокировка


    public static void acquire(Object holder, Context context) {
        if (holder == null)
            return;
        synchronized (holders)
        {
            // add returns false for a holder already present, so acquiring twice with the same
            // object counts once and needs only one release.
            if (holders.add(holder)) {
                if (wakeLock == null) {
                    acquireWakeLock(context);
                }
            }
        }
    }

    private static void acquireWakeLock(Context context)
    {
        if (wakeLock == null) {
            if (context == null) {
                context = ApplicationCustom.getAppContext();
            }
            if (context == null)
                return;
            final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // Without a PowerManager, wakeLock stays null, so the next new holder tries again.
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SessionManager.buildWakeLockTag("WC_wake_lock"));
                wakeLock.acquire();
            }
        }
    }

    public static void release(Object holder) {
        if (holder == null)
            return;
        synchronized (holders) {
            // Releasing a holder that was never added, or was already released, changes nothing.
            if (holders.remove(holder)) {
                if (holders.size() <= 0)
                    releaseWakeLock();
            }
        }
    }
    private static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
