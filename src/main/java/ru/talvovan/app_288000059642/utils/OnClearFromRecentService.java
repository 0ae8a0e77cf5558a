/*
 * Logs application lifecycle events from a started, unbound service: its start, its destruction,
 * and removal of the app's task from recents, after which it stops itself.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OnClearFromRecentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works as a started service.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logDebug("ClearFromRecentService", "Service Destroyed");
        AppLogger.logWarning("ClearFromRecentService", "application destroyed");
        AppLogger.writeServiceLog("app destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.logDebug("ClearFromRecentService", "Service Started");
        AppLogger.writeServiceLog("service started");
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            AppLogger.logError("ClearFromRecentService", "END");
            AppLogger.logWarning("ClearFromRecentService", "application removed");
            AppLogger.writeServiceLog("app removed");
            // The service stops itself once the task is removed; any exception here is logged and
            // not rethrown.
            stopSelf();
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logErrorWithThrowable("ClearFromRecentService", "OnClearFromRecentService.onTaskRemoved except", e);
        }
    }
}
