/*
 * Runs post-boot work as a JobIntentService. enqueueBootWork queues a job under a fixed job ID,
 * and onHandleWork then writes a service log entry, refreshes the push token, refreshes alarms and
 * schedules a badge update. Errors in either method are caught and logged, so a failed step never
 * crashes the receiver or the job.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import ru.talvovan.app_288000059642.appinfo.MarkManager;

public class DeviceBootJobService extends JobIntentService
{
    public static void enqueueBootWork(Context context, Intent intent)
    {
        try
        {
            AppLogger.logDebug("BOOT", "enqueueWork");
            // JobIntentService needs the same job ID, 19, on every enqueueWork call for this
            // class. Work queued again while a job is pending is added to that job.
            JobIntentService.enqueueWork(context, DeviceBootJobService.class, 19, intent);
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
            AppLogger.logErrorWithThrowable("DBJS", "DeviceBootJobService.enqueueWork except", ex);
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent)
    {
        try
        {
            AppLogger.logDebug("BOOT", "onHandleWork");
            AppLogger.writeServiceLog("dbjs after device boot run");
            PushTokenHelper.updateToken(this, "service.dbjs", true, false);
            MarkManager.refreshAlarms(true);
            AppNotificationManager.scheduleBadgeUpdate("dbjs after device boot run");
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
            AppLogger.logErrorWithThrowable("DBJS", "DeviceBootJobService.onHandleWork except", ex);
        }
    }
}
