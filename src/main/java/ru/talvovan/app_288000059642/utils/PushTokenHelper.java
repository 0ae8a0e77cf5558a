/*
 * Manages this app's Firebase push token and the handling of incoming pushes. A token refresh
 * starts at updateToken, which may skip the work based on stored success and next-alarm times. It
 * then runs a runnable that fetches the token from FirebaseMessaging, saves it and enqueues
 * WorkManager jobs: a one-time server request and a periodic refresh, each under a unique name so
 * a newer request replaces an older one. Unregistering cancels the periodic job and, if a token
 * was registered, enqueues a server request that names it. Incoming push maps go from
 * handlePushMessage to ProcessPushDataRunnable, which checks the recipient and then dispatches to
 * notification handlers or sends a receipt through sendAnswer.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.talvovan.app_288000059642.ApplicationCustom;
import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.database.DbHelper;
import ru.talvovan.app_288000059642.database.GroupSeeder;
import ru.talvovan.app_288000059642.network.NClient;
import ru.talvovan.app_288000059642.network.SessionManager;

public class PushTokenHelper {
    /**
     * Process-wide receiver instance, created and registered lazily by ensureReceiverRegistered;
     * null means it has not yet been registered in this process.
     */
    public static UpdateTokenAlarmReceiver alarmReceiver;
    /**
     * Sender id read from the Firebase options and cached by getFcmToken; an empty or null value
     * makes the next call read it again.
     */
    private static String cachedFcmToken;
    /**
     * Lazily created runnables reused across calls; the boot variant of the update runnable is
     * built fresh on each call and is never stored here.
     */
    public static Runnable updateTokenRunnable, unregisterTokenRunnable;

    private static void unregisterToken() {
        scheduleTokenRegistration(false);
    }

    private static void registerToken() {
        scheduleTokenRegistration(true);
    }

    private static void scheduleTokenRegistration(boolean register) {
        enqueueTokenWork(register, false);
    }

    /**
     * Builds and enqueues the WorkManager jobs for both directions: mode true registers the stored
     * token and schedules periodic refreshes, mode false cancels the refreshes and asks the server
     * to drop the last registered token; on_boot is passed through to the worker input.
     */
    private static void enqueueTokenWork(boolean mode, boolean on_boot) {
        if(mode) {
            try {
                // Registers the alarm receiver if needed and cancels any pending alarm before
                // scheduling.
                UpdateTokenAlarmReceiver.ensureReceiverRegistered();

                Constraints.Builder ca = new Constraints.Builder();
                ca.setRequiredNetworkType(NetworkType.CONNECTED);
                ca.setRequiresBatteryNotLow(false);
                ca.setRequiresCharging(false);
                Constraints cca = ca.build();

                // Runs every 180 minutes with a 30-minute flex window, so each run falls within
                // the last 30 minutes of its period.
                PeriodicWorkRequest pw = new PeriodicWorkRequest.Builder(UpdateTokenWorker.class, 180, TimeUnit.MINUTES, 30, TimeUnit.MINUTES)
                       .setConstraints(cca)
                       .build();

                String regTokenWorkerTag = UpdateTokenWorker.getWorkTag();

                Data.Builder db = new Data.Builder();
                db.putBoolean("register_token", true);
                // The token is read from storage at this point, so saveToken has to run first, as
                // it does in fetchAndRegisterToken.
                db.putString("token", getStoredToken());
                db.putString("last_token", getLastRegisteredToken());
                db.putBoolean("on_device_boot", on_boot);
                Data data = db.build();

                Constraints.Builder cb = new Constraints.Builder();
                cb.setRequiredNetworkType(NetworkType.CONNECTED);
                cb.setRequiresBatteryNotLow(false);
                cb.setRequiresCharging(false);
                Constraints ccb = cb.build();

                OneTimeWorkRequest srow = new OneTimeWorkRequest.Builder(ServerRequestTokenWorker.class)
                        .setInputData(data)
                        .setConstraints(ccb)
                        .build();
                // Register and unregister requests use this same unique name with REPLACE, so
                // whichever is enqueued last supersedes one that is still pending.
                String regTokenServerWorkerTag = ServerRequestTokenWorker.getRequestTag();

                //unique registerWork
                WorkManager.getInstance()
                        .beginUniqueWork(regTokenServerWorkerTag, ExistingWorkPolicy.REPLACE, srow)
                        .enqueue();
                SessionManager.logEvent("TOKENTEST", "registerWork added");

                //periodicWork
                WorkManager.getInstance()
                        .enqueueUniquePeriodicWork(regTokenWorkerTag, ExistingPeriodicWorkPolicy.REPLACE, pw);

                SessionManager.logEvent("TOKENTEST", "periodicWork added");
            } catch (Exception ignore) { }
        } else {
            //cancel periodicWorker
            String unregisterTag = UpdateTokenWorker.getWorkTag();
            try {
                UpdateTokenAlarmReceiver.ensureReceiverRegistered();
                WorkManager.getInstance().cancelUniqueWork(unregisterTag);
            } catch (Exception any) {
                AppLogger.logException(any);
                AppLogger.logError("PushKeep", "cancelUniqueWork except=" + any.getMessage());
            }

            String lastToken = getLastRegisteredToken();
            // An empty last token means nothing was recorded as registered with the server, so
            // only the periodic job is cancelled and no request is sent.
            if(lastToken.length() == 0)
                return;

            //unique unregisterWork
            try {
                Data.Builder db = new Data.Builder();
                db.putBoolean("register_token", false);
                // The current token is sent empty; last_token carries the one the server should
                // remove.
                db.putString("token", "");
                db.putString("last_token", lastToken);
                db.putBoolean("on_device_boot", on_boot);
                Data data = db.build();

                Constraints.Builder cb = new Constraints.Builder();
                cb.setRequiredNetworkType(NetworkType.CONNECTED);
                cb.setRequiresBatteryNotLow(false);
                cb.setRequiresCharging(false);
                Constraints ccb = cb.build();

                OneTimeWorkRequest srow = new OneTimeWorkRequest.Builder(ServerRequestTokenWorker.class)
                        .setInputData(data)
                        .setConstraints(ccb)
                        .build();

                String unregTokenTag = ServerRequestTokenWorker.getRequestTag();
                WorkManager.getInstance()
                        .beginUniqueWork(unregTokenTag, ExistingWorkPolicy.REPLACE, srow)
                        .enqueue();

                SessionManager.logEvent("TOKENTEST", "unregisterWork added");
            } catch (Exception any) {
                AppLogger.logException(any);
                AppLogger.logError("PushKeep", "beginUniqueWork except=" + any.getMessage());
            }

        }
    }

    public static String getGcmSenderId() {
        return String.format("%s@gcm.googleapis.com", (!GroupSeeder.isRvsOneOrg() && !GroupSeeder.isOtherOrg()) ? "YOUR_GCM_SENDER_ID" : "YOUR_SECOND_GCM_SENDER_ID");
    }

    public static String getFcmToken() {
        // The cache is reused only once it holds a non-empty value; after a failure it is set to
        // "", so the next call retries the Firebase lookup.
        if(StringUtils.isEmpty(cachedFcmToken)) {
            try {
                cachedFcmToken = FirebaseApp.getInstance().getOptions().getGcmSenderId();
            } catch (Exception ex) {
                cachedFcmToken = "";
            }
        }
        return cachedFcmToken;
    }

    public static String getStoredToken() {
        return DbHelper.Params.getString("token_value", "");
    }

    public static String getLastRegisteredToken() {
        return DbHelper.Params.getString("last_registered_token_value", "");
    }

    public static void saveToken(String ls) {
        DbHelper.Params.ensureTable();
        DbHelper.Params.putString("token_value", ls);
    }

    public static void saveLastRegisteredToken(String ls) {
        DbHelper.Params.putString("last_registered_token_value", StringUtils.nonNullOr(ls, ""));
    }

    /**
     * Asks FirebaseMessaging for the token asynchronously; the listener saves the token and
     * enqueues registration work, choosing the boot path when on_device_boot is true.
     */
    public static void fetchAndRegisterToken(boolean on_device_boot) {
        AppLogger.logInfo("PushKeep", String.format("gcmSenderId=%s", getFcmToken()));
        getStoredToken();

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> itoken) {
                String tkn = "";
                // A null result is stored as "", while a failed task returns without saving
                // anything or scheduling work.
                if(itoken.isSuccessful())
                    tkn = StringUtils.nonNullOr(itoken.getResult(), "");
                else {
                    AppLogger.logError("PushKeep", "!get token task failed!");
                    return;
                }

                AppLogger.logInfo("PushKeep", String.format("token from task=%s", tkn));
                // Saving before registering matters because enqueueTokenWork reads the token back
                // from storage for the worker input.
                saveToken(tkn);
                if (on_device_boot)
                    PushTokenHelper.registerTokenOnBoot();
                else
                    PushTokenHelper.registerToken();
            }
        });
    }

    private static void registerTokenOnBoot() {
        enqueueTokenWork(true, true);
    }

    /**
     * Clears the stored timestamps so that a later updateToken with checkNext does not skip work,
     * then runs the shared unregister runnable.
     */
    public static void unregisterTokenAndStop(Context context) {
        AppLogger.logInfo("PushKeep", "! unregister token");

        resetTokenState();
        PushTokenHelper.getUnregisterRunnable().run();
    }

    // the last registered token stays, so that an unregister request can still name it
    public static void clearToken() {
        saveToken("");
    }

    /**
     * Zero values are written as empty strings, so both getters read them back as 0.
     */
    public static void resetTokenState() {
        setLastSuccessTime(0);
        setNextAlarmTime(0);
    }

    public static long getLastSuccessTime() {
        // Values are stored as strings, and an empty string means no value; parseLongOr falls back
        // to 0 for it.
        String ls_str = PrefsCache.getString2("push_ini", "push_last_success_time", "", false);
        try {
            return StringUtils.parseLongOr(ls_str, 0);
        } catch (Exception ignore) { }

        return 0;
    }

    public static void setLastSuccessTime(long ls) {
        // Only positive times are written as digits, so 0 or a negative value clears the entry.
        PrefsCache.putString("push_ini", "push_last_success_time", (ls > 0) ? String.valueOf(ls) : "", false);
    }

    public static long getNextAlarmTime() {
        String na_str = PrefsCache.getString2( "push_ini", "push_next_alarm_time", "", false);
        try {
            return StringUtils.parseLongOr(na_str, 0);
        } catch (Exception ignore) { }

        return 0;
    }

    public static void setNextAlarmTime(long na) {
        PrefsCache.putString("push_ini", "push_next_alarm_time", (na > 0) ? String.valueOf(na) : "", false);
    }

    public static class UpdateTokenAlarmReceiver extends BroadcastReceiver {
        public static PendingIntent alarmIntent;

        /**
         * The receiver is registered at most once per process, guarded by the static field, but
         * any pending alarm is cancelled on every call.
         */
        public static void ensureReceiverRegistered() {
            try {
                if(alarmReceiver == null) {
                    alarmReceiver = new UpdateTokenAlarmReceiver();
                    IntentFilter ifilter = new IntentFilter("alarm");
                    ApplicationCustom.getAppContext().registerReceiver(alarmReceiver, ifilter);
                }
                alarmReceiver.cancelAlarm();
            } catch (Exception any) {
                AppLogger.logException(any);
                AppLogger.logErrorWithThrowable("PushKeep", "UpdateTokenAlarmReceiver.getInstance except", any);
            }
        }

        /**
         * Builds an explicit broadcast to this receiver with request code 0; because the intent
         * and request code are always the same, the resulting PendingIntent matches any alarm set
         * with it, which is what cancelAlarm relies on.
         */
        public static PendingIntent createAlarmIntent() {
            Intent intent = new Intent(ApplicationCustom.getAppContext(), UpdateTokenAlarmReceiver.class);
            intent.setAction("update_token_alarm_receiver_intent");
            SessionManager.isSdkAtLeast(23);
            return PendingIntent.getBroadcast(ApplicationCustom.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        public void cancelAlarm() {
            try {
                // Uses the stored alarmIntent when present, otherwise a freshly built equivalent
                // one, since AlarmManager cancels by PendingIntent match.
                PendingIntent ai = (alarmIntent != null) ? alarmIntent : createAlarmIntent();
                AlarmManager am = (AlarmManager) ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE);
                am.cancel(ai);
            } catch (Exception any) {
                AppLogger.logException(any);
                AppLogger.logErrorWithThrowable("PushKeep", "UpdateTokenAlarmReceiver.cancelReceiver except", any);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Holds the data and context of one push and processes it on a wake-lock job; both fields are
     * set by handlePushMessage before the job is queued.
     */
    public static class ProcessPushDataRunnable implements Runnable {
        public Map<String, String> pushData = null;
        public Context context = null;

        @Override
        public void run() {
            // The auth state is checked again here because the job runs later than the check in
            // handlePushMessage.
            if (SessionManager.isAuthFailedByServer()) {
                return;
            }
            String result_message = "";
            // Failure paths set result_message and fall through to the single service-log write at
            // the end; successful dispatches return early and skip it.
            if(context == null || pushData == null) {
                AppLogger.logWarning("PushKeep","ProcessPushDataRunnable no valid info to process");
                result_message = "push no valid info";
            } else {
                NClient.UserSession user = new NClient.UserSession();
                user.loadFromPrefs(false);
                // Only when needsRelogin returns true is the push processed further; otherwise it
                // is logged as having no authorized user.
                if(user.needsRelogin()) {
                    int u = user.rvsId;
                    if(pushData == null)
                        return;
                    final String message_id = StringUtils.nonNullOr(pushData.get("message_id"), "");
                    // A missing or unparsable recipientid gives -1 and passes the check, for
                    // example an id of 42 with u of 7 is rejected, while an absent id is accepted.
                    int recipientId = StringUtils.parseIntOr(pushData.get("recipientid"), -1);
                    if(recipientId > 0 && recipientId != u) {
                        AppLogger.logWarning("PushKeep", String.format("processData wrong recipientId=%d u=%d", recipientId, u));
                        result_message = String.format("push wrong recipient=%d u=%d", recipientId, u);
                    } else {
                        String tag = StringUtils.nonNullOr(pushData.get("notificationTagValue"), "");
                        String tv = StringUtils.nonNullOr(pushData.get("notificationTitleValue"), "");
                        String bv = StringUtils.nonNullOr(pushData.get("notificationBodyValue"), "");
                        int msgtype = StringUtils.parseIntOr(pushData.get("msgtype"), -1);
                        String action = StringUtils.nonNullOr(pushData.get("action"), "").toLowerCase();
                        String wakeupstring = StringUtils.nonNullOr(pushData.get("wakeup"), "");
                        int serid = StringUtils.parseIntOr(pushData.get("serid"), -1);
                        int numid = StringUtils.parseIntOr(pushData.get("numid"), -1);
                        boolean urlto = pushData.containsKey("url_to");
                        String wakeup = (wakeupstring.length() > 0) ? " <wakeup>" : "";

                        AppLogger.writeServiceLog(String.format("push %d:%d msg=%s a=%s mtype=%d%s", serid, numid, message_id, action, msgtype, wakeup));
                        if (UserMessagePush.isNotifyPush(msgtype, action, tag)) {
                            // A notify push needs both serid and numid at 0 or above, or a
                            // non-empty tag; parseIntOr gives -1 for missing fields, so a push
                            // lacking either id and the tag is rejected.
                            if ((serid >= 0 && numid >= 0) || tag.length() != 0) {
                                UserMessagePush.handlePush(message_id, serid, numid, msgtype, action, tag, tv, bv, pushData, context);
                                return;
                            }
                            AppLogger.logWarning("PushKeep", "processData wrong serid/numid data=" + pushData.toString());
                            result_message = "push wrong serid/numid";
                        } else {
                            if(PushNotifier.isNotifyAction(action, urlto, tag))
                                PushNotifier.handlePush(message_id, action, tag, tv ,bv, pushData, context);
                            else {
                                // The everythingRead flag is compared case-insensitively, so
                                // "TRUE" also clears the unread-messages notification.
                                String ers = StringUtils.nonNullOr(pushData.get("everythingRead"), "");
                                if(ers.toLowerCase().equals("true")) {
                                    AppNotificationManager.cancelNotificationByTag(UserMessagePush.getUnreadMessagesKey());
                                }

                                AppLogger.logWarning("PushKeep", "processData unknown type/action > " + pushData.toString());
                                AppLogger.writeServiceLog("push ? t/a");

                                //send receipt
                                sendAnswerAsync(message_id, context, wakeup.length() > 0);
                            }
                            return;
                        }
                    }
                } else {
                    AppLogger.logWarning("PushKeep","processData no authorized user");
                    result_message = "push no auth user";
                }
            }
            AppLogger.writeServiceLog(result_message);
        }

    }

    public static Runnable getUnregisterRunnable() {
        if(unregisterTokenRunnable == null) {
            unregisterTokenRunnable = new Runnable() {
                @Override
                public void run() {
                    PushTokenHelper.unregisterToken();
                }
            };
        }
        return unregisterTokenRunnable;
    }

    /**
     * With on_device_boot a new runnable is returned on every call; otherwise one cached runnable
     * is reused. Both skip the work when the server has rejected authorization.
     */
    public static Runnable getUpdateRunnable(final boolean on_device_boot) {
        Runnable access_runnable;

        if(on_device_boot) {
            access_runnable = new Runnable() {
                @Override
                public void run() {
                    if (SessionManager.isAuthFailedByServer()) {
                        return;
                    }
                    PushTokenHelper.fetchAndRegisterToken(true);
                }
            };
        } else {
            if(updateTokenRunnable == null) {
                updateTokenRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (SessionManager.isAuthFailedByServer()) {
                            return;
                        }
                        PushTokenHelper.fetchAndRegisterToken(false);
                    }
                };
            }
            access_runnable = updateTokenRunnable;
        }

        return access_runnable;
    }

    /**
     * A push received after the server rejected authorization unregisters the token instead of
     * being processed; otherwise processing is handed to WakeLockJobQueue rather than done on the
     * calling thread.
     */
    public static void handlePushMessage(final Map<String, String> pushData, Context context) {
        if (SessionManager.isAuthFailedByServer()) {
            PushTokenHelper.unregisterTokenAndStop(context);
            return;
        }
        PushTokenHelper.ProcessPushDataRunnable processPushDataRunnable = new PushTokenHelper.ProcessPushDataRunnable();
        processPushDataRunnable.pushData = pushData;
        processPushDataRunnable.context = context;
        WakeLockJobQueue.addWakeLockJob(processPushDataRunnable, 0, context);
    }

    public static void updateTokenSimple(Context context, String source) {
        updateToken(context, source, false,false);
    }

    /**
     * Logs the request and then runs the update runnable, unless checkNext finds that the next
     * scheduled update has not yet come.
     */
    public static void updateToken(Context context, String source, boolean on_device_boot, boolean checkNext) {
        if (SessionManager.isAuthFailedByServer()) {
            return;
        }
        String src = StringUtils.nonNullOr(source, "(null)");
        // app_started is used only for logging and does not change the flow.
        boolean app_started = (ApplicationCustom.getAppContext() != null && ApplicationCustom.isAnyActivityStarted());
        AppLogger.writeServiceLog(String.format("updToken:app=%s > %s b=%s clt=%s", String.valueOf(app_started), src, String.valueOf(on_device_boot), String.valueOf(checkNext)));
        SessionManager.logEvent("PushKeep", String.format("updToken:app=%s > %s b=%s clt=%s", String.valueOf(app_started), src, String.valueOf(on_device_boot), String.valueOf(checkNext)));

        if(checkNext) {
            long last_success = getLastSuccessTime();
            long next_update = getNextAlarmTime();
            SessionManager.logEvent("PushKeep", String.format("updToken:check l_t=%s, n_a=%s", String.valueOf(last_success), String.valueOf(next_update)));
            // Skipping needs both times to be positive: with last_success 1000 and next_update one
            // minute ahead of now, the update is skipped, while either value at 0, as after
            // resetTokenState, lets it run.
            if(last_success > 0 && next_update > 0) {
                if(System.currentTimeMillis() < next_update) {
                    AppLogger.writeServiceLog(String.format("updToken:l_t=%s, n_a=%s => noupdate", String.valueOf(last_success), String.valueOf(next_update)));
                    return;
                }
            }
        }

        getUpdateRunnable(on_device_boot).run();
    }

    /**
     * Enqueues a receipt job for a push message; a null or empty id means there is nothing to
     * answer.
     */
    public static void sendAnswer(String message_id, Context context) {
        if (SessionManager.isAuthFailedByServer()) {
            return;
        }
        if(message_id == null || message_id.length() == 0)
            return;
        String result_message = "";
        AppLogger.logInfo("PushKeep", "send answer " + message_id);

        try {
            // The receipt carries its own id made by adding "-answer", so "abc" becomes
            // "abc-answer", along with the original id.
            String aid = message_id + "-answer";
            Data.Builder db = new Data.Builder();
            db.putString("message_id", aid);
            db.putString("original_message_id", message_id);
            Data d = db.build();

            Constraints.Builder cb = new Constraints.Builder();
            cb.setRequiredNetworkType(NetworkType.CONNECTED);
            cb.setRequiresBatteryNotLow(false);
            cb.setRequiresCharging(false);
            Constraints cca = cb.build();

            OneTimeWorkRequest srow = new OneTimeWorkRequest.Builder(SenderAnswerForPushWorker.class)
                    .setInputData(d)
                    .setConstraints(cca)
                    .build();

            // Not enqueued as unique work, so every call adds a separate job, even for the same
            // message id.
            WorkManager.getInstance().beginWith(srow).enqueue();
            result_message = "send_to_workmanager";
        } catch (Exception any) {
            AppLogger.logException(any);
            result_message = any.getMessage();
        }
        // getMessage may return null, so the fallback keeps the log line readable.
        AppLogger.logInfo("PushKeep", String.format("send answer for %s result=\"%s\"", message_id, StringUtils.nonNullOr(result_message, "(no message)")));
        AppLogger.writeServiceLog(String.format("send answer for %s result=\"%s\"", message_id, StringUtils.nonNullOr(result_message, "(no message)")));
    }

    /**
     * Sends the receipt on a wake-lock job rather than the caller's thread; an empty id returns
     * before any job is created.
     */
    public static void sendAnswerAsync(final String message_id, final Context context, final boolean everythingread) {
        if(message_id == null || message_id.length() == 0)
            return;
        ThreadJobRunner.runJobWithWakeLock(new Runnable() {
            @Override
            public void run() {
                PushTokenHelper.sendAnswer(message_id, context);
                // After the receipt, a token update runs with checkNext true, so it is skipped if
                // the next scheduled update has not yet come.
                if(everythingread) {
                    updateToken(context,"sendAnswer", false, true);
                }
            }
        }, context);
    }
}
