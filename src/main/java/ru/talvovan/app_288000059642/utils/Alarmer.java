/*
 * Schedules one-shot exact wake-up alarms that broadcast back to this receiver, which then calls
 * MarkManager.refreshAlarms. setAlarmAtTime turns a Unix-seconds time into a delay in the shared
 * static delayMillis, and setAlarmAfterInterval reads that delay, schedules an RTC_WAKEUP alarm
 * and resets the delay to zero. Because of this, a caller that uses setAlarmAfterInterval directly
 * must set delayMillis first. getInstance lazily creates one instance and registers it at runtime
 * for the "alarm" action.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.appinfo.MarkManager;
import ru.talvovan.app_288000059642.network.SessionManager;

public class Alarmer
    extends BroadcastReceiver
{
    /**
     * This is the pending delay that setAlarmAfterInterval reads. A value of zero or less makes
     * that call do nothing.
     */
    public static long delayMillis = 0L;

    /**
     * Holds the PendingIntent from the most recent scheduling. Request code 0 and the same action
     * give an equal intent every time, so a new alarm replaces the earlier one in AlarmManager
     * instead of adding another.
     */
    public static PendingIntent pendingIntent;
    private static Alarmer instance = null;
    private static boolean disabled = false;

    public static Alarmer getInstance()
    {
        try
        {
            // Only the first call creates the receiver and registers it on the application
            // context, so the registration is not tied to any activity's lifetime.
            if (instance == null)
            {
                instance = new Alarmer();
                // регистрация
                IntentFilter intentFilter = new IntentFilter("alarm");
                ApplicationCustom.getAppContext().registerReceiver(instance, intentFilter);
            }
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
            AppLogger.logErrorWithThrowable("ALARM", "Alarmer.getInstance except", ex);
        }
        return instance;
    }

    public static PendingIntent createPendingIntent()
    {
        // The explicit Alarmer component and this action are what onReceive checks before it
        // refreshes.
        Intent intent = new Intent(ApplicationCustom.getAppContext(), Alarmer.class);
        intent.setAction("alarmer_receiver_intent");
        SessionManager.isSdkAtLeast(23);
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and updates its extras.
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        int wFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(ApplicationCustom.getAppContext(), 0, intent, wFlags);
    }

    public static void setAlarmAfterInterval()
    {
        try
        {
            if (disabled)
            {
                return;
            }
            if (delayMillis > 0)
            {
                long timeStamp = System.currentTimeMillis();
                // Example: with now at 5_000 ms and delayMillis at 60_000, the alarm fires at
                // wall-clock 65_000 ms.
                long firingWhenMillis = timeStamp + delayMillis;
                long pushInFireSec = firingWhenMillis / 1000L;

                {
                    pendingIntent = createPendingIntent();
                    AlarmManager varAlarmManager = (AlarmManager) ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE);
                    // setExact exists only from KitKat. From that level on, plain set may be
                    // batched and deliver late, so older devices fall back to set.
                    if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.KITKAT))
                    {
                        varAlarmManager.setExact(AlarmManager.RTC_WAKEUP, firingWhenMillis, pendingIntent);
                    }
                    else
                    {
                        varAlarmManager.set(AlarmManager.RTC_WAKEUP, firingWhenMillis, pendingIntent);
                    }
                }

                delayMillis = 0L; // чтобы нельзя было повторно перезапустить
            }
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
            AppLogger.logErrorWithThrowable("ALARM", "setAlarmAfterInterval except", ex);
        }
    }

    /**
     * alertTime is in Unix seconds. Zero or less is ignored. A time now or already past becomes
     * a 1 s delay. Example: now 1000, alert 1060 gives 60 s, so Alarmer.delayMillis = 60_000.
     */
    public static void setAlarmAtTime(int alertTime)
    {
        long delaySeconds;
        if (alertTime > 0)
        {
            int timeDelta;
            // Current time in whole Unix seconds, as an int to match the type of alertTime.
            int timeStamp = (int) (System.currentTimeMillis()/1000L);
            if (alertTime > 0)
            {
                if (alertTime <= timeStamp)
                {
                    timeDelta = 1;
                }
                else
                {
                    timeDelta = alertTime - timeStamp;
                }
            }
            else
            {
                timeDelta = 0;
            }
            delaySeconds = timeDelta;
        }
        else
        {
            return;
        }

        if (delaySeconds == 0)
        {
            MarkManager.refreshAlarms(true, ApplicationCustom.getAppContext());
        }
        else
        {
            Alarmer.delayMillis = delaySeconds * 1000L;
            Alarmer.setAlarmAfterInterval();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // An intent that carries a different action, including the "alarm" action from the
            // runtime registration, falls through without any effect.
            String iAction =intent.getAction();

            if (iAction != null && iAction.equals("alarmer_receiver_intent"))
            {
                if (disabled)
                {
                    return;
                }
                MarkManager.refreshAlarms(true, context);
            }
        }
        catch (Exception ex)
        {
            AppLogger.logException(ex);
            AppLogger.logErrorWithThrowable("ALARM", "Alarmer.onReceive except", ex);
        }
    }

}
