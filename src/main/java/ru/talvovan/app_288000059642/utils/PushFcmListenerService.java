/*
 * Handles Firebase Cloud Messaging callbacks. Incoming messages are logged, their notification
 * fields are merged into the data map, and the map is passed to PushTokenHelper.handlePushMessage.
 * A new token is either saved and sent to the server, or, while the server reports a failed auth,
 * handed to the helper's unregisterTokenAndStop. Results of upstream sends are only logged, and
 * every callback catches its own exceptions so failures end up in the log.
 */
package ru.talvovan.app_288000059642.utils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.talvovan.app_288000059642.bbcode.StringUtils;
import ru.talvovan.app_288000059642.network.SessionManager;

public class PushFcmListenerService extends FirebaseMessagingService {

    /**
     * A null map, key or value skips the put, so a notification without a tag, title or body adds
     * no entry for that field.
     */
    private void putIfNotNull(Map<String, String> map, String key, String value) {
        if (map != null && key != null && value != null) {
            map.put(key, value);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            String messageStr = "msg is null";
            if (message != null) {
                try {
                    // Builds a short summary for the log; if a getter or the formatting throws,
                    // the message's own toString is used instead.
                    messageStr = String.format("from=%s,id=%s,type=%s,sent_time=%d",
                            message.getFrom(),
                            message.getMessageId(),
                            message.getMessageType(),
                            message.getSentTime());
                } catch (Exception e) {
                    messageStr = message.toString();
                }
            }
            AppLogger.logInfo("PushKeep", "PushFcmListenerService onMessageReceived " + messageStr + " large=" + SessionManager.isScreenTestLayout() );
            AppLogger.writeServiceLog("<push>");
            if (message != null) {
                Map<String, String> data;
                data = message.getData();

                // The tag, title and body are written into the same map that getData returned, so
                // the handler gets notification and data fields together under the
                // notification*Value keys.
                RemoteMessage.Notification notification = message.getNotification();
                if (notification != null) {
                    putIfNotNull(data, "notificationTagValue", notification.getTag());
                    putIfNotNull(data, "notificationTitleValue", notification.getTitle());
                    putIfNotNull(data, "notificationBodyValue", notification.getBody());
                }
                // This service is passed along as the context for the helper's work.
                PushTokenHelper.handlePushMessage(data, this);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logErrorWithThrowable("PushKeep", "PushFcmListenerService.onMessageReceived except", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        try {
            AppLogger.logInfo("PushKeep", "onTokenRefresh token changed large=" + SessionManager.isScreenTestLayout());
            AppLogger.writeServiceLog("<newToken>");
            // While the server has rejected authentication, the new token is not stored or sent.
            if (SessionManager.isAuthFailedByServer()) {
                PushTokenHelper.unregisterTokenAndStop(this);
            } else {
                // A null token is stored as an empty string before the update is requested, tagged
                // with the source label of this callback.
                PushTokenHelper.saveToken(StringUtils.orDefault(token, ""));
                PushTokenHelper.updateTokenSimple(this, "service.Firebase.newToken");
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logErrorWithThrowable("PushKeep", "PushFcmListenerService.onTokenRefresh except", e);
        }
    }

    @Override
    public void onSendError(String s, Exception e) {
        // The base implementation runs first, so a failure in the logging below cannot keep it
        // from running.
        super.onSendError(s, e);
        try {
            // Missing parts are logged as placeholders, e.g. a null exception gives e=(no_except).
            String msg = String.format("push_msg_send_error>msg=%s;e=%s",
                    StringUtils.orDefault(s, "(no_msg)"),
                    (e != null ? e.getMessage() : "(no_except)"));
            AppLogger.logInfo("PushKeep", msg);
            AppLogger.writeServiceLog(msg);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
        try {
            String msg = String.format("push_msg_sent>msg=%s",
                    StringUtils.orDefault(s, "(no_msg)"));
            AppLogger.logInfo("PushKeep", msg);
            AppLogger.writeServiceLog(msg);
        } catch (Exception ignored) {
        }
    }
}
