/*
 * When started with a boot-completed or reboot intent, this service logs the start, refreshes the
 * push token and, if the stored load_with_device_ini_param setting is on, posts a type 6
 * notification. A missing intent or any other action is only logged. Exceptions are caught and
 * logged, so onStartCommand always reaches its return. Binding is not offered.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;

public class AfterDeviceBootService extends Service
{
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        AppLogger.logDebug("BOOT", "AfterDeviceBootService destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // The intent can be null when the system restarts the service after its process was
            // killed, so the action is read only when an intent exists.
            @Nullable String action = intent != null ? intent.getAction() : null;
            if (action != null && (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_REBOOT)))
            {
                AppLogger.logDebug("BOOT", "AfterDeviceBootService Started ");
                AppLogger.writeServiceLog("adbs after device boot run");
                PushTokenHelper.updateToken(this, "service.afterDeviceBootService", true, true);
                // The setting is read from the App_Settings_Prefs_File store with false as its
                // default, so the notification is posted only after the setting has been stored as
                // true.
                if (PrefsCache.getBoolean("App_Settings_Prefs_File", "load_with_device_ini_param", false, true))
                {
                    SessionManager.logEvent("BOOT", "create notification from service");
                    AppNotificationManager.getInstance().setElementsForTypeAndUpdate(6, null);
                }
            }
            else
            {
                AppLogger.logDebug("BOOT", "AfterDeviceBootService not started action=" + StringUtils.orDefault(action, "null"));
            }
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
            AppLogger.logErrorWithThrowable("BOOT", "AfterDeviceBootService.onStartCommand except", ex);
        }
        // The base class chooses the restart mode, and nothing here calls stopSelf.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null tells the system that clients cannot bind to this service.
        return null;
    }
}
