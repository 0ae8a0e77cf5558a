/*
 * WorkManager worker that sends an upstream FCM acknowledgement for a received push. It reads
 * message_id and original_message_id from its input data and builds a RemoteMessage addressed to
 * the sender id from PushTokenHelper. It then sends the message and reports success only if the
 * send call did not throw.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import ru.talvovan.app_288000059642.network.SessionManager;

public class SenderAnswerForPushWorker extends Worker {

    public SenderAnswerForPushWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    @Override
    public Result doWork() {
        SessionManager.logEvent("WORKER", "SenderAnswerForPushWorker.doWork");
        boolean res = false;
        String mess = null;
        Data globalData = getInputData();
        if (globalData != null) {
            String message_id = globalData.getString("message_id");
            String original_message_id = globalData.getString("original_message_id");
            // Both ids are required; if either is missing nothing is sent or logged and the work
            // ends as failure.
            if (message_id != null && original_message_id != null) {
                FirebaseMessaging gcm = FirebaseMessaging.getInstance();
                try {
                    RemoteMessage.Builder msg =
                            new RemoteMessage.Builder(
                                    PushTokenHelper.getGcmSenderId());
                    msg.setMessageId(message_id);
                    msg.addData("original_message_id", original_message_id);

                    // A return without an exception only means the message was handed to Firebase;
                    // delivery is reported later through the messaging service's onMessageSent or
                    // onSendError.
                    gcm.send(msg.build());
                    res = true;
                    mess = "ok";
                } catch (Exception e) {
                    AppLogger.logException(e);
                    // The exception text becomes the logged outcome in place of "ok".
                    mess = e.getMessage();
                }
                AppLogger.logInfo("PushKeep", String.format("SenderAnswerForPushWorker.answer_for_%s > %s", message_id, mess));
                AppLogger.writeServiceLog(String.format("sendAnswerWorker: m->%s = %s", message_id, mess));
            }
        }
        // A failure here is final, since Result.failure tells WorkManager not to retry.
        return res ? Result.success() : Result.failure();
    }
}
