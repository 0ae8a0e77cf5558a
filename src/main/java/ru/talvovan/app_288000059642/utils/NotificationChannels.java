/*
 * Builds Android notification channels for numeric notification types and registers a fixed set of
 * them. Each channel's id, name and description come from the type id and a silent flag through
 * the three lookup methods, and silent channels drop lights, vibration and sound. Below Android 8,
 * building yields null and registration does nothing, so callers can invoke createAllChannels on
 * any version.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.database.GroupSeeder;

/**
 * Создание и регистрация каналов уведомлений (Android 8+).
 */
public class NotificationChannels {

    /**
     * Always builds the audible variant of the type's channel.
     */
    public static NotificationChannel createChannel(final int typeId) {
        return buildChannel(typeId, false);
    }

    public static NotificationChannel buildChannel(final int typeId, final boolean isSilent) {

        NotificationChannel channel = null;

        // Below API 26 the method returns null, which registerChannel ignores.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                // Silent and audible channels alike use high importance; only lights, vibration
                // and sound differ.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                channel = new NotificationChannel(getChannelId(typeId, isSilent), getChannelName(typeId), importance);
                channel.setDescription(getChannelDescription(typeId));
                if (isSilent) {
                    channel.enableLights(false);
                    channel.enableVibration(false);
                    channel.setSound(null, null);
                } else {
                    channel.enableLights(true);
                    channel.setLightColor(Color.GREEN);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    channel.enableVibration(true);
                    // Android reads the pattern as alternating off and on durations starting with
                    // a delay: wait 1000 ms, vibrate 500, pause 500, vibrate 1000, pause 1000.
                    channel.setVibrationPattern(new long[]{1000, 500, 500, 1000, 1000});
                    try {
                        // If the default notification ringtone is missing or the lookup throws, no
                        // sound is set explicitly and the channel is still returned.
                        Uri defaultSound = RingtoneManager.getActualDefaultRingtoneUri(ApplicationCustom.getAppContext(), RingtoneManager.TYPE_NOTIFICATION);
                        if (defaultSound != null)
                            channel.setSound(defaultSound, new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build());
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
                // Any failure while building yields null, so that type's channel is simply skipped
                // on registration.
                channel = null;
            }
        }

        return channel;
    }

    public static void registerChannel(final NotificationManager nm, final NotificationChannel channel) {
        if (nm == null || channel == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
            return;
        // Registering an id that already exists does not reset the sound or vibration the user
        // has, so changes to those settings only show up under a new channel id.
        nm.createNotificationChannel(channel);
    }

    public static void createAllChannels(final Context context) {

        if (context == null)
            return;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Audible channels for the app's own notification types.
            registerChannel(nm, createChannel(1));
            registerChannel(nm, createChannel(2));
            registerChannel(nm, createChannel(3));
            registerChannel(nm, createChannel(4));
            registerChannel(nm, createChannel(7));
            registerChannel(nm, createChannel(8));
            registerChannel(nm, createChannel(1013));

            // Types 2000 and 2100 are registered only as silent channels, even though getChannelId
            // also names audible ids for them.
            registerChannel(nm, buildChannel(2000, true));
            registerChannel(nm, buildChannel(2100, true));

            // push
            registerChannel(nm, buildChannel(-100, true));
            // Push types come in pairs sharing a name: -200 and -300 for messages, -400 and -500
            // for notifications, audible first and silent second; -100 exists only as a silent
            // channel.
            registerChannel(nm, buildChannel(-200, false));
            registerChannel(nm, buildChannel(-300, true));
            registerChannel(nm, buildChannel(-400, false));
            registerChannel(nm, buildChannel(-500, true));
        }
    }

    /**
     * Push types get fixed Russian text; every other type takes its description from
     * AppNotificationManager.
     */
    public static String getChannelDescription(final int typeId) {
        if (typeId == -100)
            return "Актуализация текста уведомлений приложения";
        else if (typeId == -200)
            return "Новые сообщения от других пользователей в приложении";
        else if (typeId == -300)
            return "Новые сообщения от других пользователей в приложении";
        else if (typeId == -400)
            return "Уведомления о новых событиях в приложении";
        else if (typeId == -500)
            return "Уведомления о новых событиях в приложении";
        else
            return AppNotificationManager.getTypeDescription(typeId);
    }

    /**
     * Four ids return fixed strings without the brand prefix: silent -500 and -300, audible -400
     * and -200. Others are brand plus suffix: silent 2000 gives
     * ".WebdavLoadsNotificationController.wd_silent2000", any other silent type the same
     * caption-change suffix with no number, audible 1 gives
     * ".ApplicationNotificationManager.mfu1", and an unlisted audible type such as 5 gives just
     * "5".
     */
    public static String getChannelId(final int typeId, final boolean isSilent) {
        String result = "";
        if (isSilent) {
            if (typeId == -500)
                return "talvovanPushWithUrlDefaultChannelSilent";
            else if (typeId == -300)
                return "talvovanMessagesDefaultChannelSilent";
            else if (typeId == 2000)
                result = String.format(".WebdavLoadsNotificationController.wd_silent%d", typeId);
            else if (typeId == 2100)
                result = String.format(".WebdavLoadsNotificationController.wu_silent%d", typeId);
            else
                result = ".ApplicationNotificationManager.silent_caption_change";
        } else {
            if (typeId == -400)
                return "talvovanPushWithUrlDefaultChannel";
            else if (typeId == -200)
                return "talvovanMessagesDefaultChannel";
            else {
                if (typeId == 1)
                    result = ".ApplicationNotificationManager.mfu";
                else if (typeId == 2)
                    result = ".ApplicationNotificationManager.imif";
                else if (typeId == 3)
                    result = ".ApplicationNotificationManager.mre";
                else if (typeId == 4)
                    result = ".ApplicationNotificationManager.bn";
                else if (typeId == 7)
                    result = ".ApplicationNotificationManager.nre";
                else if (typeId == 8)
                    result = ".ApplicationNotificationManager.mpre";
                else if (typeId == 1013)
                    result = ".PushWithUrlController.pwu";
                else if (typeId == 2000)
                    result = ".WebdavLoadsNotificationController.wd";
                else if (typeId == 2100)
                    result = ".WebdavLoadsNotificationController.wu";

                result += String.valueOf(typeId);
            }
        }

        // Only ids that reach this line carry the brand name prefix.
        return GroupSeeder.getBrandName() + result;
    }

    /**
     * Names follow the same split as descriptions: fixed text for push types,
     * AppNotificationManager titles otherwise.
     */
    public static String getChannelName(final int typeId) {
        if (typeId == -100)
            return "Обновление уведомлений";
        else if (typeId == -200)
            return "Новые сообщения";
        else if (typeId == -300)
            return "Новые сообщения";
        else if (typeId == -400)
            return "Новые уведомления";
        else if (typeId == -500)
            return "Новые уведомления";
        else
            return AppNotificationManager.getTypeTitle(typeId);
    }
}
