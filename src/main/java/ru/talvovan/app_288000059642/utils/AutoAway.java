/*
 * Tracks whether the user counts as away and reports each change through
 * NClient.sendCurrentStatus. Times are kept in seconds in static fields: startTime is reset by
 * onAwake, and lastActiveTime by touchActivity while the UI can be shown. onAwake schedules a task
 * that runs update and then re-queues itself on WakeLockJobQueue every 20000 ms. update decides
 * away from inactivity while the UI is hidden, or from time since start while it is shown, and
 * setAway sends a status only when the flag flips.
 */
package ru.talvovan.app_288000059642.utils;

import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;

public class AutoAway {
    private static long startTime = currentSeconds() / 1000;
    private static long lastActiveTime = currentSeconds() / 1000;
    private static long awaySince = 0;
    public static long awayTimeout = 20; //20сек.
    private static boolean away = false;

    private boolean enabled = true;
    private static AutoAway instance = null;

    /**
     * Reschedules itself after each run, so once queued it keeps calling update every 20 seconds.
     */
    private static Runnable updateTask = new Runnable() { public void run() {
        update();
        WakeLockJobQueue.addDelayedJob(updateTask, 20000);
    }};

    public static void onAwake() {
        ensureInstance();
        startTime = currentSeconds() / 1000;
        touchActivity();
        // When the stored group status asks for it, away is cleared directly and "awake" is always
        // sent. Otherwise setAway sends a status only if away was true.
        if (needToSendOnlineStatusOnAwake()) {
            away = false;
            NClient.sendCurrentStatus("awake");
            NClient.checkSessionId();
        }
        else {
            setAway(false, false);
        }
        WakeLockJobQueue.addDelayedJob(updateTask, 20000);
    }

    public static boolean isAway() {
        return away;
    }

    /**
     * Returns milliseconds, so every caller divides by 1000 to get seconds.
     */
    private static long currentSeconds() {
        return System.currentTimeMillis();
    }

    public static long getElapsedSeconds() {
        ensureInstance();
        return (currentSeconds() / 1000) - startTime;
    }

    public static long getAwaySince() {
        ensureInstance();
        return Math.max(awaySince, startTime);
    }

    public static int getStartTime() {
        ensureInstance();
        // Reports startTime only during the first 60 seconds after it was set, and 0 afterwards.
        // Example: startTime 1000 gives 1000 at second 1060 and 0 at second 1061.
        return (int) ((currentSeconds() / 1000) <= startTime + 60 ? startTime : 0);
    }

    public static void ensureInstance() {
        if (instance == null) {
            instance = new AutoAway();
            touchActivity();
        }
    }

    public static void touchActivity() {
        if (SessionManager.canShowUi()) {
            lastActiveTime = System.currentTimeMillis() / 1000;
        }
    }

    /**
     * True only when a group status exists with device == 2 and hasAwayState() returns true.
     */
    public static boolean needToSendOnlineStatusOnAwake() {
        boolean autoStatus = false;
        if (NClient.getGroup() != null) {
            ru.talvovan.app_288000059642.catalog.Contact.Status status = NClient.getGroup().status;
            if (status != null && status.device == 2) {
                autoStatus = status.hasAwayState();
                AppLogger.logInfo("AutAwayC", String.format("needToSendOnlineStatusOnAwake user.mobile and autostatus=%s", autoStatus));
            }
        }
        return autoStatus;
    }

    public static void setAway(boolean value, boolean checkAway) {
        if (away != value) {
            away = value;
            if (value) {
                // A time-based away is backdated by awayTimeout. Example: now 1000 and timeout 20
                // give awaySince 980. Otherwise awaySince is startTime.
                awaySince = checkAway ? System.currentTimeMillis() / 1000 - awayTimeout : startTime;
            }
            AppLogger.logInfo("AutAwayC", "setAway changed => sendStatus");
            NClient.sendCurrentStatus("setAway");
        }
    }

    public static void update() {
        AppLogger.logInfo("AutAwayC", "update");
        ensureInstance();
        if (!instance.enabled) {
            AppLogger.logWarning("AutAwayC", "update ! notEnabled => exit");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        if (!SessionManager.canShowUi()) {
            AppLogger.logInfo("AutAwayC", "update.appNotActive");
            // Example: last active at 100 with a timeout of 20 turns away at 121, not at 120.
            if (now > lastActiveTime + awayTimeout) {
                AppLogger.logInfo("AutAwayC", "setAway by time");
                setAway(true, true);
            }
            else {
                AppLogger.logInfo("AutAwayC", "no setAway by time");
            }
        }
        else {
            // While the UI is shown, lastActiveTime is refreshed, and away depends only on the
            // seconds since startTime compared with SessionManager.autoAwaySeconds. setAway may
            // therefore also clear away here.
            boolean wantAway = now > startTime + SessionManager.autoAwaySeconds;
            AppLogger.logInfo("AutAwayC", String.format("appActive - setAway %s", String.valueOf(wantAway)));
            lastActiveTime = now;
            setAway(wantAway, false);
        }
    }
}
