/*
 * Turns incoming push messages into Android notifications. handlePush picks one of two paths. A
 * message whose tag equals getPushTag is queued as a PushNotificationTask, whose notification
 * opens the main menu with own_url. A notify or remove_notify action either cancels a notification
 * or, after deduplicating forum messages against the database, shows one through showNotification
 * that opens NotificationResponseActivity. Whatever the path, handlePush ends by sending an answer
 * for the token, which is why the queued task is built with sendAnswer false.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Map;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.ContactsMainMenuActivity;
import ru.talvovan.app_288000059642.NotificationResponseActivity;
import ru.talvovan.app_288000059642.R;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.database.SqlQueries;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;

public class PushNotifier
{

    /**
     * Converts the small notification icon to a bitmap for the large icon; if loading the drawable
     * throws, the error is logged and a null drawable is passed on to toBitmap.
     */
    public static Bitmap getLargeIcon() {
        int smallIconResId = getSmallIconResId();
        Bitmap bitmap = null;
        if (smallIconResId >= 0) {
            Drawable drawable = null;
            Context appContext = ApplicationCustom.getAppContext();
            try
            {
                drawable = DrawableUtils.getDrawable(appContext, smallIconResId);
            }
            catch (Exception e)
            {
                AppLogger.logException(e);
                AppLogger.logError("URLPUSHC", "except getBitmapByObjType for pwu");
            }
            bitmap = DrawableUtils.toBitmap(drawable, "pwu", false);
        }
        return bitmap;
    }

    /**
     * Starts from the default notification icon and looks up a branded drawable by name only for a
     * test brand. The second name is tried when the first yields no id (<= 0), and any exception
     * keeps the default.
     */
    public static int getSmallIconResId()	{
        int iconId = R.drawable.vmg_app_icon_for_notifications;
        if (GroupSeeder.isTestBrand())
            try
            {	Context appContext = ApplicationCustom.getAppContext();
                if (appContext != null)
                {	int brandedIconId = ResourceIds.getDrawableId(appContext, "vmg_branded_application_icon");
                    if (brandedIconId <= 0)
                        brandedIconId = ResourceIds.getDrawableId(appContext, "branded_application_icon_original");
                    if (brandedIconId > 0)
                        iconId = brandedIconId;
                }
            }
            catch (Exception e)
            {
                // keep the default icon
            }
        return iconId;
    }

    /**
     * Tag identifying URL pushes for the current account, e.g. an id of 42 gives
     * "42_userpushwithurl"; handlePush and isNotifyAction compare incoming tags against it.
     */
    public static String getPushTag()
    {	return String.format("%d_%s", NClient.getRvsIdOrSaved(), "userpushwithurl");
    }

    /**
     * Builds the tap action for a forum notification. NotificationResponseActivity receives object
     * type 1013 and the notification URL under npa_start_notification. When a message id is known,
     * it also gets "msg=<id>;" as additional data.
     */
    public static PendingIntent createContentIntent(String notificationData, String tag, Context context, SessionManager.IntPair msgId)
    {
        Intent intent = new Intent(context, NotificationResponseActivity.class);
        int objType = 1013;
        BundleUtils.putInt(intent, "npa_start_obj_type", objType);
        String notificationTag = notificationData;
        BundleUtils.putString(intent, "npa_start_notification", notificationTag);
        String dataField = msgId != null ? String.format("msg=%s;", msgId.toString()) : "";
        if (dataField.length() > 0)	{
            BundleUtils.putString(intent, "npa_additional_data", dataField);
        }
        // These intents share request code 1013 and the target class, so without a distinct action
        // FLAG_UPDATE_CURRENT would make every notification reuse one PendingIntent carrying the
        // newest extras; the timestamp keeps each notification's intent separate.
        String action = "ru.talvovan.app_288000059642" + Long.toString(System.currentTimeMillis());
        intent.setAction(action); // unique action per notification
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
        intent.setFlags(flags);
        int requestCode = 1013;
        int pflags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, requestCode, intent, pflags);
    }

    /**
     * A matching push tag wins regardless of want_notify_push. Otherwise only the notify and
     * remove_notify actions count, and only when want_notify_push is true, so action "notify" with
     * want_notify_push false returns false.
     */
    public static boolean isNotifyAction(String action, boolean want_notify_push, String tag)	{
        if (action == null && tag == null)
            return false;
        if (tag != null && tag.equals(getPushTag()) )
            return true;
        boolean result = false;
        if (want_notify_push && action != null && (action.equals("notify") || action.equals("remove_notify")))
            result = true;
        return result;
    }

    /**
     * The finally block runs on every exit, including early returns and exceptions, so
     * sendAnswerAsync is called for the token whatever happens below.
     */
    public static void handlePush(String token, String action, String tag, String title, String message,
                                  Map<String,String> params, Context context)	{
        try
        {
            // URL pushes use the title and message passed in, while the notify path below replaces
            // them with values from params.
            if (tag != null && tag.equals(getPushTag()) )
            {
                if (params == null || params.size() == 0)
                    return;
                String ownUrl = StringUtils.valueOrDefault(params.get("own_url"), "");
                title = StringUtils.sanitize(title);
                message = StringUtils.sanitize(message);
                String pushWebNotifySignal = tag;
                // The task is queued with no delay and sendAnswer false, because the finally block
                // already sends the answer.
                WakeLockJobQueue.addWakeLockJob(new PushNotificationTask(pushWebNotifySignal, title, message, token, ownUrl, context, false), 0, context);
                return;
            }
            // Any other action, or a missing one, is ignored; params must be non-empty for both
            // remaining actions.
            if (action == null || (!action.equals("notify") && !action.equals("remove_notify")))
                return;
            if (params == null || params.size() == 0)
                return;
            title = StringUtils.valueOrDefault(params.get("title"), "");
            title = StringUtils.sanitize(title);
            message = StringUtils.valueOrDefault(params.get("message"), "");
            message = StringUtils.sanitize(message);
            String notificationUrl = StringUtils.valueOrDefault(params.get("url_to"), "");
            // Without unique_notification_tag, all notifications share one default tag. Because
            // showNotification always uses id 1, each new one then replaces the last one shown.
            String notificationTag = StringUtils.valueOrDefault(params.get("unique_notification_tag"), String.format("%s.%s.notification_tag", "ru.talvovan.app_288000059642", "URLPUSHC"));
            if (action.equals("remove_notify"))
            {
                NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null)
                    notificationManager.cancel(notificationTag, 1);
                return;
            }
            // Missing or unparsable fields become -1 (date becomes 0). That leaves msgId null and
            // skips deduplication, and the notification is still shown.
            int serverId = StringUtils.parseIntOrDefault(params.get("serid"), -1);
            int msgNumInId = StringUtils.parseIntOrDefault(params.get("numid"), -1);
            int date = StringUtils.parseIntOrDefault(params.get("date"), 0);
            int forumCatId = StringUtils.parseIntOrDefault(params.get("forum_cat_id"), -1);
            int forumElId = StringUtils.parseIntOrDefault(params.get("forum_el_id"), -1);
            SessionManager.IntPair msgId = null;
            // The push is tied to a forum message only when all four ids are positive. It is
            // dropped if the message is already stored or was recorded from an earlier push.
            // Otherwise it is recorded before the notification is shown, so a repeat of the same
            // push is dropped.
            if (serverId > 0 && msgNumInId > 0 && forumCatId > 0 && forumElId > 0)
            {
                msgId = new SessionManager.IntPair(serverId, msgNumInId);
                if (SqlQueries.ForumMessages.existsMessage(serverId, msgNumInId))// if msg is received already
                {
                    AppLogger.logError("URLPUSHC", "no need to add push - msg is already received from server!");
                    return;
                }
                if (SqlQueries.ForumMsgPush.exists(serverId, msgNumInId))// if msg is received already from other push
                {
                    AppLogger.logError("URLPUSHC", "no need to add push - msg is already received from push!");
                    return;
                }
                SqlQueries.ForumMsgPush.insert(serverId, msgNumInId, forumElId, forumCatId, date);
            }
            showNotification(context, title, message, notificationUrl, notificationTag, msgId);
        }
        finally
        {
            PushTokenHelper.sendAnswerAsync(token, context, false);
        }
    }

    private static void showNotification(Context context, String title, String message, String notificationUrl,
                                         String notificationTag, SessionManager.IntPair msgId)	{
        NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        title = StringUtils.valueOrDefault(title, "");
        message = StringUtils.valueOrDefault(message, "");
        final int id = 1;
        NotificationCompat.Builder builder = null;
        int androidVersion = android.os.Build.VERSION.SDK_INT;
        // Android 8.0 and newer need a channel, here the one for type 1013. Older versions use the
        // channel-less builder and get lights, sound and vibration through setDefaults below.
        if ( androidVersion >= android.os.Build.VERSION_CODES.O ) 	{	// Starting at Android 8.0, you must assign each notification to the appropriate channel.
            String channelId = NotificationChannels.getChannelId(1013, false);
            builder = new NotificationCompat.Builder(context, channelId); // for Android 8.0 or newer
        }	else
            builder = new NotificationCompat.Builder(context);	// below Android 8.0 version you can still use old builder

        Notification notification;
        // Black is used when either org brand check holds, the other colour otherwise; parseColor
        // accepts both #RRGGBB strings.
        String notificationColor = (GroupSeeder.isRvsOneOrg() || GroupSeeder.isRvsOrgBrand()) ? "#000000" : "#6C7496";

        builder.setLargeIcon(getLargeIcon());
        builder.setSmallIcon(getSmallIconResId());
        builder.setColor(Color.parseColor(notificationColor));
        builder.setContentTitle(title);
        builder.setContentText(message);
        // 1 is NotificationCompat.VISIBILITY_PUBLIC, which shows the full content on the lock
        // screen.
        builder.setVisibility(1);
        PendingIntent contentIntent = createContentIntent(notificationUrl, notificationTag, context, msgId);
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O)	{
            int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            builder.setDefaults(defaults);
        }
        notification = builder.build();

        // The notification is decorated after build, so decorateNotification works on the built
        // contentView, and the small icon id is passed for both icon arguments.
        AppNotificationManager.decorateNotification(context, notification.contentView, getSmallIconResId(), getSmallIconResId());
        notificationManager.notify(notificationTag, id, notification);
    }

    /**
     * Deferred job that shows a URL push notification; its own context is used for the icons, the
     * channel builder and the notification manager instead of the application context.
     */
    private static class PushNotificationTask implements Runnable
    {
        private String notificationTag;
        private String title;
        private String message;
        private String tokenAnswer;
        private String ownUrl;
        private Context context;
        private boolean sendAnswer;

        public PushNotificationTask(String notificationTag, String title, String message,
                                    String tokenAnswer, String ownUrl, Context context, boolean sendAnswer)
        {	this.notificationTag = notificationTag;
            this.title = title;
            this.message = message;
            this.tokenAnswer = tokenAnswer;
            this.ownUrl = ownUrl;
            this.context = context;
            this.sendAnswer = sendAnswer;
        }

        /**
         * Same steps as the outer getLargeIcon, but the drawable is loaded with the task's context
         * and a failure logs only the exception.
         */
        public Bitmap getLargeIcon() {
            int smallIconResId = getSmallIconResId();
            Bitmap bitmap = null;
            if (smallIconResId >= 0) {
                Drawable drawable = null;
                Context appContext = context;
                try
                {
                    drawable = DrawableUtils.getDrawable(appContext, smallIconResId);
                }
                catch (Exception e)
                {
                    AppLogger.logException(e);
                }
                bitmap = DrawableUtils.toBitmap(drawable, "pwu", false);
            }
            return bitmap;
        }

        public int getSmallIconResId()	{
            int iconId = R.drawable.vmg_app_icon_for_notifications;
            if (GroupSeeder.isTestBrand())
                try {
                    Context appContext = context;
                    if (appContext != null) {
                        int brandedIconId = ResourceIds.getDrawableId(appContext, "vmg_branded_application_icon");
                        if (brandedIconId <= 0 )
                            brandedIconId = ResourceIds.getDrawableId(appContext, "branded_application_icon_original");
                        if (brandedIconId > 0 )
                            iconId = brandedIconId;
                    }
                }
                catch (Exception e) {
                    // keep the default icon
                }
            return iconId;
        }

        @Override
        public void run()
        {
            // Nothing is shown once the server has rejected authentication, and this task sends no
            // answer then either.
            if (SessionManager.isAuthFailedByServer())
                return;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null)
                return;

            // Id 0 combined with the shared push tag means each new URL push replaces the previous
            // one instead of stacking.
            final int id = 0;
            NotificationCompat.Builder builder = null;
            int androidVersion = android.os.Build.VERSION.SDK_INT;
            if ( androidVersion >= android.os.Build.VERSION_CODES.O ) {	// Starting at Android 8.0, you must assign each notification to the appropriate channel.
                String channelId = NotificationChannels.getChannelId(-400, false);
                builder = new NotificationCompat.Builder(context, channelId); // for Android 8.0 or newer
            }	else
                builder = new NotificationCompat.Builder(context);	// below Android 8.0 version you can still use old builder

            Notification notification;
            String notificationColor = (GroupSeeder.isRvsOneOrg() || GroupSeeder.isRvsOrgBrand()) ? "#000000" : "#6C7496";

            builder.setLargeIcon(getLargeIcon());
            builder.setSmallIcon(getSmallIconResId());
            builder.setColor(Color.parseColor(notificationColor));
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setVisibility(1);
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                builder.setDefaults(defaults);
            }
            // Tapping opens the main menu with own_url. Request code 0 with FLAG_UPDATE_CURRENT
            // reuses one PendingIntent, so its own_url is updated to the newest push, matching the
            // single notification it replaces.
            Intent intent = new Intent(context, ContactsMainMenuActivity.class);
            BundleUtils.putString(intent, "own_url", ownUrl);
            int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
            intent.setFlags(flags);
            int pflags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, pflags);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            notification = builder.build();

            AppNotificationManager.decorateNotification(context, notification.contentView, getSmallIconResId(), getSmallIconResId());
            notificationManager.notify(notificationTag, id, notification);
            // handlePush passes false here because its finally block already answers for the
            // token.
            if (sendAnswer)
                PushTokenHelper.sendAnswerAsync(tokenAnswer, context, false);
        }
    }

}
