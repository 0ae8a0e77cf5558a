/*
 * A WorkManager worker that syncs the push token with the server. If SessionManager reports that
 * the server rejected authentication, it cancels its own unique work and ends with success.
 * Otherwise it passes the stored, last-registered and current FCM tokens to
 * ServerRequestTokenWorker.makeRequestToServer, whose boolean becomes the result.
 */
package ru.talvovan.app_288000059642.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import ru.talvovan.app_288000059642.network.SessionManager;

public class UpdateTokenWorker extends Worker {

    /**
     * The unique work name cancelled in doWork; it is built from a fixed prefix, so every call
     * yields the same name.
     */
    public static String getWorkTag()
    {
        return String.format("%s.updatetokenworkerrequest", "ru.talvovan.app_288000059642" );
    }

    public UpdateTokenWorker(
            @NonNull Context context,
            @NonNull WorkerParameters parameters)
    {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {

        SessionManager.logEvent("TOKENTEST", "UpdateTokenWorker.doWork");

        Result wr = null;
        boolean success = false;

        while(true) {
            try {

                if(SessionManager.isAuthFailedByServer())
                {
                    // Success is returned after cancelling, so WorkManager does not treat this run
                    // as failed.
                    androidx.work.WorkManager.getInstance().cancelUniqueWork(getWorkTag());

                    AppLogger.writeServiceLog("updateWorker authFailed");

                    success = true;
                    break;
                }

                String storedToken = PushTokenHelper.getStoredToken();
                String lastSentToServerToken = PushTokenHelper.getLastRegisteredToken();
                String fcmToken = PushTokenHelper.getFcmToken();

                // The request's boolean decides the result; an exception leaves success false, so
                // the run reports Result.failure().
                success = ServerRequestTokenWorker.makeRequestToServer(true , storedToken, lastSentToServerToken, false, fcmToken );

                break;
            } catch (Exception e) {
                // any error is reported as a failed result below
            }

            break;
        }

        if( success )
            wr = Result.success();
        else
            wr = Result.failure();

        return wr;
    }
}
