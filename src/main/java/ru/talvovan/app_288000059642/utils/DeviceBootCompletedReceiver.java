/*
 * Handles boot-completed and reboot broadcasts. On Android 8.0 and later it queues the post-boot
 * work in DeviceBootJobService. On older versions it refreshes the push token, refreshes alarms
 * and schedules a badge update directly in the receiver. Other actions are only logged, and
 * exceptions are caught and logged.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.network.SessionManager;

public class DeviceBootCompletedReceiver
    extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // The whole intent is logged before filtering, so unexpected broadcasts can be seen in
            // the debug log.
            AppLogger.logDebug("BOOT", intent != null ? "DeviceBootCompletedReceiver onReceive -> " + intent.toString() : "DeviceBootCompletedReceiver onReceive -> no intent");

            final String action = intent != null ? intent.getAction() : null;
            if (action != null && (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_REBOOT)))
            {
                // Android 8.0 limits background work started from broadcasts, so from that version
                // the work runs as a job, which JobIntentService schedules through JobScheduler.
                if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.O))
                {
                    // An empty intent is enough, because onHandleWork does not read it.
                    DeviceBootJobService.enqueueBootWork(context, new Intent());
                }
                else
                {
                    AppLogger.writeServiceLog("dbcr after device boot run");
                    PushTokenHelper.updateToken(context, "service.deviceBootReceive", true, true);
                    MarkManager.refreshAlarms(true);
                    AppNotificationManager.scheduleBadgeUpdate("dbcr after device boot run");
                }
            }
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
            AppLogger.logErrorWithThrowable("BOOT", "DeviceBootCompletedReceiver.onReceive except", ex);
        }
    }
}
